/*
 * Steel fence block that reuses the toggleable fence behaviour, passing 1.0 for both numeric
 * parameters.
 */
package com.privovo.mccoasters.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Steel fence — a {@link ToggleableFenceBlock} variant.
 */
public class SteelFenceBlock extends ToggleableFenceBlock {

    public SteelFenceBlock(BlockBehaviour.Properties properties) {
        super(properties, 1.0, 1.0);
    }
}
