// Stand-in for the host class net.minecraft.world.level.block.state.properties.Half.
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
