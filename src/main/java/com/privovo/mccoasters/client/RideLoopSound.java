package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.entity.CoasterCarEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Client-ticked looping ride sound bound to a coaster car. Each tick it follows the car's
 * position and sets volume/pitch from the car's speed
 * ({@link CoasterCarEntity#effectiveLeadVelocity()}); it stops itself once the car is removed
 * or audio is disabled in the config.
 *
 * <p>Rider loops are non-spatial ({@link SoundInstance.Attenuation#NONE}); other loops are
 * attenuated linearly with distance from the car.
 */
public final class RideLoopSound extends AbstractTickableSoundInstance {

    /** Which car-sound layer this loop drives. */
    public enum Kind { RUMBLE, WIND, BRAKE_DRIVE, BRAKE_SCRAPE, WATER }

    private final CoasterCarEntity cart;
    private final Kind kind;
    private final boolean rider;
    /** Layer-specific scalar (the speed above which the brake scrape becomes audible). */
    private final float param;

    public RideLoopSound(SoundEvent event, CoasterCarEntity cart, Kind kind, boolean rider, float param) {
        super(event, SoundSource.NEUTRAL, RandomSource.create());
        this.cart = cart;
        this.kind = kind;
        this.rider = rider;
        this.param = param;
        // Loops start silent and centred on pitch 1; tick() sets the real values each tick.
        this.looping = true;
        this.delay = 0;
        this.volume = 0f;
        this.pitch = 1f;
        // Riders hear the loop without distance falloff; spectators get distance-attenuated.
        this.attenuation = rider ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
        // Take the car position now so the sound starts where the car is, before the first tick.
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();
    }

    /** The cart this loop is bound to. */
    public CoasterCarEntity cart() { return cart; }

    public boolean rider() { return rider; }

    @Override
    public boolean canStartSilent() {
        // Loops start at volume 0 and fade in once the car moves.
        return true;
    }

    /** Stops the loop immediately. */
    public void stopNow() {
        this.stop();
    }

    @Override
    public void tick() {
        // Once stopped, the loop stays stopped. Re-enabling audio needs a new instance.
        if (cart.isRemoved() || !Config.audioEnabled) {
            this.stop();
            return;
        }
        this.x = cart.getX();
        this.y = cart.getY();
        this.z = cart.getZ();

        // Direction of travel does not matter, only magnitude.
        final float speed = Math.abs(cart.effectiveLeadVelocity());
        switch (kind) {
            case RUMBLE -> {
                // Full rumble at speed 16. Example: speed 8 gives s = 0.5, volume 0.35 times
                // rideSfxVolume. Pitch goes from 0.8 to 1.2 by speed 20.
                float s = Mth.clamp(speed / 16f, 0f, 1f);
                this.volume = (float) (s * 0.7f * Config.rideSfxVolume);
                this.pitch = 0.8f + 0.4f * Mth.clamp(speed / 20f, 0f, 1f);
            }
            case WIND -> {
                // Wind is silent up to speed 6 and full at 28. Example: speed 17 gives s = 0.5.
                float s = Mth.clamp((speed - 6f) / 22f, 0f, 1f);
                this.volume = (float) (s * Config.windVolume);
                this.pitch = 0.9f + 0.3f * Mth.clamp(speed / 30f, 0f, 1f);
            }
            case BRAKE_DRIVE -> {
                // Constant volume and pitch, independent of speed.
                this.volume = (float) (0.2f * Config.rideSfxVolume);
                this.pitch = 1f;
            }
            case BRAKE_SCRAPE -> {
                // Silent at or below param, full at param + 12. The square root lifts low
                // overspeed: 3 over gives s = 0.25 and a 0.5 volume factor.
                float over = Math.max(0f, speed - this.param);
                float s = Mth.clamp(over / 12f, 0f, 1f);
                this.volume = (float) (Math.sqrt(s) * Config.rideSfxVolume);
                this.pitch = 0.9f + 0.3f * Mth.clamp(speed / 25f, 0f, 1f);
            }
            case WATER -> {
                // Water reaches full volume at speed 6.
                float s = Mth.clamp(speed / 6f, 0f, 1f);
                this.volume = (float) (s * 0.9f * Config.rideSfxVolume);
                this.pitch = 0.9f + 0.2f * Mth.clamp(speed / 16f, 0f, 1f);
            }
        }
    }
}
