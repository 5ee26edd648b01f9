/*
 * Turns wrench and tool clicks into screens or server packets. The wrench dispatcher reads the
 * current tool from ClientWrenchToolState and picks a handler. Most handlers read modifier keys or
 * the anchor's block entity, then send one packet. Pick-paste keeps a two-click selection in
 * ClientWrenchPasteState between calls. Spline insertion works only with an integrated server: it
 * runs a ray cast on the server thread, waits for the result, then sends an insert packet carrying
 * a local offset.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.screen.AnchorConfigScreens;
import com.privovo.mccoasters.client.screen.ElementPlacerScreen;
import com.privovo.mccoasters.client.screen.GuidebookScreen;
import com.privovo.mccoasters.wrench.WrenchAxisMode;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side handlers for the guidebook, the element placer, the wrench tools
 * and inserting a new anchor on a spline.
 */
public final class ClientToolUse {

    /**
     * Maximum distance passed to SplineRayCast.nearest when looking for a spline under the
     * player's view.
     */
    private static final float SPLINE_PICK_REACH = 5.5f;

    private ClientToolUse() {}

    public static void openGuidebook() {
        Minecraft.getInstance().setScreen(new GuidebookScreen());
    }

    public static void openElementPlacer() {
        Minecraft.getInstance().setScreen(new ElementPlacerScreen());
    }

    /**
     * NONE is the plain wrench, which rotates the anchor. The other modes go to their own tools,
     * and CONFIGURE opens a screen instead of sending a packet.
     */
    public static void wrenchDispatch(Player player, BlockPos pos) {
        switch (ClientWrenchToolState.getTool()) {
            case RESET -> sendResetPacket(player, pos);
            case PICK_PASTE -> handlePickPaste(player, pos);
            case MAGNITUDE -> sendMagnitudePacket(player, pos);
            case CONFIGURE -> AnchorConfigScreens.openFor(pos);
            case SHIFT -> sendShiftPacket(player, pos);
            case NONE -> sendRotatePacket(pos);
        }
    }

    private static void sendShiftPacket(Player player, BlockPos pos) {
        // Does nothing unless the clicked block holds a track anchor, since the offset is computed
        // from that anchor's orientation and current offset.
        if (!(player.level().getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) return;
        Quaternionf orient = be.getOrientation();
        var lookVec = player.getLookAngle();
        Vector3f look = new Vector3f((float) lookVec.x, (float) lookVec.y, (float) lookVec.z);
        // The stored mode may be AUTO, so it is resolved into a concrete axis from the look
        // direction and the anchor's orientation.
        com.privovo.mccoasters.wrench.WrenchAxisMode resolved =
                com.privovo.mccoasters.wrench.WrenchRotation.resolveAxis(look, orient, ClientWrenchState.getMode());
        Vector3f axis;
        // BANK moves along the local tangent and PITCH along the local binormal. Every other
        // resolved mode falls back to the local normal.
        switch (resolved) {
            case BANK -> axis = new Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT);
            case PITCH -> axis = new Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_BINORMAL);
            default -> axis = new Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_NORMAL);
        }
        boolean reverse = com.privovo.mccoasters.client.ClientSetup.REVERSE_WRENCH_DIRECTION.isDown();
        float step = reverse ? -TrackAnchorBlockEntity.OFFSET_STEP : TrackAnchorBlockEntity.OFFSET_STEP;
        // The packet carries the absolute new offset, not a step. For example, a zero offset, the
        // normal axis and reverse held give a target of -OFFSET_STEP along the normal.
        Vector3f target = be.getLocalOffset().add(axis.mul(step));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.SetAnchorOffsetPacket(pos, target));
    }

    private static void sendMagnitudePacket(Player player, BlockPos pos) {
        boolean decrease = com.privovo.mccoasters.client.ClientSetup.REVERSE_WRENCH_DIRECTION.isDown();
        // Unlike the shift tool, this sends only a signed change of 0.1, or -0.1 while the reverse
        // key is held, and leaves the arithmetic to the packet's receiver.
        float delta = decrease ? -0.1f : 0.1f;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.SetTangentMagnitudePacket(pos, delta));
    }

    private static void handlePickPaste(Player player, BlockPos pos) {
        net.minecraft.world.level.Level level = player.level();
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) return;

        java.util.Optional<BlockPos> selected = ClientWrenchPasteState.getSelected();
        // First click: capture the anchor's orientation, tangent scale and offset, so they can be
        // pasted even if the source changes later.
        if (selected.isEmpty()) {
            ClientWrenchPasteState.select(
                    pos,
                    be.getOrientation(),
                    be.getTangentMagnitudeScale(),
                    be.getLocalOffset());
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("mccoasters.wrench.picked"), true);
            return;
        }
        // Clicking the selected anchor again toggles the selection off instead of pasting onto
        // itself.
        if (selected.get().equals(pos)) {
            ClientWrenchPasteState.clear();
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("mccoasters.wrench.deselected"), true);
            return;
        }
        // A position with no captured orientation cannot be pasted, so the selection is dropped
        // without sending anything.
        Quaternionf source = ClientWrenchPasteState.getOrientation().orElse(null);
        if (source == null) {
            ClientWrenchPasteState.clear();
            return;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.PasteAnchorPacket(
                        pos, source, ClientWrenchPasteState.getTangentScale(),
                        ClientWrenchPasteState.getLocalOffset()));
        // Clearing after the send makes the next click start a new pick instead of pasting again.
        ClientWrenchPasteState.clear();
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("mccoasters.wrench.pasted"), true);
    }

    private static void sendRotatePacket(BlockPos pos) {
        boolean reverse = com.privovo.mccoasters.client.ClientSetup.REVERSE_WRENCH_DIRECTION.isDown();
        // The rotate packet carries only the raw mode and key flags; snap size and half turns are
        // decided by its receiver.
        boolean fineSnap = com.privovo.mccoasters.client.WrenchHud.isFineSnapHeld(Minecraft.getInstance());
        boolean halfTurn = com.privovo.mccoasters.client.ClientSetup.WRENCH_HALF_TURN.isDown();
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.RotateAnchorPacket(
                        pos, ClientWrenchState.getMode(), reverse, fineSnap, halfTurn));
    }

    /** Ship a reset packet: the wrench's selected axis while sneaking, otherwise AUTO. */
    private static void sendResetPacket(Player player, BlockPos pos) {
        // AUTO is sent unless sneaking, so a plain click resets without depending on the current
        // axis choice.
        WrenchAxisMode axis = player.isShiftKeyDown()
                ? ClientWrenchState.getMode()
                : WrenchAxisMode.AUTO;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.ResetAnchorPacket(pos, axis));
    }

    /**
     * Try to insert a fresh anchor block on the spline the player is looking at.
     * Returns {@code true} if an insert packet was sent; {@code false} if there is
     * no integrated server level, no spline within reach, the clicked block is a
     * closer hit, or the target block cannot be replaced.
     */
    public static boolean tryInsertAnchorOnSpline(UseOnContext ctx, Player player) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null) return false;
        net.minecraft.server.MinecraftServer server = mc.getSingleplayerServer();
        // getSingleplayerServer is null when no integrated server is running, so insertion never
        // happens on a remote server.
        if (server == null) return false;
        net.minecraft.server.level.ServerLevel serverLevel = server.getLevel(player.level().dimension());
        if (serverLevel == null) return false;

        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = player.getLookAngle();
        // The ray cast reads the server's graph and block entities, so it runs on the server's
        // thread, not this client thread.
        com.privovo.mccoasters.track.SplineRayCast.Hit hit =
                server.submit(() -> com.privovo.mccoasters.track.SplineRayCast.nearest(
                        serverLevel, eye, look, SPLINE_PICK_REACH)).join();
        if (hit == null) return false;

        // Yield when the clicked block is closer than the spline hit, so clicks
        // on that block are not overridden by an insert.
        net.minecraft.world.phys.Vec3 clickedCenter = ctx.getClickedPos().getCenter();
        double clickedDistSqr = eye.distanceToSqr(clickedCenter);
        double hitDistSqr = eye.distanceToSqr(new net.minecraft.world.phys.Vec3(
                hit.worldPos().x, hit.worldPos().y, hit.worldPos().z));
        // Compares squared distances to avoid square roots. For example, a clicked block centre 2
        // blocks away (4) and a spline hit 3 away (9) give 4 < 9, so the click is left alone. On a
        // tie the insert goes ahead.
        if (clickedDistSqr < hitDistSqr) return false;

        // containing floors each coordinate, so a hit at x = 10.7 lands in block x = 10.
        BlockPos newPos = BlockPos.containing(hit.worldPos().x, hit.worldPos().y, hit.worldPos().z);
        BlockState at = player.level().getBlockState(newPos);
        // Allow placement only if the player can place a block there (air, fluid, replaceable foliage).
        if (!at.canBeReplaced()) return false;

        // Sub-block residual of the hit, expressed in the hit orientation's local frame.
        org.joml.Vector3f worldDelta = new org.joml.Vector3f(
                hit.worldPos().x - (newPos.getX() + 0.5f),
                hit.worldPos().y - (newPos.getY() + 0.5f),
                hit.worldPos().z - (newPos.getZ() + 0.5f));
        // The residual from the block centre (10.7 - 10.5 = 0.2 in the example) is rotated by the
        // inverse of the hit orientation, which is the conjugate for a unit quaternion. The
        // quaternion is copied first so that conjugate does not change the hit's own orientation.
        org.joml.Vector3f localOffset = new org.joml.Quaternionf(hit.orientation()).conjugate().transform(worldDelta);

        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.privovo.mccoasters.network.InsertAnchorPacket(
                        newPos, hit.orientation(), hit.connection().a(), hit.connection().b(), localOffset));
        // True means only that the packet was sent; whether the server inserts the anchor is not
        // known here.
        return true;
    }
}
