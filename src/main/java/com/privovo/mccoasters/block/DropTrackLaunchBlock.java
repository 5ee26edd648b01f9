package com.privovo.mccoasters.block;

import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * The launch block placed below a drop track's far bottom dock; its redstone fires the car off.
 * Removing it tears down the whole drop track.
 */
public class DropTrackLaunchBlock extends Block implements StructureControlBlock {

    public DropTrackLaunchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // The record finds its launch block one below farBottom, so it must stay put.
        return PushReaction.BLOCK;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            DropTrackRecord rec = DropTrackGraph.get(sl).byLaunch(pos);
            // removeDropTrack drops the record first, so its own removal of this block finds none.
            if (rec != null) DropTrackMachineBlock.removeDropTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
