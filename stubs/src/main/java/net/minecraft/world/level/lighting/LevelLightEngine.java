// Stand-in for the host class net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light is only drawn, so the stand-in keeps none: re-checking a block has nothing to update. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
