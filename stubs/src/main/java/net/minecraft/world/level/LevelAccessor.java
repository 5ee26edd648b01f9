// Stand-in for the host class net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** A level as block code sees it: read and write blocks, schedule ticks. */
public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** Fluids do not flow in the stand-in, so a scheduled fluid tick has nothing to do. */
    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
