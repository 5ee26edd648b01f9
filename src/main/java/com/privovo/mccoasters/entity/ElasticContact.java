package com.privovo.mccoasters.entity;

/**
 * Contact solve with configurable restitution along one scalar line mode:
 * a single normal impulse that only pushes (closing contacts only, never
 * pulls).
 */
public final class ElasticContact {

    private ElasticContact() {}

    /** Jacobian magnitude below which the line mode is treated as inert. */
    public static final double MIN_JACOBIAN = 0.001;

    /**
     * Post-solve speeds of the two bodies and the impulse magnitude applied.
     */
    public record Result(float v1, float v2, float impulse) {
        /** True when no impulse was applied. */
        public boolean isNoOp() { return impulse == 0f; }
    }

    /**
     * Solve one contact line mode between two bodies.
     *
     * @param j1          body 1 Jacobian along the normal
     * @param m1          body 1 mass; must be positive and finite
     * @param v1          body 1 scalar speed
     * @param j2          body 2 Jacobian along the normal
     * @param m2          body 2 mass; {@code +∞} = immovable partner
     * @param v2          body 2 scalar speed
     * @param restitution contact coefficient, clamped to [0,1] (0 when non-finite)
     * @return updated speeds and impulse magnitude; non-finite inputs or a degenerate
     *         mass return the inputs unchanged with zero impulse
     */
    public static Result solve(double j1, float m1, float v1,
                               double j2, float m2, float v2,
                               float restitution) {
        // Non-positive or non-finite mass, or a non-finite velocity: no exchange.
        if (!(m1 > 0f) || !Float.isFinite(m1)
                || (!Float.isInfinite(m2) && (!(m2 > 0f) || !Float.isFinite(m2)))
                || !Float.isFinite(v1) || !Float.isFinite(v2)) {
            // An infinite m2 skips the mass checks and is treated as immovable.
            return new Result(v1, v2, 0f);
        }
        // Both Jacobians vanish: the mode is inert.
        if (Math.abs(j1) < MIN_JACOBIAN && Math.abs(j2) < MIN_JACOBIAN) {
            return new Result(v1, v2, 0f);
        }
        // Closing contacts only; separating or at rest gives no impulse.
        double vRel = j1 * v1 + j2 * v2;
        // Positive vRel means closing. An exact zero is treated as at rest.
        if (vRel <= 0.0) return new Result(v1, v2, 0f);

        double invM1 = 1.0 / m1;
        // An infinite partner gets zero inverse mass, so it absorbs none of the impulse.
        double invM2 = Float.isInfinite(m2) ? 0.0 : 1.0 / m2;
        double denom = j1 * j1 * invM1 + j2 * j2 * invM2;
        if (denom <= 0.0 || !Double.isFinite(denom)) return new Result(v1, v2, 0f);

        float e = Float.isFinite(restitution) ? Math.max(0f, Math.min(1f, restitution)) : 0f;

        // With unit masses, j1 = 1, j2 = -1, v1 = 2 and v2 = 0: e = 0 gives j = -1 and both speeds
        // become 1. e = 1 gives j = -2 and the speeds swap to 0 and 2.
        double j = -(1.0 + e) * vRel / denom;
        float nv1 = (float) (v1 + j * j1 * invM1);
        // v2 is returned unchanged rather than computed, which avoids arithmetic with an infinite
        // mass.
        float nv2 = Float.isInfinite(m2) ? v2 : (float) (v2 + j * j2 * invM2);
        // A float overflow in the cast drops the whole exchange.
        if (!Float.isFinite(nv1) || !Float.isFinite(nv2)) return new Result(v1, v2, 0f);
        // j is never positive here, so the magnitude is reported.
        return new Result(nv1, nv2, (float) Math.abs(j));
    }

    /** One-sided solve: the partner has infinite mass, so only body 1 changes speed. */
    public static Result solveOneSided(double j1, float m1, float v1,
                                       double j2, float v2,
                                       float restitution) {
        // j2 still enters vRel, so the partner's speed affects whether the contact is closing.
        return solve(j1, m1, v1, j2, Float.POSITIVE_INFINITY, v2, restitution);
    }
}
