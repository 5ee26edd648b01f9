// Stand-in for the host class net.minecraft.world.level.block.SimpleWaterloggedBlock.
package net.minecraft.world.level.block;

/** Marks a block that can hold a water source in its WATERLOGGED property. */
public interface SimpleWaterloggedBlock {
}
