package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Ride music that follows a coaster car (MUSIC-mode sound machine). Its volume is the machine's
 * volume scaled by the music volume setting; it stops itself once the car is removed or audio is
 * disabled in the config.
 */
public final class CartMusicSound extends AbstractTickableSoundInstance {

    private final Entity cart;
    /** The machine's volume before the music setting; kept to rescale each tick. */
    private final float baseVolume;

    /** Starts at the car's position; {@code volume} is the sound machine's own volume. */
    public CartMusicSound(SoundEvent event, Entity cart, float volume) {
        // RECORDS is the jukebox category, so the game's jukebox volume slider applies as well.
        super(event, SoundSource.RECORDS, RandomSource.create());
        this.cart = cart;
        this.baseVolume = volume;
        // Loops with no pause until it is stopped.
        this.looping = true;
        this.delay = 0;
        this.volume = (float) (volume * Config.musicVolume);
        this.pitch = 1f;
        // Fades with distance from the car.
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();
    }

    /** Stops it at once; used when the car's music is switched off or replaced. */
    public void stopNow() {
        this.stop();
    }

    @Override
    public void tick() {
        // A removed car leaves nothing to follow; audio switched off in the config silences it too.
        if (cart.isRemoved() || !Config.audioEnabled) {
            this.stop();
            return;
        }
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();
        // Re-read each tick, so a change to the music volume setting applies while it plays.
        this.volume = (float) (baseVolume * Config.musicVolume);
    }
}
