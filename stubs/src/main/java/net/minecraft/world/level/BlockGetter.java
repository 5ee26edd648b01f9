// Stand-in for the host class net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Read access to blocks by position. */
public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the cells along the ray and returns the first shape hit, or a miss at the ray's end. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 : x) - from.x) / dx;
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 : y) - from.y) / dy;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 : z) - from.z) / dz;
        for (int guard = 0; guard < 100_000; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = ctx.getBlockShape(state, this, pos).clip(from, to, pos);
            // This stub tests fluid only when the block shape misses, and as a full cube;
            // Minecraft's clip tests the fluid's own shape and keeps whichever hit is nearer.
            if (hit == null && ctx.fluidMatters(getFluidState(pos))) {
                hit = net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, pos);
            }
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += tdx; }
            else if (t == ty) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Direction back = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, back, BlockPos.containing(to.x, to.y, to.z));
    }
}
