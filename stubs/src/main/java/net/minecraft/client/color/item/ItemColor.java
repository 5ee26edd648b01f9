// Stand-in for the host interface net.minecraft.client.color.item.ItemColor.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The tint colour of an item's tinted layers. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
