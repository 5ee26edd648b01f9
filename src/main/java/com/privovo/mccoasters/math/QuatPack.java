package com.privovo.mccoasters.math;

import org.joml.Quaternionf;

/**
 * Quaternion → 64-bit packing. Each component of the normalized quaternion is stored as signed
 * 16-bit fixed point scaled by 2¹⁵−1.
 *
 * <p>Layout: {@code bits[0..15] = x, [16..31] = y, [32..47] = z, [48..63] = w}.
 */
public final class QuatPack {

    private QuatPack() {}

    public static long pack(Quaternionf q) {
        // Normalizing first keeps each component in [-1, 1], so the clamp in q16 only absorbs
        // rounding.
        Quaternionf n = new Quaternionf(q).normalize();
        // Per-component fixed point in [-1, 1] → [-32767, 32767].
        return (q16(n.x))
                | (q16(n.y) << 16)
                | (q16(n.z) << 32)
                | (q16(n.w) << 48);
    }

    private static long q16(float c) {
        // For example 0.5 maps to round(16383.5) = 16384.
        int v = Math.round(Math.max(-1f, Math.min(1f, c)) * 32767f);
        // Masking to 16 bits stops a negative value from sign-extending over the higher fields
        // when shifted.
        return v & 0xFFFFL;
    }

    /**
     * The (short) casts restore each field's sign before scaling back to [-1, 1].
     */
    public static Quaternionf unpack(long packed) {
        // Constructor order is x, y, z, w to match the pack layout.
        Quaternionf q = new Quaternionf(
                (short) (packed & 0xFFFFL) / 32767f,
                (short) ((packed >>> 16) & 0xFFFFL) / 32767f,
                (short) ((packed >>> 32) & 0xFFFFL) / 32767f,
                (short) ((packed >>> 48) & 0xFFFFL) / 32767f);
        // A near-zero quaternion cannot be normalized; fall back to identity.
        if (q.lengthSquared() < 1e-6f) return new Quaternionf();
        // Renormalize: quantization leaves the result slightly off unit length.
        return q.normalize();
    }
}
