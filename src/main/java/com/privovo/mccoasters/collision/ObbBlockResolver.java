package com.privovo.mccoasters.collision;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CartHitbox;
import com.privovo.mccoasters.track.CapsuleAabb;
import com.privovo.mccoasters.track.ObbAabb;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Resolution of the cart {@link CartHitbox.WorldObb} against the world.
 *
 * <p>The OBB is pushed out of every overlapping block box along the
 * minimum-translation axis, re-tested over a few passes so that
 * multi-overlap corners settle.
 *
 * <p><b>Anchor blocks are not obstacles — they are excluded from
 * {@link #solidBoxesIn}.</b> Every {@link TrackAnchorBlockEntity} block would
 * otherwise register as a solid box. {@link #resolve} also takes an optional
 * {@link StructureCapsuleProvider.StructureCapsule} list, resolved alongside
 * the block boxes.
 */
public final class ObbBlockResolver {

    private ObbBlockResolver() {}

    /** Result of resolving one OBB against the world: total translation + the
     *  deepest contact normal + a "grounded" hint (a support normal, +Y-ish,
     *  was contacted). */
    public record Resolution(Vec3 offset, Vec3 normal, double depth, boolean grounded) {
        /**
         * A contact is reported by a non-null normal, not by a non-zero offset.
         */
        public boolean hit() { return normal != null; }
        static final Resolution CLEAR = new Resolution(Vec3.ZERO, null, 0.0, false);
    }

    public static final int MAX_PASSES = 4;
    /** Contact normal "up-ness" at or above which we call it a grounding support. */
    public static final double GROUNDED_NORMAL_Y = 0.6;

    /** Block-only resolution (no capsules). */
    public static Resolution resolve(CartHitbox.WorldObb obb, List<AABB> obstacles) {
        return resolve(obb, obstacles, List.of());
    }

    /** Resolve {@code obb} against {@code obstacles} (block boxes near it)
     *  plus structure {@code capsules}. Iterates so multi-overlap corners
     *  settle; returns the accumulated offset and deepest normal. */
    public static Resolution resolve(CartHitbox.WorldObb obb, List<AABB> obstacles,
                                     List<StructureCapsuleProvider.StructureCapsule> capsules) {
        // With nothing to test, skip the loop and report no contact.
        if (obstacles.isEmpty() && capsules.isEmpty()) return Resolution.CLEAR;
        Vec3 centre = obb.center();
        Vec3 total = Vec3.ZERO;
        Vec3 bestNormal = null;
        double bestDepth = 0.0;
        boolean grounded = false;

        // Each push moves centre immediately, so later boxes and capsules in the same pass are
        // tested from the corrected position. Passes stop once nothing moves; any overlap left
        // after MAX_PASSES stays unresolved.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean moved = false;
            // Block push-out: the normal returned by ObbAabb.intersect is
            // negated to get the direction that moves the OBB out of the box.
            for (AABB box : obstacles) {
                CapsuleAabb.Push push = ObbAabb.intersect(
                    centre, obb.right(), obb.up(), obb.tangent(),
                    obb.hw(), obb.hh(), obb.hl(), box);
                if (push == null) continue;
                Vec3 out = push.normal().scale(-1.0);
                Vec3 step = out.scale(push.depth());
                centre = centre.add(step);
                total = total.add(step);
                moved = true;
                // Only a strictly deeper push replaces the normal, so on equal depth the first
                // contact found is kept.
                if (push.depth() > bestDepth) { bestDepth = push.depth(); bestNormal = out; }
                // For a unit normal, (0.8, 0.6, 0) still counts as grounded, while (0.9, 0.44, 0)
                // does not.
                if (out.y >= GROUNDED_NORMAL_Y) grounded = true;
            }
            // Structure capsules: {@code structurePush} already returns the
            // push-out direction, so it is applied with no sign flip.
            for (StructureCapsuleProvider.StructureCapsule cap : capsules) {
                CapsuleAabb.Push push = structurePush(centre, obb, cap);
                if (push == null) continue;
                Vec3 step = push.normal().scale(push.depth());
                centre = centre.add(step);
                total = total.add(step);
                moved = true;
                if (push.depth() > bestDepth) { bestDepth = push.depth(); bestNormal = push.normal(); }
                if (push.normal().y >= GROUNDED_NORMAL_Y) grounded = true;
            }
            if (!moved) break;
        }
        // Pushes whose depth is never above zero leave bestNormal null, and CLEAR is returned even
        // though the loop ran.
        if (bestNormal == null) return Resolution.CLEAR;
        return new Resolution(total, bestNormal, bestDepth, grounded);
    }

    /**
     * Push of the cart OBB (centred at {@code centre}) out of one structure,
     * with the normal in world space. Structures with an OBB are tested by
     * expressing the cart OBB in the structure's frame against the
     * structure's local box; otherwise the capsule segment is expressed in the
     * cart OBB's frame and tested against the cart's local box.
     */
    static CapsuleAabb.Push structurePush(Vec3 centre, CartHitbox.WorldObb obb,
                                          StructureCapsuleProvider.StructureCapsule cap) {
        if (cap.obb() != null) {
            // OBB collider: express the cart OBB in the structure's own
            // frame and run the SAT push-out against its local AABB.
            StructureCapsuleProvider.StructureCapsule.Obb so = cap.obb();
            Vec3 rel = centre.subtract(so.center());
            // Dot products with the structure axes give local coordinates. fromFrame undoes
            // toFrame only when those axes are orthonormal.
            Vec3 cLocal = new Vec3(rel.dot(so.right()), rel.dot(so.up()), rel.dot(so.tangent()));
            Vec3 axL = toFrame(obb.right(), so), ayL = toFrame(obb.up(), so), azL = toFrame(obb.tangent(), so);
            AABB structLocal = new AABB(-so.hw(), -so.hh(), -so.hl(), so.hw(), so.hh(), so.hl());
            CapsuleAabb.Push local = ObbAabb.intersect(cLocal, axL, ayL, azL,
                obb.hw(), obb.hh(), obb.hl(), structLocal);
            if (local == null) return null;
            // Same sign flip as the block path, done in the structure frame before rotating back
            // to world space.
            Vec3 nWorld = fromFrame(local.normal().scale(-1.0), so);
            return new CapsuleAabb.Push(local.depth(), nWorld);
        }
        // With no structure OBB, the cart box is the one centred at the origin and the capsule end
        // points are moved into its frame.
        Vec3 pL = worldToObb(cap.a(), centre, obb), qL = worldToObb(cap.b(), centre, obb);
        AABB wreckLocal = new AABB(-obb.hw(), -obb.hh(), -obb.hl(), obb.hw(), obb.hh(), obb.hl());
        CapsuleAabb.Push local = CapsuleAabb.intersectCapsuleAabb(pL, qL, cap.radius(), wreckLocal);
        if (local == null) return null;
        Vec3 n = local.normal();
        // The inverse of worldToObb, so a local normal of (1, 0, 0) comes out as obb.right().
        Vec3 nWorld = obb.right().scale(n.x).add(obb.up().scale(n.y)).add(obb.tangent().scale(n.z));
        return new CapsuleAabb.Push(local.depth(), nWorld);
    }

    private static Vec3 toFrame(Vec3 v, StructureCapsuleProvider.StructureCapsule.Obb so) {
        return new Vec3(v.dot(so.right()), v.dot(so.up()), v.dot(so.tangent()));
    }
    private static Vec3 fromFrame(Vec3 v, StructureCapsuleProvider.StructureCapsule.Obb so) {
        return so.right().scale(v.x).add(so.up().scale(v.y)).add(so.tangent().scale(v.z));
    }

    /** World point → the cart OBB's local (right,up,tangent) frame. */
    private static Vec3 worldToObb(Vec3 p, Vec3 centre, CartHitbox.WorldObb obb) {
        Vec3 rel = p.subtract(centre);
        return new Vec3(rel.dot(obb.right()), rel.dot(obb.up()), rel.dot(obb.tangent()));
    }

    /**
     * Gather the placed block collision AABBs in the cells covered by
     * {@code envelope} from {@code level}. Each {@link VoxelShape} box is moved
     * to world coordinates.
     *
     * <p>Blocks with a {@link TrackAnchorBlockEntity} are <b>skipped</b>.
     * {@code isAir} is checked first so the scan does not fetch a collision
     * shape for air.
     */
    public static List<AABB> solidBoxesIn(Level level, AABB envelope) {
        List<AABB> out = new ArrayList<>();
        // The range is inclusive and uses the floor of the max corner, so an envelope from x = 0.5
        // to 2.0 scans cells 0, 1 and 2. The iterated BlockPos is reused between steps, so it is
        // only read inside the loop.
        Iterable<BlockPos> cells = BlockPos.betweenClosed(
            Mth.floor(envelope.minX), Mth.floor(envelope.minY), Mth.floor(envelope.minZ),
            Mth.floor(envelope.maxX), Mth.floor(envelope.maxY), Mth.floor(envelope.maxZ));
        for (BlockPos pos : cells) {
            // Anchor blocks are skipped before any state or shape lookup.
            if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            for (AABB local : shape.toAabbs()) {
                // Collision shape boxes are relative to their cell, so a full cube (0..1) at pos
                // (4, 64, -2) becomes (4..5, 64..65, -2..-1).
                out.add(local.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return out;
    }
}
