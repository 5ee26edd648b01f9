// Stand-in for the host class net.minecraft.sounds.SoundSource.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource { MASTER, RECORDS, BLOCKS, NEUTRAL }
