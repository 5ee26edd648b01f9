package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.item.CoasterTools;
import com.privovo.mccoasters.item.ElementPlacerItem;
import com.privovo.mccoasters.item.PlankSawItem;
import com.privovo.mccoasters.item.RideTrackerItem;
import com.privovo.mccoasters.item.TrackAnchorBlockItem;
import com.privovo.mccoasters.item.TrackLinkerItem;
import com.privovo.mccoasters.item.TrackSupportItem;
import com.privovo.mccoasters.item.TrackWrenchItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Client-side classification of what the local player is holding.
 */
public final class ClientHeldTool {
    private ClientHeldTool() {}

    /** True when either hand carries a coaster tool item (see CoasterTools). */
    public static boolean anyCoasterToolHeld() {
        // The player is null when no world is loaded, which reads as holding nothing.
        Player p = Minecraft.getInstance().player;
        if (p == null) return false;
        // Both hands count here.
        return heldIsCoasterTool(p.getMainHandItem().getItem())
                || heldIsCoasterTool(p.getOffhandItem().getItem());
    }

    /** True when either hand carries a {@link net.minecraft.world.item.BlockItem}. */
    public static boolean holdingPlaceableBlock() {
        Player p = Minecraft.getInstance().player;
        if (p == null) return false;
        return p.getMainHandItem().getItem() instanceof BlockItem
                || p.getOffhandItem().getItem() instanceof BlockItem;
    }

    /**
     * True when the local player should pass through {@code cart}: they
     * hold shift, their main hand holds a track tool, or they ride a car
     * of the same train (same lead UUID) as {@code cart}.
     */
    public static boolean cartShouldPassThrough(CoasterCarEntity cart) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return false;
        // Explicit shift always passes through.
        if (p.isShiftKeyDown()) return true;
        // Track tooling in the main hand.
        Item held = p.getMainHandItem().getItem();
        // Only the main hand is checked here, and against this fixed list rather than
        // CoasterTools. An off-hand tool does not make carts pass through.
        if (held instanceof TrackWrenchItem || held instanceof TrackLinkerItem
                || held instanceof TrackAnchorBlockItem
                || held instanceof TrackSupportItem
                || held instanceof PlankSawItem
                || held instanceof RideTrackerItem
                || held instanceof ElementPlacerItem) return true;
        // Player rides a car of this cart's train.
        return p.getVehicle() instanceof CoasterCarEntity ridden
                && ridden.leadUuid().equals(cart.leadUuid());
    }

    private static boolean heldIsCoasterTool(Item item) {
        return CoasterTools.isCoasterTool(item);
    }
}
