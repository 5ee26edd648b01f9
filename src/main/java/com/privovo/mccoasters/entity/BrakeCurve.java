package com.privovo.mccoasters.entity;

/**
 * Maps a brake friction strength (0..1) to a deceleration rate:
 *
 * <pre>rate = baseDecel · s / (1 − s)</pre>
 *
 * The default {@code 0.5} reproduces {@code baseDecel} exactly. Strengths at or
 * below 0 give no deceleration, strengths at or above 1 give
 * {@link #INSTANT_DECEL}. Pure — no Minecraft deps.
 *
 * <pre>
 *   s   rate (× baseDecel)
 *  0.0        0
 *  0.25     0.33
 *  0.5      1     ← default
 *  0.75     3
 *  0.9      9
 *  1.0   instant stop
 * </pre>
 */
public final class BrakeCurve {

    private BrakeCurve() {}

    /** Default strength — maps to {@code baseDecel} unchanged. */
    public static final float DEFAULT_STRENGTH = 0.5f;

    /** Deceleration used for "instant stop". */
    public static final float INSTANT_DECEL = 1_000_000f;

    /** Deceleration for a 0..1 friction strength. Non-finite input falls back
     *  to {@link #DEFAULT_STRENGTH}. */
    public static float decelForStrength(float strength, float baseDecel) {
        float s = Float.isFinite(strength) ? strength : DEFAULT_STRENGTH;
        // Strengths of 0 or less return 0 here, since a negative s would otherwise give a negative
        // rate.
        if (s <= 0f) return 0f;
        // Returns before 1 − s reaches zero. The rate is unbounded just below 1: 0.99 gives 99 ×
        // baseDecel.
        if (s >= 1f) return INSTANT_DECEL;
        return baseDecel * (s / (1f - s));
    }
}
