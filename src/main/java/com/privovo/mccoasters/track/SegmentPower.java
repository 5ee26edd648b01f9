package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Effective lift/brake power for a segment — the {@code power_follows_behind}
 * chain.
 *
 * When an anchor's flag is on, its effective power is the effective power of
 * its spline-<em>behind</em> connected anchor, recursed. The chain ends at a
 * normal anchor, whose own neighbour signal is used, or at a flagged anchor with
 * no behind neighbour, which uses its own signal.
 *
 * <p>Callers may share one {@code Map<BlockPos,Boolean>} memo so a chain is
 * resolved once. {@code visiting} guards cycles by terminating at false.
 */
public final class SegmentPower {
    private SegmentPower() {}

    /** Max recursion depth — bounds the damage of a pathologically long behind-chain. */
    private static final int MAX_HOPS = 64;

    public static boolean effectivePowered(Level level, BlockPos anchorPos) {
        // Fast path: only power-follows anchors need the chain resolve;
        // a normal anchor is just its own neighbour signal.
        if (level.getBlockEntity(anchorPos) instanceof TrackAnchorBlockEntity be
                && be.isPowerFollowsBehind()) {
            // Gets a fresh memo, so a one-off query never sees results from earlier calls.
            return effectivePowered(level, anchorPos, new HashMap<>());
        }
        return level.hasNeighborSignal(anchorPos);
    }

    /**
     * Memo entries never expire. A memo reused after redstone changes returns the old values.
     */
    public static boolean effectivePowered(Level level, BlockPos anchorPos, Map<BlockPos, Boolean> memo) {
        return resolve(level, anchorPos, memo, new HashSet<>());
    }

    private static boolean resolve(Level level, BlockPos pos, Map<BlockPos, Boolean> memo, Set<BlockPos> visiting) {
        Boolean cached = memo.get(pos);
        if (cached != null) return cached;

        boolean result;
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be
                && be.isPowerFollowsBehind()) {
            // add() fails when pos is already on the current path, so a cycle resolves to false. A
            // chain of more than 64 flagged anchors also resolves to false. That false is not
            // memoised for pos itself, but every caller up the chain memoises the result it
            // derived from it.
            if (!visiting.add(pos) || visiting.size() > MAX_HOPS) return false;
            BlockPos behind = behindNeighbour(level, pos, be);
            result = behind == null
                    ? level.hasNeighborSignal(pos)
                    : resolve(level, behind, memo, visiting);
            // visiting holds only the current path, so an anchor reached again after its branch
            // finished is not mistaken for a cycle.
            visiting.remove(pos);
        } else {
            result = level.hasNeighborSignal(pos);
        }
        memo.put(pos, result);
        return result;
    }

    /**
     * The connected neighbour on the direction the train comes FROM going forward
     * on this segment — i.e. the segment "behind". That's the neighbour most
     * opposite the segment's forward tangent (most negative dot). Honours the
     * {@code reverse} flag and returns null when no neighbour lies behind.
     */
    private static BlockPos behindNeighbour(Level level, BlockPos pos, TrackAnchorBlockEntity be) {
        Vector3f fwd = be.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Reverse flips forward, so "behind" becomes the other side.
        if (be.isReverse()) fwd.negate();
        Vector3f here = TrackAnchorBlockEntity.splinePoint(pos, be);

        BlockPos best = null;
        // Only a strictly negative dot qualifies. A perpendicular neighbour (dot 0) is never
        // chosen, and on ties the first connection found wins.
        float bestDot = 0f; // only a neighbour actually behind (negative dot) qualifies
        for (TrackConnection conn : connectionsAt(level, pos)) {
            BlockPos other = conn.other(pos);
            if (!(level.getBlockEntity(other) instanceof TrackAnchorBlockEntity beOther)) continue;
            Vector3f dir = TrackAnchorBlockEntity.splinePoint(other, beOther).sub(here);
            // A neighbour at the same spline point has no direction, and normalising a zero vector
            // would give NaN.
            if (dir.lengthSquared() < 1e-8f) continue;
            dir.normalize();
            float dot = fwd.dot(dir);
            if (dot < bestDot) {
                bestDot = dot;
                best = other;
            }
        }
        return best;
    }

    private static List<TrackConnection> connectionsAt(Level level, BlockPos pos) {
        // The server reads the saved graph; a client level reads the client-side copy.
        return level instanceof ServerLevel sl
                ? TrackGraph.get(sl).findConnectionsAt(pos)
                : ClientTrackGraph.findConnectionsAt(pos);
    }
}
