/*
 * A single-stack tool for coupling and decoupling coaster cars that does its work only on the
 * physical client. handleClick is the entry point and hands off to handleClient, which reads the
 * clicked car and the sneak state. A shift-click sends a DecoupleCarPacket for that car. A plain
 * click runs a two-click flow, where the first click stores a car UUID in ClientCouplerState and
 * the second click either clears it or sends a CoupleCarsPacket. The selection persists in that
 * shared client state between clicks, so the coupling pair is formed across two separate calls.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.CoupleCarsPacket;
import com.privovo.mccoasters.network.DecoupleCarPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrackCouplerItem extends Item {

    public TrackCouplerItem(Properties properties) {
        // stacksTo(1) overrides whatever stack size the passed properties carried.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.track_coupler.desc").withStyle(ChatFormatting.GRAY));
    }

    public static InteractionResult handleClick(CoasterCarEntity car, Player player) {
        // isClientSide alone would also be true in an integrated client world, and the dist check
        // keeps the client-package state from being reached on a dedicated server.
        if (car.level().isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            handleClient(car, player);
        }
        // On the client this reports SUCCESS, and on the server it reports CONSUME, even though
        // the server side does nothing here.
        return InteractionResult.sidedSuccess(car.level().isClientSide);
    }

    private static void handleClient(CoasterCarEntity car, Player player) {
        boolean shift = player.isShiftKeyDown();
        java.util.UUID clicked = car.getUUID();

        if (shift) {
            // Decouple; the lead car can't decouple.
            if (car.positionIndex() == 0) {
                actionBar(player, "mccoasters.coupler.cannot_decouple_lead");
                return;
            }
            // Only the clicked car's UUID is sent, and the server decides what detaching means.
            PacketDistributor.sendToServer(new DecoupleCarPacket(clicked));
            return;
        }

        // Plain click: select-then-couple.
        var selected = com.privovo.mccoasters.client.ClientCouplerState.getSelected();
        if (selected.isEmpty()) {
            com.privovo.mccoasters.client.ClientCouplerState.select(clicked);
            actionBar(player, "mccoasters.coupler.selected");
            return;
        }
        java.util.UUID other = selected.get();
        if (other.equals(clicked)) {
            // Re-clicking the same car deselects.
            com.privovo.mccoasters.client.ClientCouplerState.clear();
            actionBar(player, "mccoasters.coupler.deselected");
            return;
        }
        // The previously selected car goes first and the newly clicked car second; the selection
        // is cleared without waiting for the server, so a rejected couple needs a fresh first
        // click.
        PacketDistributor.sendToServer(new CoupleCarsPacket(other, clicked));
        com.privovo.mccoasters.client.ClientCouplerState.clear();
    }

    private static void actionBar(Player player, String translationKey) {
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
