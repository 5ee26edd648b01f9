package com.privovo.mccoasters.entity;

/**
 * Impact-dependent damage for a car striking an obstruction.
 */
public final class CrashDamage {

    private CrashDamage() {}

    /** Minimum speed (m/s) for a strike to cause damage at all. */
    public static final float MIN_SPEED = 1.0F;

    /** Damage floor (1 heart). */
    public static final float MIN_DAMAGE = 1.0F;

    /** Damage ceiling (20 hearts). */
    public static final float MAX_DAMAGE = 40.0F;

    /**
     * Damage for a strike: momentum (train size × mass per car × speed)
     * × {@code coefficient}, clamped to [{@link #MIN_DAMAGE}, {@link #MAX_DAMAGE}].
     *
     * @param coefficient damage per unit of momentum
     */
    public static float damage(double coefficient, int trainSize, float massPerCar, float speedMps) {
        // Abs makes the direction of travel irrelevant.
        float momentum = trainSize * massPerCar * Math.abs(speedMps);
        double raw = coefficient * momentum;
        // This never gates on speed: a zero speed still yields MIN_DAMAGE. For example, 0.5 × (3
        // cars × 2 mass × 4 m/s) = 12.
        return (float) Math.max(MIN_DAMAGE, Math.min(MAX_DAMAGE, raw));
    }

    /** Whether this strike is fast enough to cause damage. */
    public static boolean fastEnough(float speedMps) {
        // Inclusive, so exactly 1 m/s does damage.
        return Math.abs(speedMps) >= MIN_SPEED;
    }
}
