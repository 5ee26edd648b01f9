package com.privovo.mccoasters.block;

import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Release block paired with a turntable track through the {@link TurntableTrackGraph}. Removing it
 * removes the whole turntable track it belongs to.
 */
public class TurntableReleaseBlock extends Block implements StructureControlBlock {

    public TurntableReleaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Pistons can never move this block, so the position the graph looks the record up by, through
     * byRelease, stays where the block is.
     */
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The graph is read only on the server side.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            // Only a real removal (the block changes); state-only changes keep the turntable track.
            TurntableTrackRecord rec = TurntableTrackGraph.get(sl).byRelease(pos);
            // An unpaired block has no record, so only the block itself goes.
            if (rec != null) TurntableTrackMachineBlock.removeTurntableTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
