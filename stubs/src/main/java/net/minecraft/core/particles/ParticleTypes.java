// Stand-in for the host class net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

/** The game's particle kinds that the mod spawns. */
public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = new SimpleParticleType();

    private ParticleTypes() {}
}
