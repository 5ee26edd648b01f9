// Stand-in for the host class net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid kind. It does not flow in the stand-in: a source stays where it is put. */
public class Fluid {
    private final String tagName;
    private final int tickDelay;
    private final FluidState flowing = new FluidState(this, false);
    private final FluidState source = new FluidState(this, true);

    Fluid(String tagName, int tickDelay) {
        this.tagName = tagName;
        this.tickDelay = tickDelay;
    }

    public FluidState defaultFluidState() { return flowing; }

    /** The still source state ({@code falling} has no effect here). */
    public FluidState getSource(boolean falling) { return source; }

    public int getTickDelay(BlockGetter level) { return tickDelay; }

    /** Membership in the host's fluid tags (minecraft:water). */
    public boolean is(TagKey<Fluid> tag) {
        return tagName != null && tag.location().getNamespace().equals("minecraft") && tag.location().getPath().equals(tagName);
    }
}
