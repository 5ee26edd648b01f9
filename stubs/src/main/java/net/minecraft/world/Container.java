// Stand-in for the host class net.minecraft.world.Container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to {@code count} from the slot. */
    ItemStack removeItem(int slot, int count);

    default void setChanged() {}

    default int getMaxStackSize() { return 99; }
}
