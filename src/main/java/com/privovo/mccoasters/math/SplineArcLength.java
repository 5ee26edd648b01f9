package com.privovo.mccoasters.math;

import org.joml.Vector3f;

/**
 * Linear-interpolated arc-length-to-{@code t} table for one Hermite segment, so a parameter
 * {@code t} can be found for a given distance along the segment without inverting the arc-length
 * integral.
 *
 * <p>At build time we walk the segment, estimating the arc length between consecutive samples of
 * {@code t ∈ [0, 1]}. Each sample records both {@code t_i} and the cumulative length
 * {@code s_i = Σ Δs_j}. {@link #tAtLength(LookupTable, float)} binary-searches the cumulative-length
 * array to bracket the target {@code s} and linearly interpolates between the bracketing {@code t}
 * samples.
 *
 * <p>Sample count is the precision knob.
 */
public final class SplineArcLength {

    public static final int DEFAULT_SAMPLES = 32;

    /**
     * @param tValues   N+1 curve-parameter samples `[0, .., 1]`
     * @param cumLength  N+1 cumulative arc-length samples, same indexing as {@code tValues}
     */
    public record LookupTable(float[] tValues, float[] cumLength) {
        public float totalLength() {
            // Never empty, since build always stores at least two entries.
            return cumLength[cumLength.length - 1];
        }
    }

    private SplineArcLength() {}

    /**
     * Build a {@link LookupTable} for the given Hermite segment. {@code samples} must be {@code ≥ 1};
     * the returned table has {@code samples + 1} entries.
     */
    public static LookupTable build(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, int samples) {
        // At least one interval is needed for the table to bracket any length.
        if (samples < 1) throw new IllegalArgumentException("samples must be ≥ 1, got " + samples);
        int n = samples + 1;
        float[] tValues = new float[n];
        float[] cumLength = new float[n];
        Vector3f prev = CubicHermiteSpline.position(p0, m0, p1, m1, 0f);
        tValues[0] = 0f;
        cumLength[0] = 0f;
        for (int i = 1; i < n; i++) {
            // The last sample is exactly t = 1, because i equals samples there.
            float t = (float) i / samples;
            Vector3f cur = CubicHermiteSpline.position(p0, m0, p1, m1, t);
            // Linear chord approximation of the arc between consecutive samples.
            float chord = cur.distance(prev);
            tValues[i] = t;
            cumLength[i] = cumLength[i - 1] + chord;
            prev = cur;
        }
        return new LookupTable(tValues, cumLength);
    }

    /** Build with the default sample count. */
    public static LookupTable build(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1) {
        return build(p0, m0, p1, m1, DEFAULT_SAMPLES);
    }

    /**
     * Inverse: find {@code t} such that {@code arcLength(t) = s}. Clamps {@code s} to
     * {@code [0, totalLength]} so callers can pass FP-noisy values near the segment ends safely.
     */
    public static float tAtLength(LookupTable table, float s) {
        float[] cum = table.cumLength();
        float[] tv = table.tValues();
        if (s <= 0f) return tv[0];
        float total = cum[cum.length - 1];
        if (s >= total) return tv[tv.length - 1];
        // Binary search for the bucket with `cum[lo] ≤ s < cum[hi]`, `hi = lo + 1`.
        int lo = 0;
        int hi = cum.length - 1;
        // Loop invariant: cum[lo] ≤ s < cum[hi], which holds at the start because of the two early
        // returns above.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (cum[mid] <= s) lo = mid; else hi = mid;
        }
        float bucketLen = cum[hi] - cum[lo];
        // Repeated positions give a zero-length bucket, and returning its start avoids dividing by
        // zero.
        if (bucketLen <= 0f) return tv[lo];
        float frac = (s - cum[lo]) / bucketLen;
        // With cum [0, 2, 5], t [0, 0.5, 1] and s = 3.5, the bracket is 1–2 with frac 0.5, so t is
        // 0.75.
        return tv[lo] + frac * (tv[hi] - tv[lo]);
    }

}
