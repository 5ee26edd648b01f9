package com.privovo.mccoasters.math;

/**
 * Easing of a reconciliation offset: the remainder is retained at a per-tick rate derived from the
 * smoothing factor and drops to zero once it falls below a floor.
 */
public final class Reconciliation {

    /** Below this magnitude the remainder snaps to zero. */
    public static final double MIN_RESIDUAL = 0.0001;

    /** Offsets larger than this are not eased. */
    public static final double MAX_RESIDUAL = 1.5;

    /** Upper bound of the per-tick retention. */
    public static final double MAX_RETENTION = 0.72;

    private Reconciliation() {}

    /** Retention per tick for the given smoothing; zero for non-finite or non-positive smoothing. */
    public static double retentionPerTick(double smoothing) {
        // The isFinite check comes first because NaN fails the <= test and would otherwise slip
        // through.
        if (!Double.isFinite(smoothing) || smoothing <= 0.0) return 0.0;
        // Smoothing 0.5 gives 0.36 per tick; any smoothing of 1 or more gives the full 0.72.
        return MAX_RETENTION * Math.min(1.0, smoothing);
    }

    /** Whether an offset of this magnitude should be eased (finite, retention positive, within the floor and cap). */
    public static boolean shouldEase(double magnitude, double smoothing) {
        return Double.isFinite(magnitude) && retentionPerTick(smoothing) > 0.0
                && magnitude > MIN_RESIDUAL && magnitude <= MAX_RESIDUAL;
    }

    /** The component scaled by the retention rate. Returns zero below the floor, for non-finite components, or without retention. */
    public static double decay(double component, double magnitude, double smoothing) {
        double keep = retentionPerTick(smoothing);
        if (keep <= 0.0 || !Double.isFinite(component)) return 0.0;
        // The floor tests the whole-offset magnitude, not this component, so all components given
        // the same magnitude drop to zero on the same tick.
        return magnitude > MIN_RESIDUAL ? component * keep : 0.0;
    }
}
