package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marker block entity of {@link DropTrackMachineBlock}: it only carries the machine's server ticker.
 * All state lives in the machine's graph and its platform anchors.
 */
public class DropTrackMachineBlockEntity extends BlockEntity {

    public DropTrackMachineBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.DROP_TRACK.get(), pos, state);
    }
}
