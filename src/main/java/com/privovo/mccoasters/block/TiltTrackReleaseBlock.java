/*
 * Marks the rear of a tilt track; removing it looks up the record by this position and tears down
 * the whole tilt track, machine included.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.track.TiltTrackGraph;
import com.privovo.mccoasters.track.TiltTrackRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * The release block placed behind a tilt track's machine. It is structural —
 * breaking it tears down the whole tilt track (cascades to the machine).
 */
public class TiltTrackReleaseBlock extends Block implements StructureControlBlock {

    public TiltTrackReleaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Pistons cannot move it, which keeps it at the position byRelease looks it up by.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // No record is found here during reconfigure or an ongoing teardown, since both drop the
        // record before removing this block.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            TiltTrackRecord rec = TiltTrackGraph.get(serverLevel).byRelease(pos);
            if (rec != null) TiltTrackMachineBlock.removeTiltTrack(serverLevel, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
