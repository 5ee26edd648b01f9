// Stand-in for the host class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a cell: EMPTY, or a source of a fluid. */
public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    /** The block that holds this fluid alone: still water for a water source, else air. */
    public BlockState createLegacyBlock() {
        return source && fluid == Fluids.WATER ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
