package com.privovo.mccoasters.math;

import org.joml.Vector3f;

/**
 * Render offset for a boat on rapids: lateral sway on x and z and a bob on y, each a blend of two
 * sines, with amplitudes that grow with speed up to fixed caps. Zero while stationary.
 */
public final class RapidsWobble {

    /** Lateral (x and z) amplitude in blocks per unit of speed. */
    public static final float LATERAL_PER_SPEED = 0.16f;
    /** Lateral amplitude cap (blocks). */
    public static final float LATERAL_MAX = 0.53f;
    /** Vertical amplitude in blocks per unit of speed. */
    public static final float VERTICAL_PER_SPEED = 0.10f;
    /** Vertical amplitude cap (blocks). */
    public static final float VERTICAL_MAX = 0.45f;

    private RapidsWobble() {}

    /**
     * The boat's render offset at {@code timeSeconds}: lateral sway on x and z and a non-negative
     * bob on y, with amplitudes scaled by {@code |speed|} and capped.
     */
    public static Vector3f offset(double timeSeconds, float speed) {
        // The absolute value gives reverse travel the same amplitude as forward travel.
        float s = Math.abs(speed);
        // The lateral cap is reached at speed of about 3.3, and the vertical cap at speed 4.5.
        float aXZ = Math.min(LATERAL_MAX, LATERAL_PER_SPEED * s);
        float aY = Math.min(VERTICAL_MAX, VERTICAL_PER_SPEED * s);
        double t = timeSeconds;
        // x and z use their own frequencies and phases so they do not move in lockstep.
        float x = aXZ * wave(t, 1.3f, 0f, 2.7f, 1.1f);
        // Vertical: the wave remapped to [0, 1], so the bob never dips below its rest height.
        float y = aY * (0.5f + 0.5f * wave(t, 1.7f, 0.5f, 3.1f, 0f));
        // z uses different frequencies and phases from x, so the sway traces no fixed line.
        float z = aXZ * wave(t, 1.1f, 2.0f, 2.3f, 0.7f);
        return new Vector3f(x, y, z);
    }

    /** Two-sine blend normalized to stay within [-1, 1]. */
    private static float wave(double t, float f1, float p1, float f2, float p2) {
        // The two sines can add up to at most 1 + 0.5, so dividing by 1.5 keeps the result within
        // [-1, 1].
        return (float) ((Math.sin(t * f1 + p1) + 0.5 * Math.sin(t * f2 + p2)) / 1.5);
    }
}
