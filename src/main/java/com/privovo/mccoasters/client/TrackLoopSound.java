package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping track sound at a movable position. Each tick its volume is the base volume
 * scaled by the ride SFX volume setting; pitch stays at 1. It stops as soon as audio is
 * disabled in the config.
 */
public final class TrackLoopSound extends AbstractTickableSoundInstance {

	private float baseVolume = 0.7f;

	public TrackLoopSound(SoundEvent event, Vec3 pos) {
		super(event, SoundSource.NEUTRAL, RandomSource.create());
		this.looping = true;
		this.delay = 0;
		// Volume starts at 0 and gets its real value on the first tick. canStartSilent returning
		// true lets the sound start at that volume.
		this.volume = 0f;
		this.pitch = 1f;
		this.attenuation = SoundInstance.Attenuation.LINEAR;
		this.x = pos.x;
		this.y = pos.y;
		this.z = pos.z;
	}

	public void setPos(Vec3 p) {
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
	}

	/** Volume before the ride SFX volume setting is applied. */
	public void setBaseVolume(float v) {
		this.baseVolume = v;
	}

	public void stopNow() {
		this.stop();
	}

	@Override
	public boolean canStartSilent() {
		return true;
	}

	@Override
	public void tick() {
		// The audio switch is checked every tick before the volume is set, so turning audio off
		// stops every loop within one tick.
		if (!Config.audioEnabled) {
			this.stop();
			return;
		}
		// Only the volume changes; pitch stays at 1.
		this.volume = (float) (baseVolume * Config.rideSfxVolume);
	}
}
