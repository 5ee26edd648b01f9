package com.privovo.mccoasters.math;

/**
 * Spin dynamics for a spinning car: a damped, clamped angular velocity driven by the torque of the
 * felt forces about an offset centre of mass, and an eased return toward the nearest detent angle.
 */
public final class SpinDynamics {

    /** Fraction of angular velocity lost per tick. */
    public static final float DAMPING = 0.035f;
    /** Clamp on the angular velocity (degrees per tick). */
    public static final float OMEGA_MAX = 10.0f;
    /** Gain applied to the torque before dividing by inertia. */
    public static final float TORQUE_GAIN = 2.2f;
    /** Minimum spin-arm length; shorter arms are scaled up to this. */
    public static final float ECCENTRICITY_MIN = 0.35f;
    /** Fraction of the return error kept each tick. */
    public static final float RETURN_EASE = 0.82f;
    /** Threshold (degrees) below which the return snaps onto its target. */
    public static final float RETURN_SNAP_DEG = 0.25f;
    /** Default detent modulus for the return. */
    public static final float HALF_TURN_SNAP = 180.0f;
    /** Full-turn detent modulus for the return. */
    public static final float UPRIGHT_SNAP = 360.0f;

    /** Spin angle in degrees and angular velocity after a step. */
    public record State(float thetaDeg, float omega) {}

    private SpinDynamics() {}

    /**
     * One tick while driving forces are present: the force torque about the rotated centre-of-mass
     * arm accelerates the spin, which is then damped and clamped.
     */
    public static State stepTorque(float thetaDeg, float omega,
                                   float fLat, float fLong, float comX, float comZ, float inertia) {
        // Spin arm from the centre of mass, floored to a minimum length.
        float rx = comX, rz = comZ;
        float rLen = (float) Math.sqrt(rx * rx + rz * rz);
        if (rLen < ECCENTRICITY_MIN) {
            // A zero arm has no direction, so it defaults to +x at the minimum length.
            if (rLen < 1.0e-6f) { rx = ECCENTRICITY_MIN; rz = 0f; }
            else { float s = ECCENTRICITY_MIN / rLen; rx *= s; rz *= s; }
        }
        double rad = Math.toRadians(thetaDeg);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        float armX = rx * c + rz * s;       // arm rotated by theta
        float armZ = -rx * s + rz * c;
        float fx = fLat;
        float fz = -fLong;
        // This is the planar cross product of arm and force; arm (0.35, 0) at theta 0 with fLong =
        // 1 gives torque -0.35.
        float torque = armX * fz - armZ * fx;
        // The inertia floor prevents division by zero or negative inertia.
        float alpha = TORQUE_GAIN * torque / Math.max(1.0e-4f, inertia);
        // Damping is applied after the torque is added; with no torque, omega 10 becomes 9.65.
        float w = (omega + alpha) * (1f - DAMPING);
        w = Math.max(-OMEGA_MAX, Math.min(OMEGA_MAX, w));
        // Theta accumulates without wrapping; stepReturn rounds to the nearest multiple at any
        // magnitude.
        return new State(thetaDeg + w, w);
    }

    /** Eases theta toward the nearest {@link #HALF_TURN_SNAP} multiple. */
    public static State stepReturn(float thetaDeg, float omega) {
        return stepReturn(thetaDeg, omega, HALF_TURN_SNAP);
    }

    /** Eases theta toward the nearest {@code snapDegrees} multiple, snapping onto it once both error and omega are small. */
    public static State stepReturn(float thetaDeg, float omega, float snapDegrees) {
        // Theta 200 with a 180 modulus targets 180, so next is 196.4 and omega is -3.6.
        float target = Math.round(thetaDeg / snapDegrees) * snapDegrees;
        // Requiring both error and omega to be small keeps the snap from discarding a spin that is
        // still moving.
        if (Math.abs(thetaDeg - target) < RETURN_SNAP_DEG && Math.abs(omega) < RETURN_SNAP_DEG) {
            return new State(target, 0f);
        }
        float next = target + (thetaDeg - target) * RETURN_EASE;
        // Omega is reported as this tick's change in angle, so a later stepTorque continues from
        // the eased motion.
        return new State(next, next - thetaDeg);
    }
}
