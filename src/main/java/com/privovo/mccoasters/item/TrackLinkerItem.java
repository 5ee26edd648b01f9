/*
 * A client-driven tool for linking and unlinking track anchor blocks. Clicking anchors runs a
 * select-then-act flow over a BlockPos held in ClientLinkerState. A plain second click sends a
 * ConnectAnchorsPacket, and a shift second click sends a DisconnectAnchorsPacket. Both are first
 * checked against the client's copy of the track graph in ClientTrackGraph, so redundant requests
 * are not sent. Shift-clicking in air or on a non-anchor block instead ray-casts along the
 * player's view against that same graph and disconnects the connection it hits. useOn and use are
 * the two entry points, and each routes into tryRemoveTrackUnderCursor or handleClient only on the
 * physical client.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientLinkerState;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import com.privovo.mccoasters.network.DisconnectAnchorsPacket;
import com.privovo.mccoasters.track.SplineRayCast;
import com.privovo.mccoasters.track.TrackConnection;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrackLinkerItem extends Item {

    /** Player-reach for shift+right-click track removal via ray-cast. */
    private static final float TRACK_REMOVE_REACH = 5.5f;
    /** Ray-cast pick radius for track connections. */
    private static final float TRACK_REMOVE_PICK_RADIUS = 0.4f;

    public TrackLinkerItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.track_linker.desc").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        var player = ctx.getPlayer();

        // The removal ray-cast is skipped when the clicked block is an anchor, so a shift-click on
        // an anchor still reaches handleClient's disconnect branch. If the ray-cast misses,
        // control falls through to the anchor check below and returns PASS.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT
                && player != null
                && player.isShiftKeyDown()
                && !(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity)) {
            if (tryRemoveTrackUnderCursor(level, player)) {
                // The fixed true value is correct because this branch only runs client-side.
                return InteractionResult.sidedSuccess(true);
            }
        }

        // PASS lets the game carry on with its normal handling for any block that is not an
        // anchor.
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            // getPlayer can be null here, and handleClient returns early in that case.
            handleClient(ctx.getPlayer(), pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Air-use fall-through for shift+right-click raycast track removal,
        // client-side and main hand only.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT
                && player.isShiftKeyDown()) {
            // The result is ignored, and use reports success for either hand even when the ray
            // misses.
            tryRemoveTrackUnderCursor(level, player);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static boolean tryRemoveTrackUnderCursor(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The ray starts at the eye and follows the look direction for up to 5.5 blocks. It
        // accepts connections within 0.4 of the ray and returns null when none qualifies.
        var hit = SplineRayCast.nearest(
                level, ClientTrackGraph.getAll(),
                eye, look, TRACK_REMOVE_REACH, TRACK_REMOVE_PICK_RADIUS);
        if (hit == null) return false;
        // The packet names the two anchors of the hit connection rather than any anchor the player
        // had selected.
        PacketDistributor.sendToServer(new DisconnectAnchorsPacket(hit.connection().a(), hit.connection().b()));
        actionBar(player, "mccoasters.linker.disconnected");
        // Clearing here drops any half-made anchor selection, so the next anchor click starts a
        // new link.
        ClientLinkerState.clear();
        return true;
    }

    private static void handleClient(Player player, BlockPos clicked) {
        if (player == null) return;
        boolean reverse = player.isShiftKeyDown();
        var selected = ClientLinkerState.getSelected();

        // No selection yet — a plain click selects; a reverse click has nothing to disconnect.
        if (selected.isEmpty()) {
            if (reverse) {
                actionBar(player, "mccoasters.linker.no_selection_for_disconnect");
                return;
            }
            ClientLinkerState.select(clicked);
            actionBar(player, "mccoasters.linker.selected");
            return;
        }

        BlockPos other = selected.get();
        // A second click on the same anchor deselects it in both modes, so an anchor is never sent
        // as linked to itself.
        if (other.equals(clicked)) {
            ClientLinkerState.clear();
            actionBar(player, "mccoasters.linker.deselected");
            return;
        }

        if (reverse) {
            // A disconnect is only sent for a link the client graph already knows about. On a miss
            // the selection is kept, so the player can click another anchor without reselecting.
            if (ClientTrackGraph.contains(new TrackConnection(other, clicked))) {
                PacketDistributor.sendToServer(new DisconnectAnchorsPacket(other, clicked));
                ClientLinkerState.clear();
                actionBar(player, "mccoasters.linker.disconnected");
            } else {
                actionBar(player, "mccoasters.linker.no_connection_to_remove");
            }
            return;
        }

        // The selection is also kept here, so an already-linked pair does not cost the player
        // their first click.
        if (ClientTrackGraph.contains(new TrackConnection(other, clicked))) {
            actionBar(player, "mccoasters.linker.already_connected");
            return;
        }
        // Pick the first available track-piece color from the player's inventory;
        // fall back to gray if no piece is carried.
        DyeColor color = InventoryColorPicker.firstTrackPieceColor(player).orElse(DyeColor.GRAY);
        // The selected anchor is sent first and the clicked anchor second, and the selection is
        // cleared before the server answers.
        PacketDistributor.sendToServer(new ConnectAnchorsPacket(other, clicked, color));
        ClientLinkerState.clear();
    }

    private static void actionBar(Player player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
