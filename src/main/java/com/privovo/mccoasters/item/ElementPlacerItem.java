package com.privovo.mccoasters.item;

import com.privovo.mccoasters.ClientHooks;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientElementPlacerState;
import com.privovo.mccoasters.network.CaptureBlueprintPacket;
import com.privovo.mccoasters.network.PlaceElementPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Build tool with two modes:
 * <ul>
 *   <li><b>Placer</b> &mdash; the default. Click a track anchor to place the
 *       element selected in the Element Placer window (opened with
 *       right-click in air, or by clicking an anchor with nothing selected).
 *       Shift+right-click in air clears the selection.</li>
 *   <li><b>Blueprint capture</b> &mdash; click an anchor to pick the start
 *       corner, then a different anchor to pick the end corner; the capture
 *       request is then sent to the server. Shift+right-click in air cancels
 *       the capture.</li>
 * </ul>
 */
public class ElementPlacerItem extends Item {

    public ElementPlacerItem(Item.Properties props) {
        // One per stack.
        super(props.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.element_placer.desc")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clickedPos = ctx.getClickedPos();

        // Non-anchor blocks pass through to normal use.
        if (!(level.getBlockEntity(clickedPos) instanceof TrackAnchorBlockEntity)) {
            return InteractionResult.PASS;
        }

        // Selection and capture state live on the client, and the server only acts on the packets
        // sent from here. The server still returns CONSUME for anchor clicks.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            if (ClientElementPlacerState.isCapturing()) {
                captureClick(ctx.getPlayer(), clickedPos);
            } else {
                placeOrOpen(ctx.getPlayer(), clickedPos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the main hand acts, so an off-hand placer does nothing on an air use.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide
                && FMLEnvironment.dist == Dist.CLIENT) {
            if (player.isShiftKeyDown()) {
                // Cancelling a capture takes precedence over clearing the selection.
                if (ClientElementPlacerState.isCapturing()) {
                    ClientElementPlacerState.cancelCapture();
                    player.displayClientMessage(
                            Component.translatable("mccoasters.blueprint.capture_cancelled"), true);
                } else {
                    ClientElementPlacerState.clear();
                    player.displayClientMessage(
                            Component.translatable("mccoasters.element.cleared"), true);
                }
            } else if (ClientElementPlacerState.isCapturing()) {
                // A capture is in progress; only tell the player.
                player.displayClientMessage(
                        Component.translatable("mccoasters.blueprint.capture_busy"), true);
            } else {
                ClientHooks.openElementPlacer();
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Two-pass capture flow:
     * <ol>
     *   <li>First click sets the start corner. An action-bar message nudges the player.</li>
     *   <li>Second click on a DIFFERENT anchor sets the end corner and
     *       fires {@link CaptureBlueprintPacket}. If clicked on the SAME
     *       anchor, the start is reset.</li>
     * </ol>
     */
    private static void captureClick(Player player, BlockPos anchor) {
        // The start stays set until a different anchor is clicked or the same anchor is clicked
        // again.
        if (player == null) return;
        BlockPos start = ClientElementPlacerState.captureStart();
        if (start == null) {
            ClientElementPlacerState.setCaptureStart(anchor);
            player.displayClientMessage(
                    Component.translatable("mccoasters.blueprint.capture_pick_end"), true);
            return;
        }
        // Clicking the start again unsets it, and the next click picks a new start.
        if (start.equals(anchor)) {
            ClientElementPlacerState.setCaptureStart(null);
            player.displayClientMessage(
                    Component.translatable("mccoasters.blueprint.capture_start_cleared"), true);
            return;
        }
        String name = ClientElementPlacerState.captureName();
        // Start and end are sent in click order, with the current capture name.
        PacketDistributor.sendToServer(new CaptureBlueprintPacket(start, anchor, name));
        // Mark the capture request as sent.
        ClientElementPlacerState.markCaptureSent();
        player.displayClientMessage(
                Component.translatable("mccoasters.blueprint.capture_sending", name), true);
    }

    private static void placeOrOpen(Player player, BlockPos anchor) {
        if (player == null) return;
        // Ignore placement clicks while a capture is in progress.
        if (ClientElementPlacerState.isCapturing()) return;
        if (!ClientElementPlacerState.hasSelection()) {
            // Empty selection reads as "open the window" rather than a
            // silent no-op — first-use ergonomics.
            ClientHooks.openElementPlacer();
            return;
        }
        float[] p = ClientElementPlacerState.params();
        // The packet takes a List<Float>, so the float[] is boxed element by element, in order.
        List<Float> params = new ArrayList<>(p.length);
        for (float v : p) params.add(v);
        // Only the anchor, element id and parameters go to the server.
        PacketDistributor.sendToServer(new PlaceElementPacket(
                anchor,
                ClientElementPlacerState.elementId(),
                params));
    }
}
