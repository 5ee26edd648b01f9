/*
 * Server-side teardown trigger for the slide track switch: when this block is replaced by a
 * different block, it looks up the record whose release position matches and removes the whole
 * structure through the machine's shared teardown.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Release block placed by {@link SlideTrackMachineBlock} below the default exit.
 * Removing it tears down the whole slide track it belongs to.
 */
public class SlideTrackReleaseBlock extends Block implements StructureControlBlock {
    public SlideTrackReleaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move it, because the record finds it only by its fixed position.
        return PushReaction.BLOCK;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changes within the same block and client levels are skipped.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            SlideTrackRecord rec = SlideTrackGraph.get(sl).byRelease(pos);
            // The record is unregistered before blocks go, so the machine's own onRemove then
            // finds nothing and stops.
            if (rec != null) SlideTrackMachineBlock.removeSlideTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
