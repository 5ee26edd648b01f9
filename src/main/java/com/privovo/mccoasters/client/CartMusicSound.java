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
    private final float baseVolume;

    public CartMusicSound(SoundEvent event, Entity cart, float volume) {
        super(event, SoundSource.RECORDS, RandomSource.create());
        this.cart = cart;
        this.baseVolume = volume;
        this.looping = true;
        this.delay = 0;
        this.volume = (float) (volume * Config.musicVolume);
        this.pitch = 1f;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();
    }

    public void stopNow() {
        this.stop();
    }

    @Override
    public void tick() {
        if (cart.isRemoved() || !Config.audioEnabled) {
            this.stop();
            return;
        }
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();
        this.volume = (float) (baseVolume * Config.musicVolume);
    }
}
