package com.privovo.mccoasters.survival;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.joml.Vector3f;

/**
 * Item salvage for anchor removal: the track pieces of every connection at the
 * anchor plus the beam pieces of every support beam that goes with it.
 * Switch-owned and hidden anchors don't salvage.
 */
public final class AnchorSalvage {
    private AnchorSalvage() {}

    /**
     * Priced on the straight-line distance at the steel rate, so even coincident points salvage
     * one piece.
     */
    public static int piecesBetween(Vector3f a, Vector3f b) {
        return TrackCost.pieces(TrackCost.chordLength(a, b),
            Config.survivalMetresPerSteelPiece);
    }

    /**
     * Pop salvage for an anchor about to be removed: track pieces, at survival
     * piece cost, per track connection at it plus the pieces of every support
     * beam touching its block or cascading away with it. Free (creative or
     * null) breakers get nothing.
     */
    public static void popForBrokenAnchor(ServerLevel level, Player player, BlockPos pos) {
        // Creative or null breakers return before anything is read, so they get no drops at all.
        if (MaterialLedger.isFree(player)) return;
        // Must run while the block entity still exists; once it is gone nothing drops.
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor)) return;
        // Switch-owned and hidden anchors drop nothing, beams included, because this returns
        // before the beam pass.
        if (anchor.isSwitchOwned() || anchor.isHiddenAnchor()) return;

        Bill<Item> salvage = new Bill<>();
        Vector3f me = TrackAnchorBlockEntity.splinePoint(pos, anchor);
        TrackGraph graph = TrackGraph.get(level);
        for (TrackConnection c : graph.findConnectionsAt(pos)) {
            BlockPos other = c.other(pos);
            // A connection whose far end has no anchor block entity gives no track pieces, but its
            // beam cascade is still counted below.
            if (!(level.getBlockEntity(other) instanceof TrackAnchorBlockEntity ob)) continue;
            // Each connection is priced from this end once per break; the graph's colour picks the
            // piece item.
            salvage.add(MCCoasters.TRACK_PIECE_ITEMS.get(graph.getColor(c)).get(),
                piecesBetween(me, TrackAnchorBlockEntity.splinePoint(other, ob)));
        }

        // Support beams: every beam touching this anchor's block, plus every beam
        // that would cascade away when the anchor goes.
        addBeamSalvage(level, pos, salvage);

        // Drop every charge in stacks of at most the item's max stack size, at the anchor.
        for (Map.Entry<Item, Integer> e : salvage.charges().entrySet()) {
            int left = e.getValue();
            while (left > 0) {
                // Example: 150 pieces with a max stack of 64 drop as 64, 64 and 22.
                int n = Math.min(left, e.getKey().getDefaultMaxStackSize());
                left -= n;
                Block.popResource(level, pos, new net.minecraft.world.item.ItemStack(e.getKey(), n));
            }
        }
    }

    /**
     * Add the salvage for every support beam that would vanish with {@code pos}'s
     * anchor — each beam touching the block and its cascade, plus the cascades
     * of the track connections at the anchor — counting each beam once.
     */
    private static void addBeamSalvage(ServerLevel level, BlockPos pos, Bill<Item> salvage) {
        SupportGraph beams = SupportGraph.get(level);
        // Insertion-ordered so drops follow discovery order; overlapping cascades merge here.
        Set<SupportBeam> doomed = new LinkedHashSet<>();
        for (SupportBeam seed : beams.getAll()) {
            if (seed.touchesBlock(pos)) doomed.addAll(beams.collectCascade(seed.id()));
        }
        // A track at this anchor dies with it, and so do the beams depending on it.
        for (TrackConnection c : TrackGraph.get(level).findConnectionsAt(pos)) {
            doomed.addAll(beams.collectCascadeInvolvingConnection(c));
        }

        // Beams are also deduplicated by id, so a beam reached as two distinct objects is charged
        // once.
        Set<UUID> counted = new HashSet<>();
        for (SupportBeam beam : doomed) {
            if (!counted.add(beam.id())) continue;
            SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, beams, beam);
            // A beam with no resolvable segment drops nothing.
            if (seg == null) continue;
            // Wooden beams drop their wood type's item at the wooden rate; steel beams drop the
            // colour's piece at the steel rate.
            boolean wooden = beam.isWooden();
            salvage.add(wooden
                    ? MCCoasters.WOODEN_BEAM_ITEMS.get(beam.wood()).get()
                    : MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(beam.color()).get(),
                TrackCost.beamPieces(seg.a().distanceTo(seg.b()),
                    wooden ? Config.survivalMetresPerWoodenPiece : Config.survivalMetresPerSteelPiece,
                    beam.thickness().survivalMultiplier()));
        }
    }
}
