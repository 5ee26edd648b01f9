// Stand-in for the host class net.minecraft.world.phys.shapes.VoxelShape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** A block-local shape kept as a list of boxes (block units, 0..1 for a full cube). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /**
     * Gives the boxes exactly as built, overlaps and all; the game's shape hands back boxes
     * derived from its merged voxel grid.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The nearest hit of the ray from {@code from} to {@code to} on this shape placed at {@code pos}, or null. */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        // A zero-length ray starting inside a box still yields an inside hit here, while the
        // game's clip returns null for any ray whose squared length is under 1.0E-7.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        for (AABB b : boxes) {
            double[] lo = {b.minX + pos.getX(), b.minY + pos.getY(), b.minZ + pos.getZ()};
            double[] hi = {b.maxX + pos.getX(), b.maxY + pos.getY(), b.maxZ + pos.getZ()};
            double[] o = {from.x, from.y, from.z};
            double[] d = {dx, dy, dz};
            double tEnter = 0, tExit = 1;
            int enterAxis = -1;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(d[a]) < 1e-12) {
                    if (o[a] < lo[a] || o[a] > hi[a]) miss = true;
                    continue;
                }
                double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tEnter) { tEnter = t1; enterAxis = a; }
                tExit = Math.min(tExit, t2);
                if (tEnter > tExit) miss = true;
            }
            if (miss || tEnter >= best) continue;
            best = tEnter;
            bestFace = switch (enterAxis) {
                case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                default -> null;
            };
        }
        if (best == Double.POSITIVE_INFINITY) return null;
        Vec3 at = new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best);
        if (bestFace == null) {
            // The ray starts inside the shape.
            double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
            Direction back = ax >= ay && ax >= az ? (dx > 0 ? Direction.WEST : Direction.EAST)
                    : ay >= az ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
            return new BlockHitResult(at, back, pos, true);
        }
        return new BlockHitResult(at, bestFace, pos, false);
    }

    /** Whether one of the boxes is the whole cell. */
    public boolean isFullBlock() {
        for (AABB b : boxes) {
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        }
        return false;
    }
}
