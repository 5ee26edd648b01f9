package com.privovo.mccoasters;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
import com.privovo.mccoasters.entity.LaunchCurve;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.survival.AnchorSalvage;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-player stack of recent track edits — anchor deletions, batch
 * orientation / offset changes, and freshly placed anchor batches — for
 * undo. Entries are kept in memory only and dropped when the player logs
 * out.
 *
 * <p>The anchor-break event captures a deleted anchor's full state,
 * including how it's connected and which track piece color each
 * connection wears. {@link #pushBatch} captures the anchors touched by a
 * change, so one command is one undo entry however many anchors it
 * touched.
 *
 * <p>Restoring a deleted anchor charges materials through
 * {@link MaterialLedger} and re-lays tracks through {@link TrackGraph#add}.
 */
public final class AnchorUndoStack {
    /**
     * Cap on entries per player. Pushing past it drops the oldest entry from the tail, so the 33rd
     * push discards the first.
     */
    private static final int MAX_ENTRIES = 32;
    /**
     * Keyed by player UUID. A deque is created on the first push and removed on logout. The head
     * is the newest entry.
     */
    private static final Map<UUID, Deque<UndoEntry>> STACKS = new HashMap<>();

    private AnchorUndoStack() {
    }

    /** One stack entry: a deleted anchor, a batch of edited anchors, or a
     *  batch of freshly placed anchors. */
    private sealed interface UndoEntry permits DeletedAnchor, BatchChange, PlacedBatch {
        ResourceKey<Level> dim();
    }

    /** A connection frozen at deletion time: where the peer is, and which
     *  track piece color to re-lay. */
    private record Conn(BlockPos other, DyeColor color) {
    }

    /** Everything the re-place restores, captured off the BlockEntity when
     *  the anchor is broken. */
    private record DeletedAnchor(
            BlockPos pos,
            Quaternionf orientation,
            AnchorSegmentType segmentType,
            float targetSpeed,
            boolean reverse,
            float tangentScale,
            Vector3f localOffset,
            String label,
            List<Conn> conns,
            CoasterType coasterType,
            // Component layout stamp, re-stamped on restore.
            String design,
            boolean inverted,
            // Segment physics config, so a restored brake/lift anchor keeps
            // its strength, threshold, friction and power-follows-behind.
            float brakeStrength,
            float launchThreshold,
            float frictionScale,
            boolean powerFollowsBehind,
            // Launch config, re-stamped on restore.
            float launchAccel,
            boolean flumeSection,
            LaunchCurve.Profile launchProfile,
            ResourceKey<Level> dim
    ) implements UndoEntry {
    }

    /** One anchor's geometry for a batch restore. */
    private record AnchorState(
            BlockPos pos,
            Quaternionf orientation,
            Vector3f localOffset
    ) {
    }

    /** A batch of anchors whose orientation / local offsets a command
     *  changed — one entry per command, however many anchors it touched. */
    private record BatchChange(List<AnchorState> states, ResourceKey<Level> dim) implements UndoEntry {
    }

    /** The entry segment's config snapshot from before a placement run. */
    private record EntrySegment(
            BlockPos pos, AnchorSegmentType type, float speed, boolean reverse, boolean flume) {
    }

    /** A batch of freshly placed anchors. Undo removes them and refunds
     *  {@code paid}, but only when every anchor is still standing.
     *  {@code entry} is the entry segment's pre-run config, restored on
     *  undo. */
    private record PlacedBatch(List<BlockPos> anchors, EntrySegment entry, Bill<Item> paid,
                               ResourceKey<Level> dim) implements UndoEntry {
    }

    /**
     * No entry segment and no bill. Undo removes the anchors, refunds nothing and leaves every
     * other anchor's config alone.
     */
    public static void pushPlacedBatch(ServerPlayer sp, Collection<BlockPos> created) {
        pushPlacedBatch(sp, created, null, null);
    }

    /**
     * @param entryPos the entry anchor whose segment config the run
     *                 rewrites, or null. Its current state is snapshotted
     *                 here, so call this before the run changes it.
     * @param paid     the placement run's bill, or null when nothing was
     *                 charged.
     */
    public static void pushPlacedBatch(ServerPlayer sp, Collection<BlockPos> created,
                                        BlockPos entryPos, Bill<Item> paid) {
        // An empty run pushes nothing, so undo never pops a placed batch that has no anchors.
        if (created.isEmpty()) {
            return;
        }
        List<BlockPos> anchors = new ArrayList<>(created.size());
        for (var p : created) {
            // Stored as immutable copies so a mutable position the caller reuses can't shift the
            // recorded anchors.
            anchors.add(p.immutable());
        }
        EntrySegment entry = null;
        // Snapshots only when entryPos holds an anchor block entity. Otherwise entry stays null
        // and undo skips the config restore.
        if (entryPos != null && sp.level().getBlockEntity(entryPos) instanceof TrackAnchorBlockEntity be) {
            entry = new EntrySegment(entryPos.immutable(), be.getSegmentType(), be.getTargetSpeed(), be.isReverse(),
                    be.isFlumeSection());
        }
        Deque<UndoEntry> stack = STACKS.computeIfAbsent(sp.getUUID(), k -> new ArrayDeque<>());
        // Pushed on the head, trimmed from the tail.
        stack.push(new PlacedBatch(anchors, entry, paid, sp.level().dimension()));
        while (stack.size() > MAX_ENTRIES) {
            stack.removeLast();
        }
    }

    /**
     * Records each anchor's current orientation and local offset, so call this before the command
     * changes them. Positions without an anchor block entity are skipped. If none remain, nothing
     * is pushed.
     */
    public static void pushBatch(ServerPlayer sp, Collection<BlockPos> anchors) {
        if (!(sp.level() instanceof ServerLevel sl)) {
            return;
        }
        List<AnchorState> states = new ArrayList<>();
        for (var p : anchors) {
            if (sl.getBlockEntity(p) instanceof TrackAnchorBlockEntity be) {
                states.add(new AnchorState(p.immutable(), be.getOrientation(), be.getLocalOffset()));
            }
        }
        if (states.isEmpty()) {
            return;
        }
        Deque<UndoEntry> stack = STACKS.computeIfAbsent(sp.getUUID(), k -> new ArrayDeque<>());
        stack.push(new BatchChange(states, sl.dimension()));
        while (stack.size() > MAX_ENTRIES) {
            stack.removeLast();
        }
    }

    /**
     * Records a deletion for undo unless the break was cancelled or came from something other than
     * a server player.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer sp)
                || !(sp.level() instanceof ServerLevel sl)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Both the block and its block entity must be an anchor before anything is captured.
        if (!(sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock)) {
            return;
        }
        if (!(sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) {
            return;
        }
        // Switch-owned anchors are not undoable.
        if (be.isSwitchOwned()) {
            return;
        }
        // All state is read here, before popForBrokenAnchor runs. Moving the capture below that
        // call would record whatever state the salvage leaves behind.
        TrackGraph graph = TrackGraph.get(sl);
        List<Conn> conns = new ArrayList<>();
        for (TrackConnection c : graph.findConnectionsAt(pos)) {
            conns.add(new Conn(c.other(pos).immutable(), graph.getColor(c)));
        }
        // Capture the component layout stamp so undo can re-stamp it.
        var layouts = CoasterLayouts.get(sl);
        // Only an explicit stamp is kept as the type. An inherited type stays null, so the restore
        // never turns it into an explicit stamp.
        CoasterType capturedType = layouts.isExplicit(pos) ? layouts.typeOfAnchor(pos) : null;
        String capturedDesign = layouts.designOf(pos);
        boolean capturedInverted = layouts.invertedOf(pos);
        DeletedAnchor d = new DeletedAnchor(
                pos.immutable(), be.getOrientation(), be.getSegmentType(), be.getTargetSpeed(), be.isReverse(),
                be.getTangentMagnitudeScale(), be.getLocalOffset(), be.getLabel(), conns, capturedType,
                capturedDesign, capturedInverted, be.getBrakeStrength(), be.getLaunchThreshold(),
                be.getFrictionScale(), be.isPowerFollowsBehind(), be.getLaunchAccel(), be.isFlumeSection(),
                be.getLaunchProfile(), sl.dimension());
        AnchorSalvage.popForBrokenAnchor(sl, sp, pos);
        Deque<UndoEntry> stack = STACKS.computeIfAbsent(sp.getUUID(), k -> new ArrayDeque<>());
        stack.push(d);
        while (stack.size() > MAX_ENTRIES) {
            stack.removeLast();
        }
    }

    /**
     * A player who reconnects starts with an empty stack and gets NOTHING from undo.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STACKS.remove(event.getEntity().getUUID());
    }

    /** What an undo actually did: {@link #RESTORED} is success,
     *  {@link #RESTORED_NO_REFUND} removed a placed batch without paying
     *  anything back, and {@link #NOTHING} means the stack was empty. */
    public enum Result {
        /**
         * UNAFFORDABLE keeps the deletion on the stack for a later retry. BLOCKED discards it
         * because its position is occupied.
         */
        RESTORED, RESTORED_NO_REFUND, NOTHING, UNAFFORDABLE, BLOCKED
    }

    /** Undoes the player's most recent entry. An unaffordable restore
     *  leaves the entry on the stack. */
    public static Result undo(ServerPlayer sp) {
        Deque<UndoEntry> stack = STACKS.get(sp.getUUID());
        if (stack == null || stack.isEmpty()) {
            return Result.NOTHING;
        }
        ServerLevel sl = sp.getServer().getLevel(stack.peek().dim());
        // Placed batches and batch changes are consumed as soon as they are undone. Only a
        // deletion can stay on the stack.
        if (stack.peek() instanceof PlacedBatch pb) {
            stack.pop();
            // Refund only if every anchor the run placed is still standing.
            boolean intact = true;
            // Checked before the removal loop, since after removal no position would hold an
            // anchor and every batch would look broken.
            for (BlockPos p : pb.anchors()) {
                if (!(sl.getBlockState(p).getBlock() instanceof TrackAnchorBlock)) {
                    intact = false;
                    break;
                }
            }
            for (BlockPos p : pb.anchors()) {
                if (sl.getBlockState(p).getBlock() instanceof TrackAnchorBlock) {
                    // Only positions that still hold an anchor are cleared. Anything else standing
                    // there now is left alone.
                    sl.removeBlock(p, false);
                }
            }
            // Give back exactly what the run charged.
            Result result = Result.RESTORED;
            if (pb.paid() != null && !pb.paid().isEmpty()) {
                // Reached only for a non-empty bill. The anchors are already removed at this
                // point, and only the refund is withheld.
                if (!intact) {
                    result = Result.RESTORED_NO_REFUND;
                } else {
                    for (var e : pb.paid().charges().entrySet()) {
                        MaterialLedger.refund(sp, e.getKey(), e.getValue());
                    }
                }
            }
            // Restore the entry segment's pre-run config.
            if (pb.entry() != null && sl.getBlockEntity(pb.entry().pos()) instanceof TrackAnchorBlockEntity be) {
                // Only type, speed, reverse and flume come from the snapshot. Brake, launch and
                // friction settings keep their current values.
                be.setSegmentConfig(pb.entry().type(), pb.entry().speed(), pb.entry().reverse(),
                        be.getBrakeStrength(), be.getLaunchThreshold(), be.getFrictionScale(),
                        be.isPowerFollowsBehind(), be.getLaunchAccel(), pb.entry().flume());
            }
            return result;
        }
        if (stack.peek() instanceof BatchChange bc) {
            stack.pop();
            // Anchors broken since the change are skipped, and the entry is still consumed.
            for (AnchorState s : bc.states()) {
                if (sl.getBlockEntity(s.pos()) instanceof TrackAnchorBlockEntity be) {
                    be.setOrientation(s.orientation());
                    be.setLocalOffset(s.localOffset());
                }
            }
            return Result.RESTORED;
        }
        // The sealed interface permits three types, so whatever reaches here is a DeletedAnchor.
        DeletedAnchor d = (DeletedAnchor) stack.peek();
        // Dropped without charging anything: nothing can be placed over the block now standing
        // there.
        if (!sl.getBlockState(d.pos).canBeReplaced()) {
            stack.pop();
            return Result.BLOCKED;
        }
        // Charge for the anchor and the pieces between it and each
        // surviving peer.
        Vector3f restoredPoint = new Vector3f(
                d.pos.getX() + 0.5f, d.pos.getY() + 0.5f, d.pos.getZ() + 0.5f)
                .add(new Quaternionf(d.orientation).transform(new Vector3f(d.localOffset)));
        // Free players skip billing entirely.
        if (!MaterialLedger.isFree(sp)) {
            Bill<Item> bill = new Bill<>();
            bill.add(MCCoasters.TRACK_ANCHOR_ITEM.get(), 1);
            for (Conn c : d.conns) {
                // Pieces are billed only for peers that still exist. The same check gates the
                // re-lay below, so the charge matches what is laid.
                if (sl.getBlockEntity(c.other) instanceof TrackAnchorBlockEntity ob) {
                    bill.add(MCCoasters.TRACK_PIECE_ITEMS.get(c.color).get(),
                            AnchorSalvage.piecesBetween(restoredPoint,
                                    TrackAnchorBlockEntity.splinePoint(c.other, ob)));
                }
            }
            // Returns before the pop, so the deletion stays on top.
            if (!MaterialLedger.pay(sp, bill)) {
                return Result.UNAFFORDABLE;
            }
        }
        // Popped only once payment has gone through.
        stack.pop();
        sl.setBlock(d.pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (sl.getBlockEntity(d.pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(d.orientation);
            be.setSegmentConfig(d.segmentType, d.targetSpeed, d.reverse,
                    d.brakeStrength, d.launchThreshold, d.frictionScale, d.powerFollowsBehind,
                    d.launchAccel, d.flumeSection, d.launchProfile);
            be.setTangentMagnitudeScale(d.tangentScale);
            be.setLocalOffset(d.localOffset);
            be.setLabel(d.label);
        }
        TrackGraph graph = TrackGraph.get(sl);
        for (Conn c : d.conns) {
            if (!(sl.getBlockEntity(c.other) instanceof TrackAnchorBlockEntity)) {
                continue; // peer broken since
            }
            // A null result means no connection was added, so no packet is sent and no supports
            // are refreshed.
            TrackConnection added = graph.add(d.pos, c.other, c.color);
            if (added != null) {
                PacketDistributor.sendToAllPlayers(new AddConnectionPacket(added, c.color));
                // Rebuild the supports along the re-laid connection.
                WoodenSupportMask.refreshNearConnection(sl, added);
            }
        }
        // Re-stamp the component layout captured at deletion and broadcast
        // it to clients.
        if (d.coasterType != null || d.design != null || d.inverted) {
            // Skipped entirely when nothing was stamped. Inverted false is never stamped.
            var layouts = CoasterLayouts.get(sl);
            var one = java.util.Set.of(d.pos);
            if (d.coasterType != null) layouts.stampComponent(one, d.coasterType);
            if (d.design != null) layouts.stampDesign(one, d.design);
            if (d.inverted) layouts.stampInverted(one, true);
            // Broadcasts the level's layout types so clients pick up the restored stamp.
            com.privovo.mccoasters.network.ModNetwork.broadcastLayoutTypes(sl);
        }
        return Result.RESTORED;
    }
}
