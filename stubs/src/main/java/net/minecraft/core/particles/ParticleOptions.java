// Stand-in for the host class net.minecraft.core.particles.ParticleOptions.
package net.minecraft.core.particles;

/** A particle kind with its options. */
public interface ParticleOptions {}
