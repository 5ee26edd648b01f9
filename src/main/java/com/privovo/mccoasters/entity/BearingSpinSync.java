package com.privovo.mccoasters.entity;

/**
 * Wire codec for per-wheel-bearing spin angles. Each angle is quantised to 16
 * bits and four of them are packed into one {@code long}; {@link #LONGS} longs
 * go on the wire.
 * Angle range is [0, 360).
 */
public final class BearingSpinSync {

    private BearingSpinSync() {}

    private static final int MASK = 0xFFFF;
    private static final float TO_UNITS = 65536f / 360f;
    private static final float TO_DEGREES = 360f / 65536f;

    /** 16-bit entries packed per synced long (4 wheels × 16 bits). */
    public static final int PER_LONG = 4;

    /** Longs on the wire. */
    public static final int LONGS = 2;

    /** Degrees → 16-bit wire units (wrapped into [0, 360)). Non-finite → 0. */
    public static int encodeAngle(float deg) {
        if (!Float.isFinite(deg)) return 0;
        // Java % keeps the dividend's sign, so -90 % 360 is -90; adding 360 and taking % again
        // yields 270.
        double wrapped = (deg % 360.0 + 360.0) % 360.0;
        // Angles just under 360 round up to 65536, which the mask wraps to 0; 359.999 becomes 0,
        // not 65535.
        return ((int) Math.round(wrapped * TO_UNITS)) & MASK;
    }

    /** 16-bit wire units → degrees. */
    public static float decodeAngle(int units) {
        return (units & MASK) * TO_DEGREES;
    }

    /** Packs up to 4 angles starting at {@code from} into one long. Slots past
     *  the end of the array, or a null array, encode 0. */
    public static long pack(float[] angles, int from) {
        long out = 0L;
        for (int k = 0; k < PER_LONG; k++) {
            int i = from + k;
            int units = (angles != null && i < angles.length) ? encodeAngle(angles[i]) : 0;
            // The long cast must come before the shift, because an int shifted by 48 only shifts
            // by 16 (int shifts use the low five bits).
            out |= ((long) units) << (16 * k);
        }
        return out;
    }

    /** Decodes slot {@code k} (least-significant first) of a packed long to degrees. */
    public static float unpack(long packed, int k) {
        return decodeAngle((int) ((packed >>> (16 * k)) & MASK));
    }

    /**
     * Signed shortest angular step from {@code fromDeg} to {@code toDeg}, in
     * (-180, 180]. Returns 0 if either angle is non-finite.
     */
    public static float shortestDelta(float fromDeg, float toDeg) {
        if (!Float.isFinite(fromDeg) || !Float.isFinite(toDeg)) return 0f;
        // Here d lies in (-360, 360), so one correction is enough: 350 to 10 gives -340, then +20.
        float d = (toDeg - fromDeg) % 360f;
        if (d > 180f) d -= 360f;
        else if (d <= -180f) d += 360f;
        return d;
    }
}
