// Stand-in for the host class net.minecraft.world.item.TooltipFlag.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (F3+H). */
public interface TooltipFlag {
    boolean isAdvanced();
}
