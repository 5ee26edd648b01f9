// Stand-in for the host class net.minecraft.world.SimpleContainer.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A plain fixed-size container. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { this.items = NonNullList.withSize(size, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Unlike the game, this neither caps the stack size nor marks the container changed.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack out = getItem(slot).split(count);
        if (getItem(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        return out;
    }
}
