package com.privovo.mccoasters.block;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Steel platform stair — a plain vanilla {@link StairBlock} built
 * from the given base state.
 */
public class SteelPlatformStairBlock extends StairBlock {
    /**
     * Shape, facing and placement behaviour all come from vanilla StairBlock. baseState is passed
     * through unchanged.
     */
    public SteelPlatformStairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(baseState, properties);
    }
}
