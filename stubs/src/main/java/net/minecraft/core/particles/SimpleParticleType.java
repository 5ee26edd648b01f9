// Stand-in for the host class net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

/** A particle kind without options. */
public class SimpleParticleType implements ParticleOptions {}
