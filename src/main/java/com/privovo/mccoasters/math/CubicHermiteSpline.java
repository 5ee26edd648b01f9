package com.privovo.mccoasters.math;

import org.joml.Vector3f;

/**
 * Position, tangent, second derivative, and curvature for a single Hermite segment between two endpoints with
 * their respective tangent vectors. A coaster of N nodes is N-1 segments; each is an independent call to these
 * functions.
 *
 * <p>Curvature formula: {@code κ(t) = |P'(t) × P''(t)| / |P'(t)|³}. The cross-product is between the spline
 * velocity (first derivative) and the spline acceleration (second derivative).
 */
public final class CubicHermiteSpline {

    private CubicHermiteSpline() {}

    /**
     * {@code P(t)} for {@code t ∈ [0, 1]}. {@code t = 0} returns {@code p0}; {@code t = 1} returns
     * {@code p1}.
     */
    public static Vector3f position(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        // Hermite basis:
        float h00 =  2.0f * t3 - 3.0f * t2 + 1.0f;
        float h10 =         t3 - 2.0f * t2 + t;
        float h01 = -2.0f * t3 + 3.0f * t2;
        float h11 =         t3 -      t2;
        // Each term copies its input first, because JOML's mul and add change the receiver in
        // place and would otherwise alter the caller's vectors.
        return new Vector3f(p0).mul(h00)
                .add(new Vector3f(m0).mul(h10))
                .add(new Vector3f(p1).mul(h01))
                .add(new Vector3f(m1).mul(h11));
    }

    /**
     * First derivative of position with respect to {@code t}. Not normalized; magnitude encodes how
     * quickly position changes in world-blocks per unit {@code t}, so it scales linearly with segment
     * length.
     */
    public static Vector3f tangent(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float t) {
        float t2 = t * t;
        // Derivatives of the Hermite basis functions:
        float dh00 =  6.0f * t2 - 6.0f * t;
        float dh10 =  3.0f * t2 - 4.0f * t + 1.0f;
        float dh01 = -6.0f * t2 + 6.0f * t;
        float dh11 =  3.0f * t2 - 2.0f * t;
        return new Vector3f(p0).mul(dh00)
                .add(new Vector3f(m0).mul(dh10))
                .add(new Vector3f(p1).mul(dh01))
                .add(new Vector3f(m1).mul(dh11));
    }

    /** Second derivative of position with respect to {@code t}. */
    public static Vector3f secondDerivative(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float t) {
        float ddh00 =  12.0f * t - 6.0f;
        float ddh10 =   6.0f * t - 4.0f;
        float ddh01 = -12.0f * t + 6.0f;
        float ddh11 =   6.0f * t - 2.0f;
        return new Vector3f(p0).mul(ddh00)
                .add(new Vector3f(m0).mul(ddh10))
                .add(new Vector3f(p1).mul(ddh01))
                .add(new Vector3f(m1).mul(ddh11));
    }

    /**
     * Scalar curvature κ(t) in 1/units. Higher = tighter turn. Returns 0 where the tangent vanishes
     * at {@code t}.
     */
    public static float curvature(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float t) {
        Vector3f deriv1 = tangent(p0, m0, p1, m1, t);
        float speed = deriv1.length();
        // Guards the division by speed cubed, which would blow up or give NaN at a cusp.
        if (speed < 1.0e-6f) return 0.0f;

        Vector3f deriv2 = secondDerivative(p0, m0, p1, m1, t);
        Vector3f cross = new Vector3f(deriv1).cross(deriv2);
        return cross.length() / (speed * speed * speed);
    }

    /**
     * Curvature vector: the component of the second derivative perpendicular to the velocity,
     * divided by {@code |P'|²}. Its magnitude is κ and it points toward the local turn center.
     * Zero when the tangent vanishes or the path is locally straight.
     */
    public static Vector3f curvatureVector(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float t) {
        Vector3f d1 = tangent(p0, m0, p1, m1, t);
        float speed2 = d1.lengthSquared();
        // 1e-12 on the squared speed matches the 1e-6 speed floor used in curvature.
        if (speed2 < 1.0e-12f) return new Vector3f();
        Vector3f d2 = secondDerivative(p0, m0, p1, m1, t);
        // d2 − d1·(d2·d1)/|d1|²: the acceleration component perpendicular to velocity.
        Vector3f perp = new Vector3f(d2).fma(-(d2.dot(d1) / speed2), d1);
        return perp.div(speed2);
    }

    // ---- Tangent-magnitude authoring ----
    //
    // Tangent magnitudes of (4 − 2√2) ≈ 1.172 times the chord length make the segment
    // approximate a quarter-circle arc.

    /** {@code 4 − 2√2} — the tangent-magnitude constant giving a circular-arc bridge. */
    private static final float CIRCLE_APPROX_FACTOR = 4.0f - 2.0f * (float) Math.sqrt(2.0);

    /** Samples used by {@link #foldsBack} to detect a spline that backtracks against the chord. */
    private static final int FOLD_SAMPLES = 24;

    /** A tangent more than ~96° off the chord direction (cosine below this) counts as folding back. */
    private static final float FOLD_COS_THRESHOLD = -0.1f;

    /**
     * Default tangent magnitude for a chord of the given length — the circular-arc approximation
     * described above.
     */
    public static float defaultTangentMagnitude(Vector3f p0, Vector3f p1) {
        // A chord of 10 blocks gives a tangent magnitude of about 11.72.
        return CIRCLE_APPROX_FACTOR * p0.distance(p1);
    }

    /**
     * True when the segment is degenerate (coincident endpoints or a vanishing tangent) or when its
     * tangent, sampled along {@code t}, points back against the chord direction.
     */
    public static boolean foldsBack(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1) {
        Vector3f chord = new Vector3f(p1).sub(p0);
        // Coincident endpoints have no chord direction to compare against, so they count as
        // folding.
        if (chord.lengthSquared() < 1.0e-10f) return true;  // degenerate chord
        chord.normalize();
        // The loop is inclusive, so 25 values of t are sampled, both ends included.
        for (int i = 0; i <= FOLD_SAMPLES; i++) {
            float t = i / (float) FOLD_SAMPLES;
            Vector3f tan = tangent(p0, m0, p1, m1, t);
            float len = tan.length();
            if (len < 1.0e-6f) return true;   // degenerate tangent
            // Dividing by len gives the cosine between tangent and chord; cos 96° ≈ -0.104, just
            // below the -0.1 threshold.
            if (tan.dot(chord) / len < FOLD_COS_THRESHOLD) return true;
        }
        return false;
    }
}
