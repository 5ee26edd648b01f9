// Stand-in for the host class net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    /**
     * Only the id is kept, without the game's optional fixed range.
     */
    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id); }

    public ResourceLocation getLocation() { return location; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
