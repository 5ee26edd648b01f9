package com.privovo.mccoasters.item;

import com.privovo.mccoasters.track.WoodType;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Walks a {@link Player}'s inventory, offhand first, looking for the first
 * {@link TrackPieceItem} color, {@link SupportBeamPieceItem} color or
 * {@link WoodenBeamItem} wood.
 */
public final class InventoryColorPicker {

    private InventoryColorPicker() {}

    /** First {@link TrackPieceItem} color in inventory or offhand, or empty. */
    public static Optional<DyeColor> firstTrackPieceColor(Player player) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof TrackPieceItem tp ? tp.color() : null;
        });
    }

    /**
     * First {@link SupportBeamPieceItem} color in inventory or offhand, or
     * empty. Sister to {@link #firstTrackPieceColor}.
     */
    public static Optional<DyeColor> firstBeamPieceColor(Player player) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof SupportBeamPieceItem sb ? sb.color() : null;
        });
    }

    /** First {@link WoodenBeamItem} wood in inventory or offhand, or empty. */
    public static Optional<WoodType> firstWoodenBeamWood(Player player) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof WoodenBeamItem wb ? wb.wood() : null;
        });
    }

    /**
     * Minimum-count variant of the above: the value's total count across all
     * stacks must reach {@code atLeast}.
     */
    public static Optional<DyeColor> firstTrackPieceColor(Player player, int atLeast) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof TrackPieceItem tp ? tp.color() : null;
        }, atLeast);
    }

    public static Optional<DyeColor> firstBeamPieceColor(Player player, int atLeast) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof SupportBeamPieceItem sb ? sb.color() : null;
        }, atLeast);
    }

    public static Optional<WoodType> firstWoodenBeamWood(Player player, int atLeast) {
        return first(player, stack -> {
            Item i = stack.getItem();
            return i instanceof WoodenBeamItem wb ? wb.wood() : null;
        }, atLeast);
    }

    /** Generic resolver — picks the first non-null value {@code extractor}
     *  produces across offhand-then-inventory. {@code extractor} returns null
     *  for stacks that don't carry the relevant property. */
    private static <T> Optional<T> first(Player player, Function<ItemStack, T> extractor) {
        // A threshold of 1 returns the first matching value found, since every tallied value has a
        // count of at least 1.
        return first(player, extractor, 1);
    }

    /**
     * Threshold-aware variant — accumulates total stack size per matching
     * property and returns the first match whose total ≥ {@code atLeast}.
     * Stacks of the same value in several slots are summed.
     */
    private static <T> Optional<T> first(Player player,
                                         Function<ItemStack, T> extractor,
                                         int atLeast) {
        Inventory inv = player.getInventory();
        // Ordered by first appearance so the result is deterministic.
        java.util.List<T> order = new java.util.ArrayList<>();
        java.util.Map<T, Integer> totals = new java.util.HashMap<>();

        // The offhand is tallied first, so its value comes first in appearance order. After it,
        // only inv.items is scanned, not the armor slots.
        ItemStack offhand = inv.offhand.get(0);
        tally(offhand, extractor, order, totals);

        for (int slot = 0; slot < inv.items.size(); slot++) {
            tally(inv.getItem(slot), extractor, order, totals);
        }

        // Example with atLeast 8: red 3 in the offhand, blue 64 in slot 0 and red 5 in slot 4 give
        // red (3 + 5 = 8). With atLeast 10 the result is blue.
        for (T candidate : order) {
            // Every value in order has an entry in totals, so get never returns null here.
            if (totals.get(candidate) >= atLeast) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static <T> void tally(ItemStack stack,
                                  Function<ItemStack, T> extractor,
                                  java.util.List<T> order,
                                  java.util.Map<T, Integer> totals) {
        T value = extractor.apply(stack);
        if (value == null) return;
        // merge returns the new total. It equals this stack's count only when the value had no
        // earlier entry, since every tallied stack has a positive count.
        int total = totals.merge(value, stack.getCount(), Integer::sum);
        if (total == stack.getCount()) {
            // First time this key showed in the inventory — track insertion
            // order so callers see "red before blue" when both are valid.
            order.add(value);
        }
    }
}
