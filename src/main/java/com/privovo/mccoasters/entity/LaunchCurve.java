package com.privovo.mccoasters.entity;

/**
 * Launch acceleration profiles: a factor on the launch acceleration that
 * depends on how close the current speed is to the target speed.
 */
public final class LaunchCurve {

    private LaunchCurve() {}

    /**
     * Shape of the launch acceleration. {@link #serializedName()} is the
     * stored name; {@link #next()} cycles in declaration order.
     */
    public enum Profile {
        /**
         * Ids are the stored names, and byOrdinal and next() depend on declaration order. Renaming
         * or reordering changes what saved values mean.
         */
        CONSTANT("constant"),
        SOFT_START("soft_start"),
        TAPERED("tapered"),
        S_CURVE("s_curve");

        private final String id;

        Profile(String id) {
            this.id = id;
        }

        public String serializedName() {
            return id;
        }

        public String translationKey() {
            return "mccoasters.launch_profile." + id;
        }

        public Profile next() {
            Profile[] all = values();
            // Wraps from S_CURVE back to CONSTANT.
            return all[(ordinal() + 1) % all.length];
        }

        public static Profile byName(String name) {
            if (name != null) for (Profile p : values()) if (p.id.equals(name)) return p;
            // Null or unknown names fall back to CONSTANT.
            return CONSTANT;
        }

        public static Profile byOrdinal(int i) {
            Profile[] all = values();
            return (i < 0 || i >= all.length) ? CONSTANT : all[i];
        }
    }

    /**
     * Speed fraction of the target at which the soft-start shapes reach
     * full strength (smoothstep over [0, RAMP_FRAC]).
     */
    public static final float RAMP_FRAC = 0.2F;
    /**
     * Lower bound on the shape factor.
     */
    public static final float TAPER_FLOOR = 0.15F;
    /**
     * The profile shape factor for speed {@code vSeg} and target speed
     * {@code target}, in [{@link #TAPER_FLOOR}, 1]. Returns 1 for
     * {@link Profile#CONSTANT}, a null profile, a near-zero target or
     * non-finite input. The speed fraction is clamped to [0, 1].
     */
    public static float accelFactor(Profile profile, float vSeg, float target) {
        if (profile == null || profile == Profile.CONSTANT) return 1f;
        float t = Math.abs(target);
        // A near-zero target gives full strength instead of dividing by it.
        if (t <= 1e-4f || !Float.isFinite(vSeg)) return 1f;
        float frac = Math.abs(vSeg) / t;
        if (!Float.isFinite(frac)) return 1f;
        // Overspeed clamps to 1, so it acts like reaching the target.
        frac = Math.max(0f, Math.min(1f, frac));
        float f = 1f;
        if (profile == Profile.SOFT_START || profile == Profile.S_CURVE)
            f *= smoothstep(frac / RAMP_FRAC);
        if (profile == Profile.TAPERED || profile == Profile.S_CURVE)
            f *= 1f - frac * frac;
        // The floor keeps soft starts from stalling at rest, where smoothstep is 0, and keeps
        // tapers pushing at the target. Both cases yield 0.15.
        return Math.max(TAPER_FLOOR, Math.min(1f, f));
    }

    private static float smoothstep(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        // Classic 3x² − 2x³ curve, with zero slope at both ends.
        return x * x * (3f - 2f * x);
    }
}
