// Stand-in for the host interface net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** A sound to play: which, where, how loud, whether it loops. */
public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    /** Whether it may start while its volume is zero. */
    default boolean canStartSilent() {
        return false;
    }

    /** How the volume falls off with distance. */
    enum Attenuation {
        NONE, LINEAR
    }
}
