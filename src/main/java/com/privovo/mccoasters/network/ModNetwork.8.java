package com.privovo.mccoasters.network;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.SlideTrackMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.TurntableTrackMachineBlock;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TrackValidator;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.track.element.BlueprintLibrary;
import com.privovo.mccoasters.wrench.WrenchRotation;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side packet handlers and login sync. Handlers ignore packets whose sender is not a
 * ServerPlayer.
 */
public final class ModNetwork {

    private static void handleSetTurntableTrackConfig(SetTurntableTrackConfigPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        // maxSqr is a squared distance, so 64.0 allows 8 blocks from the block centre to the
        // player's position. A farther player's packet is dropped without a message.
        if (outOfReach(sp, pkt.pos(), 64.0)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        TurntableTrackGraph tg = TurntableTrackGraph.get(level);
        TurntableTrackRecord rec = tg.byMachine(pkt.pos());
        if (rec == null) {
            return;
        }
        // Every numeric field from the packet is clamped before use, so out-of-range client values
        // never reach the record.
        int newLength = TurntableTrackRecord.clampLength(pkt.length());
        float newAngle = TurntableTrackRecord.clampRotationAngle(pkt.rotationAngle());
        float rotateSpeed = TurntableTrackRecord.clampRotateSpeed(pkt.rotateSpeed());
        float accel = TurntableTrackRecord.clampAccel(pkt.accel());
        float cruiseSpeed = TurntableTrackRecord.clampCruiseSpeed(pkt.cruiseSpeed());
        float launchSpeed = TurntableTrackRecord.clampLaunchSpeed(pkt.launchSpeed());
        boolean reverseDrive = pkt.reverseDrive();
        boolean defaultRotated = pkt.defaultRotated();
        CoasterType newType = pkt.coasterType();
        boolean reverseA = pkt.reverseA();
        boolean reverseB = pkt.reverseB();
        // An angle difference of 0.5 or less counts as unchanged, so float noise from the client
        // does not force a rebuild.
        boolean structural = newLength != rec.length()
            || Math.abs(newAngle - rec.rotationAngle()) > 0.5f
            || newType != rec.coasterType();
        if (structural) {
            TurntableTrackRecord rebuilt = TurntableTrackMachineBlock.reconfigure(
                level, rec, newLength, newAngle, rotateSpeed, accel, cruiseSpeed,
                launchSpeed, reverseDrive, defaultRotated, newType, reverseA, reverseB);
            // A successful rebuild ends the handler here; withConfig, the dock headings and the
            // broadcast below never run on that path.
            if (rebuilt != null) {
                return;
            }
            // If the rebuild fails, execution falls through. The record keeps its old length,
            // angle and type, and only the non-structural settings below are applied.
            tell(sp, "mccoasters.turntable_track.failed.obstructed");
        }
        TurntableTrackRecord updated = tg.replace(rec.withConfig(
            rotateSpeed, accel, cruiseSpeed, launchSpeed, reverseDrive, defaultRotated,
            reverseA, reverseB));
        // The machine's current facing decides the dock heading. Both docks are turned after the
        // record is replaced, so the broadcast carries the updated record.
        Direction facing =
            level.getBlockState(pkt.pos()).getValue(TurntableTrackMachineBlock.FACING);
        applyTurntableDockHeading(level, updated.straightA(), facing, reverseA);
        applyTurntableDockHeading(level, updated.straightB(), facing, reverseB);
        PacketDistributor.sendToAllPlayers(new AddTurntableTrackPacket(updated));
    }

    /**
     * Turns a dock anchor to the turntable's dock heading for the machine's facing (reversed
     * if asked). Nothing happens when the block is not an anchor or already has that heading;
     * the old orientation is restored if the new one introduces a clip or fold-back.
     */
    private static void applyTurntableDockHeading(ServerLevel level, BlockPos dock, Direction facing,
                                                  boolean reversed) {
        if (!(level.getBlockEntity(dock) instanceof TrackAnchorBlockEntity be)) {
            return;
        }
        Quaternionf target = TurntableTrackMachineBlock.dockHeading(facing, reversed);
        // The copy keeps the pre-change value for the restore below, whether or not getOrientation
        // hands out the stored instance.
        Quaternionf prev = new Quaternionf(be.getOrientation());
        if (prev.equals(target, 0.0001f)) {
            return;
        }
        // Snapshot existing folds and clips so only ones the new heading introduces are rejected.
        Set<TrackConnection> originallyFolding = foldingConnectionsAt(level, dock);
        Set<TrackConnection> originallyClipping = clippingConnectionsAt(level, dock);
        be.setOrientation(target);
        if (newlyClips(level, dock, originallyClipping)
            || newlyFolds(level, dock, originallyFolding)) {
            // A rejected heading is undone silently: the player gets no message and the rest of
            // the config is still applied.
            be.setOrientation(prev);
        }
    }

    private static void handleSetSlideTrackConfig(SetSlideTrackConfigPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        if (outOfReach(sp, pkt.pos(), 64.0)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        SlideTrackGraph sg = SlideTrackGraph.get(level);
        SlideTrackRecord rec = sg.byMachine(pkt.pos());
        if (rec == null) {
            return;
        }
        int newLength = SlideTrackRecord.clampLength(pkt.length());
        int newDistance = SlideTrackRecord.clampSlideDistance(pkt.slideDistance());
        float slideSpeed = SlideTrackRecord.clampSlideSpeed(pkt.slideSpeed());
        float accel = SlideTrackRecord.clampAccel(pkt.accel());
        float cruiseSpeed = SlideTrackRecord.clampCruiseSpeed(pkt.cruiseSpeed());
        float moveOffSpeed = SlideTrackRecord.clampMoveOffSpeed(pkt.moveOffSpeed());
        boolean reverseDrive = pkt.reverseDrive();
        boolean defaultSlid = pkt.defaultSlid();
        CoasterType newType = pkt.coasterType();
        // Here a structural change is any difference in length, slide distance or coaster type;
        // speeds and flags alone never rebuild.
        boolean structural = newLength != rec.length()
            || newDistance != rec.slideDistance()
            || newType != rec.coasterType();
        if (structural) {
            SlideTrackRecord rebuilt = SlideTrackMachineBlock.reconfigure(
                level, rec, newLength, newDistance, slideSpeed, accel, cruiseSpeed,
                moveOffSpeed, reverseDrive, defaultSlid, newType);
            // A successful rebuild ends the handler, so withConfig and the broadcast run only when
            // nothing structural changed or the rebuild failed.
            if (rebuilt != null) {
                return;
            }
            tell(sp, "mccoasters.slide_track.failed.obstructed");
        }
        SlideTrackRecord updated = sg.replace(rec.withConfig(
            slideSpeed, accel, cruiseSpeed, moveOffSpeed, reverseDrive, defaultSlid));
        PacketDistributor.sendToAllPlayers(new AddSlideTrackPacket(updated));
    }

    /**
     * Turn a track anchor 180 degrees in place. Flipping adds 180 to the heading only,
     * so bank and pitch are untouched.
     */
    private static void flipAnchorHeading(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor) {
            WrenchRotation.Euler e =
                WrenchRotation.eulerFromQuaternion(anchor.getOrientation());
            // The heading may pass 360; it is handed to quaternionFromEuler as is.
            anchor.setOrientation(WrenchRotation.quaternionFromEuler(
                e.bank(), e.pitch(), e.heading() + 180f));
        }
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // When a player starts tracking a cart, it receives the cart's current seat assignments.
        if (event.getTarget() instanceof com.privovo.mccoasters.entity.CoasterCarEntity cart
            && event.getEntity() instanceof ServerPlayer sp) {
            cart.sendAllSeatAssignmentsTo(sp);
        }
    }

    // ---- Login sync helpers ----

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        com.privovo.mccoasters.track.TrackGraph graph =
            com.privovo.mccoasters.track.TrackGraph.get(level);
        // The copy fixes one iteration order for all three lists.
        java.util.List<com.privovo.mccoasters.track.TrackConnection> conns =
            new java.util.ArrayList<>(graph.getAll());
        // colors and woods are filled in the order of conns, so all three lists line up by index.
        // The packet relies on that alignment.
        java.util.List<net.minecraft.world.item.DyeColor> colors =
            new java.util.ArrayList<>(conns.size());
        for (var c : conns) {
            colors.add(graph.getColor(c));
        }
        java.util.List<WoodType> woods =
            new java.util.ArrayList<>(conns.size());
        for (var c : conns) {
            woods.add(graph.getWood(c));
        }
        PacketDistributor.sendToPlayer(sp, new SyncTrackGraphPacket(conns, colors, woods));
        // Per-connection layout types.
        PacketDistributor.sendToPlayer(sp, layoutTypesSnapshotPacket(level));
        PacketDistributor.sendToPlayer(sp,
            new SyncCartDesignsPacket(new java.util.ArrayList<>(
                com.privovo.mccoasters.track.CartDesigns.get(level).all())));
        // Per-layout cart design choices, on top of the design list above.
        PacketDistributor.sendToPlayer(sp, layoutCartDesignsSnapshotPacket(level));
        // Per-layout inverted state.
        PacketDistributor.sendToPlayer(sp, layoutInvertedSnapshotPacket(level));
        // Replay the blueprint catalog.
        PacketDistributor.sendToPlayer(sp,
            new SyncBlueprintsPacket(new java.util.ArrayList<>(BlueprintLibrary.get(level).all())));
        com.privovo.mccoasters.track.SupportGraph supports =
            com.privovo.mccoasters.track.SupportGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSupportGraphPacket(new java.util.ArrayList<>(supports.getAll())));
        com.privovo.mccoasters.track.SwitchGraph switches =
            com.privovo.mccoasters.track.SwitchGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSwitchGraphPacket(new java.util.ArrayList<>(switches.getAll())));
        com.privovo.mccoasters.track.DropTrackGraph drops =
            com.privovo.mccoasters.track.DropTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncDropTrackGraphPacket(new java.util.ArrayList<>(drops.getAll())));
        com.privovo.mccoasters.track.TiltTrackGraph tilts =
            com.privovo.mccoasters.track.TiltTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncTiltTrackGraphPacket(new java.util.ArrayList<>(tilts.getAll())));
        com.privovo.mccoasters.track.TurntableTrackGraph turntables =
            com.privovo.mccoasters.track.TurntableTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncTurntableTrackGraphPacket(new java.util.ArrayList<>(turntables.getAll())));
        com.privovo.mccoasters.track.SlideTrackGraph slides =
            com.privovo.mccoasters.track.SlideTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSlideTrackGraphPacket(new java.util.ArrayList<>(slides.getAll())));
        // Replay every stored photo, once per login.
        com.privovo.mccoasters.track.PhotoStore photos =
            com.privovo.mccoasters.track.PhotoStore.get(level);
        // There is one packet per photo, so login traffic grows with the number of stored photos.
        for (var e : photos.all().entrySet()) {
            PacketDistributor.sendToPlayer(sp,
                new SyncPhotoPacket(e.getKey(), e.getValue()));
        }
        // Each player receives the guidebook once, tracked by a per-player NBT flag.
        // A full inventory drops it at the player's feet instead.
        grantGuidebookOnce(sp);
    }

    /**
     * Hands each player their guidebook exactly once, the first time they log in. Tracked
     * through a per-player NBT flag so it survives logout/login and is independent of what
     * is currently in their inventory. If the inventory is full it drops at the player's feet.
     */
    private static void grantGuidebookOnce(ServerPlayer sp) {
        net.minecraft.nbt.CompoundTag persisted =
            sp.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean("mccoasters_guidebook_granted")) {
            return;
        }
        // The flag is written before the book is created. A failure while giving the book
        // therefore never leads to a second grant on a later login.
        persisted.putBoolean("mccoasters_guidebook_granted", true);
        // If the key is absent, getCompound returns a fresh tag that is not attached to the
        // parent. Putting it back makes the flag persist.
        sp.getPersistentData().put("PlayerPersisted", persisted);

        net.minecraft.world.item.ItemStack book =
            new net.minecraft.world.item.ItemStack(MCCoasters.GUIDEBOOK_ITEM.get());
        // add returns false when the book does not fit, and the stack is then dropped at the
        // player's feet instead.
        if (!sp.getInventory().add(book)) {
            sp.drop(book, false);
        }
    }

    private static boolean outOfReach(ServerPlayer sp, BlockPos pos, double maxSqr) {
        double dx = pos.getX() + 0.5 - sp.getX();
        double dy = pos.getY() + 0.5 - sp.getY();
        double dz = pos.getZ() + 0.5 - sp.getZ();
        return dx * dx + dy * dy + dz * dz > maxSqr;
    }

    private static Vector3f blockCenter(BlockPos pos) {
        return new Vector3f(pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
    }

    /** The cells where two endpoints' own attachment blocks sit — exempt from a rail clip
     * (see {@link StructureCapsuleProvider#firstRailBoxObstruction}). A block endpoint exempts
     * its own cell, or for an anchor the cell its face points at; other endpoints exempt
     * nothing. */
    private static Set<BlockPos> collectAttachmentSkipCells(
        ServerLevel level, SupportEndpoint a, SupportEndpoint b
    ) {
        Set<BlockPos> skips = new HashSet<>();
        addAttachmentSkip(level, a, skips);
        addAttachmentSkip(level, b, skips);
        return skips;
    }

    /**
     * Only block endpoints add a cell. The set collapses the duplicate when both ends exempt the
     * same cell.
     */
    private static void addAttachmentSkip(ServerLevel level, SupportEndpoint ep, Set<BlockPos> out) {
        if (ep instanceof SupportEndpoint.BlockEndpoint be) {
            // An anchor exempts the neighbouring cell its face points at; any other
            // block exempts its own cell.
            boolean isAnchor = level.getBlockEntity(be.pos()) instanceof TrackAnchorBlockEntity;
            if (isAnchor) {
                out.add(be.pos().relative(be.face()));
            } else {
                out.add(be.pos());
            }
        }
        // Other endpoint kinds contribute nothing.
    }

    /** The connections at {@code pos} that currently fold back on themselves
     * ({@link TrackValidator#foldsBack}). Snapshotted before a reorientation so only
     * folds it introduces are rejected. */
    private static Set<TrackConnection> foldingConnectionsAt(ServerLevel level, BlockPos pos) {
        Set<TrackConnection> folding = new HashSet<>();
        for (TrackConnection c : TrackGraph.get(level).findConnectionsAt(pos)) {
            if (TrackValidator.foldsBack(level, c)) {
                folding.add(c);
            }
        }
        return folding;
    }

    /** True if a connection at {@code pos} now folds back and was not in the
     * {@code allowedFolds} snapshot. */
    private static boolean newlyFolds(ServerLevel level, BlockPos pos, Set<TrackConnection> allowedFolds) {
        // Every connection at pos is rechecked; any fold outside the snapshot rejects the change.
        for (TrackConnection c : TrackGraph.get(level).findConnectionsAt(pos)) {
            if (!allowedFolds.contains(c) && TrackValidator.foldsBack(level, c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The connections at {@code anchorPos} whose rail between two anchors currently runs into
     * solid blocks. Snapshotted before a reorientation so only clips it introduces are
     * rejected. Empty when {@code anchorPos} holds no anchor; connections whose other end is
     * not an anchor are skipped.
     */
    private static Set<TrackConnection> clippingConnectionsAt(ServerLevel level, BlockPos anchorPos) {
        Set<TrackConnection> clipping = new HashSet<>();
        if (!(level.getBlockEntity(anchorPos) instanceof TrackAnchorBlockEntity anchor)) {
            return clipping;
        }
        // The same inputs as newlyClips are used, so the before and after checks compare like with
        // like.
        Vector3f pSelf = TrackAnchorBlockEntity.splinePoint(anchorPos, anchor);
        Quaternionf qSelf = anchor.getOrientation();
        float scaleSelf = anchor.getTangentMagnitudeScale();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        for (TrackConnection conn : TrackGraph.get(level).findConnectionsAt(anchorPos)) {
            BlockPos otherPos = conn.other(anchorPos);
            // Only rails between two anchors are checked. A connection to any other endpoint is
            // never recorded here and never rejects a change.
            if (!(level.getBlockEntity(otherPos) instanceof TrackAnchorBlockEntity other)) {
                continue;
            }
            Vector3f pOther = TrackAnchorBlockEntity.splinePoint(otherPos, other);
            if (splineClipsSolids(level, pSelf, qSelf, scaleSelf, pOther,
                other.getOrientation(), other.getTangentMagnitudeScale(),
                layouts.typeOf(conn),
                CoasterCarPath.outgoingFlumeSection(level, conn))) {
                clipping.add(conn);
            }
        }
        return clipping;
    }

    /** True if `anchorPos` now carries a rail-into-solid clip on a connection outside the
     * `allowedClips` snapshot. Mirrors {@link #newlyFolds}: only pre-existing clips are allowed. */
    private static boolean newlyClips(ServerLevel level, BlockPos anchorPos, Set<TrackConnection> allowedClips) {
        if (!(level.getBlockEntity(anchorPos) instanceof TrackAnchorBlockEntity anchor)) {
            return false;
        }
        Vector3f pSelf = TrackAnchorBlockEntity.splinePoint(anchorPos, anchor);
        Quaternionf qSelf = anchor.getOrientation();
        float scaleSelf = anchor.getTangentMagnitudeScale();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        for (TrackConnection conn : TrackGraph.get(level).findConnectionsAt(anchorPos)) {
            // A connection that clipped before the change is skipped even if the new heading makes
            // its clip worse.
            if (allowedClips.contains(conn)) {
                continue; // already clipping before the change — allowed
            }
            BlockPos otherPos = conn.other(anchorPos);
            if (!(level.getBlockEntity(otherPos) instanceof TrackAnchorBlockEntity other)) {
                continue;
            }
            Vector3f pOther = TrackAnchorBlockEntity.splinePoint(otherPos, other);
            if (splineClipsSolids(level, pSelf, qSelf, scaleSelf, pOther,
                other.getOrientation(), other.getTangentMagnitudeScale(),
                layouts.typeOf(conn),
                CoasterCarPath.outgoingFlumeSection(level, conn))) {
                return true; // a new clip introduced by this change — reject
            }
        }
        return false;
    }

    /**
     * True if the spline from A to B folds back ({@link CubicHermiteSpline#foldsBack}). Each
     * end's tangent is turned to face along the chord and scaled by the default tangent
     * magnitude times that end's scale. A degenerate chord counts as folding.
     */
    private static boolean halfFoldsBack(
        Vector3f pA, Quaternionf qA, float scaleA, Vector3f pB, Quaternionf qB, float scaleB
    ) {
        Vector3f chord = new Vector3f(pB).sub(pA);
        // The squared-length limit of 1e-10 means chord lengths under 1e-5 count as folding. This
        // keeps the chord direction from being taken on coincident ends.
        if (chord.lengthSquared() < 1e-10f) {
            return true;
        }
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f fA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // The anchor's facing is arbitrary along the rail. Turning both tangents toward B makes
        // the fold test judge the curve's shape rather than which way each anchor points.
        if (fA.dot(chord) < 0f) {
            fA.negate(); // point the tangent along the chord
        }
        Vector3f fB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fB.dot(chord) < 0f) {
            fB.negate();
        }
        // mul scales fA and fB in place. Each end gets the shared default magnitude times its own
        // tangent scale.
        return CubicHermiteSpline.foldsBack(pA, fA.mul(mag * scaleA), pB, fB.mul(mag * scaleB));
    }

    /**
     * True if the rail between the two ends runs into a blocking cell (non-flume).
     */
    private static boolean splineClipsSolids(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type
    ) {
        return splineClipsSolids(level, pA, qA, scaleA, pB, qB, scaleB, type, false);
    }

    /**
     * Flume-aware variant, with no exempt cells.
     */
    private static boolean splineClipsSolids(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type,
        boolean flume
    ) {
        return splineClipObstruction(level, pA, qA, scaleA, pB, qB, scaleB, type, flume, Set.of()) != null;
    }

    /**
     * The position of the first block the rail between the two ends runs into, or
     * {@code null} when it is clear. {@code skipCells} are exempt.
     */
    private static BlockPos splineClipObstruction(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type, Set<BlockPos> skipCells
    ) {
        return splineClipObstruction(level, pA, qA, scaleA, pB, qB, scaleB, type, false, skipCells);
    }

    private static BlockPos splineClipObstruction(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type,
        boolean flume, Set<BlockPos> skipCells
    ) {
        Vector3f chord = new Vector3f(pB).sub(pA);
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // The tangents are flipped the same way as in halfFoldsBack, so the clip test follows the
        // same curve the fold test judges. A zero-length chord gives a zero dot product and flips
        // nothing.
        if (fwdA.dot(chord) < 0f) {
            fwdA.negate(); // same tangent flip as halfFoldsBack
        }
        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0f) {
            fwdB.negate();
        }
        return StructureCapsuleProvider.firstRailBoxObstruction(
            level, pA, fwdA.mul(mag * scaleA), pB, fwdB.mul(mag * scaleB), qA, qB, type, flume, skipCells);
    }

    /**
     * For a switch-owned anchor, adds the box spanning the anchor and its controller, grown
     * by 2 blocks sideways, 4 below and 1 above, to {@code out}.
     */
    private static void addStructureBaseExemption(ServerLevel level, BlockPos anchor, Set<BlockPos> out) {
        if (!(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity be)
            || !be.isSwitchOwned()) {
            return;
        }
        BlockPos ctrl = be.getOwnerController();
        // Worked example: anchor (10,64,10) and controller (12,63,10) give x 8..14, z 8..12 and y
        // 59..65, which is 7*5*7 = 245 cells. With no controller the box is 5*5*6 = 150 cells
        // around the anchor alone.
        int minX = anchor.getX(), minY = anchor.getY(), minZ = anchor.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        if (ctrl != null) {
            minX = Math.min(minX, ctrl.getX()); minY = Math.min(minY, ctrl.getY()); minZ = Math.min(minZ, ctrl.getZ());
            maxX = Math.max(maxX, ctrl.getX()); maxY = Math.max(maxY, ctrl.getY()); maxZ = Math.max(maxZ, ctrl.getZ());
        }
        for (int x = minX - 2; x <= maxX + 2; x++) {
            for (int z = minZ - 2; z <= maxZ + 2; z++) {
                // The box reaches 4 cells below the lower of the two blocks and 1 above the
                // higher.
                for (int y = minY - 4; y <= maxY + 1; y++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
    }

    private static void tell(ServerPlayer sp, String key) {
        // Passing true shows the message over the action bar instead of in chat.
        sp.displayClientMessage(Component.translatable(key), true);
    }

    private static void tellArg(ServerPlayer sp, String key, Object arg) {
        sp.displayClientMessage(Component.translatable(key, arg), true);
    }

}
