package com.privovo.mccoasters.survival;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Generic all-or-nothing material charging against a player's ledger:
 * off-hand and main inventory (armor isn't counted). Creative players are
 * free and bypass everything.
 */
public final class MaterialLedger {
    private MaterialLedger() {}

    /** Creative bypass. A null player is free too. */
    public static boolean isFree(@Nullable Player player) {
        return player == null || player.getAbilities().instabuild;
    }

    /** Hand the player a stack, dropping any overflow at their feet. */
    public static void addOrDrop(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Inventory.add shrinks the stack by what it absorbed; the isEmpty recheck means only the
        // remainder is dropped.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Slot indices materials are drawn from, in priority order: off-hand,
     * then main inventory. Armor slots are excluded.
     */
    private static int[] scanSlots(Inventory inv) {
        int main = inv.items.size();
        int armorSize = inv.armor.size();
        // The combined slot index puts off-hand after main and armor: with 36 main and 4 armor
        // slots, off-hand is slot 40 and the result has 37 entries.
        int offhand = main + armorSize;
        int[] slots = new int[main + 1];
        slots[0] = offhand;
        for (int i = 0; i < main; i++) slots[i + 1] = i;
        return slots;
    }

    /** Total carried count across the ledger (off-hand + main inventory). */
    public static int countOf(Player player, Item item) {
        Inventory inv = player.getInventory();
        int total = 0;
        // Same slots and order that pay draws from, so canPay and pay agree on what counts.
        for (int slot : scanSlots(inv)) {
            ItemStack stack = inv.getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /** True iff the ledger covers {@code bill} (takes nothing — pair with {@link #pay}). */
    public static boolean canPay(Player player, Bill<Item> bill) {
        return bill.shortfall(item -> countOf(player, item)).isEmpty();
    }

    /**
     * Take {@code bill} from the player's ledger. Returns false WITHOUT taking
     * anything if any charge is short — check {@link #canPay} for a precise
     * shortfall.
     */
    public static boolean pay(Player player, Bill<Item> bill) {
        Inventory inv = player.getInventory();
        int[] slots = scanSlots(inv);
        List<int[]> plans = new ArrayList<>();
        // Plan every charge first so a late shortfall can't leave earlier
        // charges already taken (all-or-nothing).
        for (Map.Entry<Item, Integer> charge : bill.charges().entrySet()) {
            // Bill keys are distinct items and a slot holds one item, so plans for different
            // charges never touch the same slot.
            int[] counts = new int[slots.length];
            for (int i = 0; i < slots.length; i++) {
                ItemStack stack = inv.getItem(slots[i]);
                counts[i] = stack.is(charge.getKey()) ? stack.getCount() : 0;
            }
            int[] take = plan(counts, charge.getValue());
            if (take == null) return false; // nothing taken
            plans.add(take);
        }
        // Solvent: apply.
        for (int[] take : plans) {
            for (int i = 0; i < take.length; i++) {
                if (take[i] > 0) inv.removeItem(slots[i], take[i]);
            }
        }
        return true;
    }

    /**
     * Pure planner: distribute {@code need} draws across slots with the given
     * per-slot counts, draining earlier slots first. Returns the per-slot take
     * or null when the slots can't cover {@code need}.
     */
    static int[] plan(int[] slotCounts, int need) {
        // Example: counts [3, 64, 10] with need 20 give [3, 17, 0]; the off-hand is drained first
        // because it is slot 0 in the scan order.
        int[] take = new int[slotCounts.length];
        if (need <= 0) return take; // free bill: nothing to do
        int left = need;
        for (int i = 0; i < slotCounts.length && left > 0; i++) {
            int n = Math.min(slotCounts[i], left);
            take[i] = n;
            left -= n;
        }
        // Null whenever the counts sum below need; the partial take is discarded.
        return left > 0 ? null : take;
    }

    /** Give {@code count} items back as real stacks. */
    public static void refund(Player player, Item item, int count) {
        // Zero or negative counts give nothing; 100 with a max stack of 64 comes back as 64 then
        // 36.
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            left -= stack.getCount();
            addOrDrop(player, stack);
        }
    }
}
