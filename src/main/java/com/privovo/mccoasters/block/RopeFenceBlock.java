package com.privovo.mccoasters.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Rope fence (steel or wood) — a {@link ToggleableFenceBlock} with the default post and arm widths.
 */
public class RopeFenceBlock extends ToggleableFenceBlock {

    public RopeFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
