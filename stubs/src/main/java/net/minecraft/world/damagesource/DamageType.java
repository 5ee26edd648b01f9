// Stand-in for the host class net.minecraft.world.damagesource.DamageType.
package net.minecraft.world.damagesource;

/** A data-driven kind of damage (read from data/<namespace>/damage_type/<path>.json). */
public record DamageType(String msgId, float exhaustion) {
}
