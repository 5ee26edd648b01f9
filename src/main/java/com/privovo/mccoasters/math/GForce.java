package com.privovo.mccoasters.math;

import org.joml.Vector3f;

/**
 * Felt G: the specific force a passenger feels (motion acceleration plus gravity reaction),
 * projected on the body axes and divided by g.
 */
public final class GForce {
    private GForce() {}

    /**
     * Felt-G components along the body's tangent ({@code longitudinal}), right ({@code lateral})
     * and up ({@code vertical}) axes.
     */
    public record Triple(float longitudinal, float lateral, float vertical) {}

    /**
     * One sample. Body frame given as {@code tangent}/{@code right}/{@code up} (unit); {@code speed}
     * the track speed along {@code tangent}; {@code curvatureVec} the path-curvature vector;
     * {@code longitudinalAccel} the acceleration along the tangent; {@code gravity} the gravity
     * magnitude, floored to a small positive value. Centripetal acceleration is v²·κ⃗.
     */
    public static Triple feltG(Vector3f tangent, Vector3f right, Vector3f up,
                               float speed, Vector3f curvatureVec,
                               float longitudinalAccel, float gravity) {
        // The floor keeps the divisions by g finite when gravity is zero or negative.
        float g = Math.max(1.0e-4f, gravity);
        // curvatureVec points at the turn centre, so speed² times it is the centripetal
        // acceleration.
        Vector3f aMotion = new Vector3f(tangent).mul(longitudinalAccel)
                .fma(speed * speed, curvatureVec);       // felt = motion acceleration + g upward
        // With no motion and up = (0,1,0), this yields vertical 1.0 and zero longitudinal and
        // lateral.
        Vector3f felt = aMotion.add(0f, g, 0f);
        return new Triple(felt.dot(tangent) / g, felt.dot(right) / g, felt.dot(up) / g);
    }
}
