// Stand-in for the host class net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

/** A count of one item, with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    @Nullable
    private final Item item;
    private int count;
    /**
     * Each stack here starts with an empty map, whereas a Minecraft stack also sees its item's
     * default components, so get and has on a fresh stack return null and false here where the
     * game gives the defaults.
     */
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(@Nullable ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new HashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * This stub reads only the item's default size, while Minecraft reads the stack's
     * max-stack-size component, so a limit set on one stack counts there but not here.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /** Takes up to {@code n} off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    /** Shrinks by {@code n} unless the entity is a player who builds for free. */
    public void consume(int n, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.getAbilities().instabuild) shrink(n);
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        return isEmpty() ? EMPTY : new ItemStack(item, n, new HashMap<>(components));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets (or with null removes) a component; returns the previous value. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
