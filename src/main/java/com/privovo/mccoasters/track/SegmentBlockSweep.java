package com.privovo.mccoasters.track;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.block.StructureControlBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.math.CubicHermiteSpline;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Continuous sweep-vs-static collision. Given a motion segment + hitbox
 * radius, find a terrain {@link BlockPos} the capsule crosses.
 *
 * <p>Iterates only the AABB-bounded set of cells the capsule could
 * touch, via {@link BlockPos#betweenClosed}. Intersection of each cell's
 * collision-shape AABBs with the capsule is computed by {@link CapsuleAabb};
 * the first hit in cell iteration order wins.
 *
 * <p>Special-cased:
 * <ul>
 *   <li>{@link TrackAnchorBlockEntity} cells — track ribbons don't block.</li>
 *   <li>{@link WoodenSupportBlock} and {@link StructureControlBlock}.</li>
 *   <li>Air (and any empty collision shape).</li>
 * </ul>
 */
public final class SegmentBlockSweep {
    private SegmentBlockSweep() {}

    /** Convenience wrapper — no skip-cell set. */
    public static boolean crossesSolid(BlockGetter level, Vec3 a, Vec3 b, double radius) {
        return crossesSolid(level, a, b, radius, java.util.Set.of());
    }

    /** Convenience boolean wrapper. */
    public static boolean crossesSolid(BlockGetter level, Vec3 a, Vec3 b, double radius, Set<BlockPos> skipCells) {
        return firstSolid(level, a, b, radius, skipCells) != null;
    }

    /** Returns the first solid block the capsule crosses, or null. */
    public static BlockPos firstSolid(BlockGetter level, Vec3 a, Vec3 b, double radius, Set<BlockPos> skipCells) {
        // With collision disabled every sweep reports no hit, and so do all the boolean wrappers.
        if (!Config.collisionEnabled) return null;

        // The box grows by the radius on every axis. For example, a=(0,0,0), b=(2,0,0) and r=0.5
        // span x from -0.5 to 2.5, which floors to cells -1..2.
        double minX = Math.min(a.x, b.x) - radius;
        double minY = Math.min(a.y, b.y) - radius;
        double minZ = Math.min(a.z, b.z) - radius;
        double maxX = Math.max(a.x, b.x) + radius;
        double maxY = Math.max(a.y, b.y) + radius;
        double maxZ = Math.max(a.z, b.z) + radius;

        // Both corners are inclusive. The iterator reuses one mutable position, so any position
        // kept past the loop must be copied.
        Iterable<BlockPos> cells = BlockPos.betweenClosed(
                Mth.floor(minX), Mth.floor(minY), Mth.floor(minZ),
                Mth.floor(maxX), Mth.floor(maxY), Mth.floor(maxZ));

        for (BlockPos pos : cells) {
            // Anchor cells are skipped before their block state is read, whatever their collision
            // shape.
            if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity) continue;
            if (skipCells.contains(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            Block block = state.getBlock();
            if (block instanceof WoodenSupportBlock) continue;
            if (block instanceof StructureControlBlock) continue;

            VoxelShape shape = state.getCollisionShape(level, pos);
            // Non-air blocks with no collision shape never block.
            if (shape.isEmpty()) continue;
            // A shape can be several boxes. Each box is block-local and is offset to world
            // coordinates before the test.
            for (AABB local : shape.toAabbs()) {
                AABB world = local.move(pos.getX(), pos.getY(), pos.getZ());
                // The first hit in x/y/z cell order is returned, which is not always the hit
                // nearest to a.
                if (CapsuleAabb.intersectCapsuleAabb(a, b, radius, world) != null) {
                    // Copied because pos is the iterator's reused mutable instance.
                    return pos.immutable();
                }
            }
        }
        return null;
    }

    /** Convenience wrapper — no skip-cell set. */
    public static boolean crossesSolidAlongSpline(BlockGetter level,
                                                   Vector3f pA, Vector3f mA,
                                                   Vector3f pB, Vector3f mB,
                                                   double radius, int samples) {
        return crossesSolidAlongSpline(level, pA, mA, pB, mB, radius, samples,
                java.util.Set.of());
    }

    /**
     * Walks the cubic Hermite spline between two anchor control points
     * at {@code samples} evenly-spaced t values, returns true on the first
     * solid block crossing.
     */
    public static boolean crossesSolidAlongSpline(BlockGetter level,
                                                   Vector3f pA, Vector3f mA,
                                                   Vector3f pB, Vector3f mB,
                                                   double radius, int samples,
                                                   Set<BlockPos> skipCells) {
        return firstSolidAlongSpline(level, pA, mA, pB, mB, radius, samples, skipCells) != null;
    }

    /** Endpoint inset (in spline-t) for the on-spline sweep. */
    private static final float SPLINE_ENDPOINT_INSET = 0.05f;

    /** Returns the first solid block along the spline, or null. */
    public static BlockPos firstSolidAlongSpline(BlockGetter level,
                                                  Vector3f pA, Vector3f mA,
                                                  Vector3f pB, Vector3f mB,
                                                  double radius, int samples,
                                                  Set<BlockPos> skipCells) {
        if (!Config.collisionEnabled) return null;
        // Values below 1 still sweep one chord, from tLo to tHi.
        if (samples < 1) samples = 1;
        // Sweep chords between samples, inset from the raw 0/1 endpoints.
        float tLo = SPLINE_ENDPOINT_INSET, tHi = 1.0f - SPLINE_ENDPOINT_INSET;
        Vec3 prev = vec(CubicHermiteSpline.position(pA, mA, pB, mB, tLo));
        for (int i = 1; i <= samples; i++) {
            // Each chord is straight, so a curve that bulges between samples can miss a block.
            // More samples track the curve more closely.
            float t = tLo + (tHi - tLo) * ((float) i / (float) samples);
            Vec3 cur = vec(CubicHermiteSpline.position(pA, mA, pB, mB, t));
            BlockPos hit = firstSolid(level, prev, cur, radius, skipCells);
            if (hit != null) return hit;
            // Each chord's end becomes the next chord's start, so the chords cover tLo..tHi with
            // no gaps.
            prev = cur;
        }
        return null;
    }

    private static Vec3 vec(Vector3f v) { return new Vec3(v.x, v.y, v.z); }
}
