// Stand-in for the host class net.minecraft.world.level.block.RenderShape.
package net.minecraft.world.level.block;

/** How a block is drawn: its model, only by its block entity renderer, or not at all. */
public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
