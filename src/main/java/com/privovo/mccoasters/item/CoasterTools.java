package com.privovo.mccoasters.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Predicate for "is one of the coaster-builder tools", keeping the instanceof
 * list in one place so every caller checks the same set of tools.
 */
public final class CoasterTools {
    private CoasterTools() {}

    /** True if {@code item} is a coaster-builder tool. */
    public static boolean isCoasterTool(Item item) {
        // This is an instanceof test, so subclasses of these tools count too.
        return item instanceof TrackWrenchItem
            || item instanceof TrackLinkerItem
            || item instanceof TrackAnchorBlockItem
            || item instanceof TrackSupportItem
            || item instanceof PlankSawItem
            || item instanceof RideTrackerItem
            || item instanceof ElementPlacerItem;
    }

    /** True if either hand-item of {@code player} is a coaster tool. */
    public static boolean holding(Player player) {
        // Either hand counts, so an off-hand tool matches whatever the main hand holds.
        return isCoasterTool(player.getMainHandItem().getItem())
            || isCoasterTool(player.getOffhandItem().getItem());
    }
}
