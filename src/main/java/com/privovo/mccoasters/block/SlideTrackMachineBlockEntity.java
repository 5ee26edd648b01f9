package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marker block entity of {@link SlideTrackMachineBlock}: it only carries the machine's server ticker.
 * All state lives in the machine's graph and its platform anchors.
 */
public class SlideTrackMachineBlockEntity extends BlockEntity {

    public SlideTrackMachineBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.SLIDE_TRACK.get(), pos, state);
    }
}
