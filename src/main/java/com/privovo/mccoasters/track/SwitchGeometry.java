package com.privovo.mccoasters.track;

/**
 * Switchyard geometry derived from a switch's {@code gauge} and anchor {@code baseLength}.
 * Everything here is peak-framed (+X up-lat).
 */
public final class SwitchGeometry {
    private SwitchGeometry() {
    }

    /** Smallest (most negative) allowed lateral. */
    public static final int MIN_LAT = -4;
    /** Largest (most positive) allowed lateral. */
    public static final int MAX_LAT = 4;

    /** Default lateral for exit A. */
    public static final int DEFAULT_LAT_A = 0;
    /** Default lateral for exit B. */
    public static final int DEFAULT_LAT_B = 1;

    /** Clearance gap (blocks) baked into the slide span. */
    private static final float PARK_GAP = 0.4f;

    /** Clamps {@code lat} into the mountable range. */
    public static int clampLat(int lat) {
        return Math.max(MIN_LAT, Math.min(MAX_LAT, lat));
    }

    /** Leg length: the base, scaled by the gauge's width but never shorter than the base. */
    public static int legLen(TrackGauge gauge, int baseLength) {
        // Rounding is half-up, but the max means a scale below 1 never shortens the leg. For
        // example, base 3 at scale 1.5 gives round(4.5)=5, while base 3 at scale 0.5 gives
        // round(1.5)=2, which is raised back to 3.
        return Math.max(baseLength, Math.round(baseLength * gauge.widthScale()));
    }

    /** Scales a lateral by the gauge's width, never shrinking its magnitude. */
    public static int lateral(TrackGauge gauge, int lat) {
        int a = Math.abs(lat);
        if (a == 0) return 0;
        // The sign is preserved while the magnitude scales: lat -2 at scale 1.5 gives -3.
        return Integer.signum(lat) * Math.max(a, Math.round(a * gauge.widthScale()));
    }

    /** Sign of the slide axis, +1 or -1 (never 0). */
    public static int slideSign(TrackGauge gauge, int latA, int latB) {
        int s = Integer.signum(lateral(gauge, latB) - lateral(gauge, latA));
        // Equal scaled laterals give 0, which is forced to +1 so plate coordinates never collapse
        // to zero.
        return s == 0 ? 1 : s;
    }

    /**
     * Cells the carriage must be able to slide: the scaled lateral span between the two feet plus the
     * gauge's track width plus the park gap, rounded up.
     */
    public static int slideCells(TrackGauge gauge, int latA, int latB) {
        int delta = Math.abs(lateral(gauge, latB) - lateral(gauge, latA));
        // For example, a delta of 1, a track width of 1 and the 0.4 gap give 2.4, which rounds up
        // to 3 cells.
        return (int) Math.ceil(delta + gauge.trackWidth() + PARK_GAP);
    }

    /** Plate-space coordinate of a lateral (scaled lateral times the slide sign). */
    public static int plateU(TrackGauge gauge, int lat, int latA, int latB) {
        // Multiplying by the slide sign guarantees plateU(latB) >= plateU(latA), since their
        // difference is |lateral(B) - lateral(A)|.
        return lateral(gauge, lat) * slideSign(gauge, latA, latB);
    }

    /** Low plate-space end of the carriage. */
    public static int carriageLow(TrackGauge gauge, int latA, int latB) {
        int uA = plateU(gauge, latA, latA, latB);
        int uB = plateU(gauge, latB, latA, latB);
        // The range covers leg A (anchor 0 to foot A) and leg B (anchor 0 to foot B) pulled back by
        // the slide span, as the carriage holds them at rest. With A=0, B=1, scale 1 and 3 slide
        // cells, this gives min(0, min(0, 1) - 3) = -3, and carriageHigh gives
        // max(0, max(0, 1) - 3) = 0.
        return Math.min(Math.min(0, uA), Math.min(0, uB) - slideCells(gauge, latA, latB));
    }

    /** High plate-space end of the carriage; counterpart of {@link #carriageLow}. */
    public static int carriageHigh(TrackGauge gauge, int latA, int latB) {
        int uA = plateU(gauge, latA, latA, latB);
        int uB = plateU(gauge, latB, latA, latB);
        return Math.max(Math.max(0, uA), Math.max(0, uB) - slideCells(gauge, latA, latB));
    }

    /** Plate lateral extent: from carriage-low up to carriage-high plus the slide span. */
    public static int plateLatMin(TrackGauge gauge, int latA, int latB) {
        return carriageLow(gauge, latA, latB);
    }

    public static int plateLatMax(TrackGauge gauge, int latA, int latB) {
        return carriageHigh(gauge, latA, latB) + slideCells(gauge, latA, latB);
    }

    /** Plate-space lateral extent → world lateral extent (depends on {@linkplain #slideSign the sign}). */
    public static int worldLatMin(TrackGauge gauge, int latA, int latB) {
        int sign = slideSign(gauge, latA, latB);
        // A negative sign mirrors plate space into world space (world = -plate), so the min and
        // max ends swap.
        return sign > 0 ? plateLatMin(gauge, latA, latB) : -plateLatMax(gauge, latA, latB);
    }

    public static int worldLatMax(TrackGauge gauge, int latA, int latB) {
        int sign = slideSign(gauge, latA, latB);
        return sign > 0 ? plateLatMax(gauge, latA, latB) : -plateLatMin(gauge, latA, latB);
    }

    /**
     * In-plane angle (degrees) of the anchor→foot leg, from the leg length and the scaled lateral's
     * magnitude; 0 for a non-positive leg length.
     */
    public static float legAngleDeg(TrackGauge gauge, int baseLength, int lat) {
        int len = legLen(gauge, baseLength);
        // This guard keeps the angle at 0 for a zero or negative leg length.
        if (len <= 0) return 0f;
        // Base 3 with a scaled lateral of 1 gives atan2(1, 3), about 18.4 degrees.
        return (float) Math.toDegrees(Math.atan2(Math.abs(lateral(gauge, lat)), len));
    }
}
