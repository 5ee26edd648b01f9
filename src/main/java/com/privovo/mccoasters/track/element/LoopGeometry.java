/*
 * Samples a full 2π loop whose centreline is a circle in the forward/up plane, drifting linearly
 * along the lateral axis. At each sample, build takes the rail position from railAt and estimates
 * the tangent by a central difference of railAt. The up vector comes from bankedUp, which rotates
 * the unrolled loop up about the centreline tangent by rollTurns * theta.
 */
package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Sampling for vertical loops with a lateral drift. Each sample starts on a circular centreline;
 * when the track rolls about its tangent, the rail is shifted by the heartline offset so the rider's
 * heart stays on the centreline.
 */
final class LoopGeometry {

    /** Angle step for the central-difference tangent. */
    private static final float DIFF = 0.001f;

    private LoopGeometry() {}

    /**
     * @param radius loop centreline radius (blocks).
     * @param lateral signed lateral drift over the full loop (positive = right).
     * @param descending true to loop downward instead of upward.
     */
    static ElementResult build(EntryFrame entry, float radius, float lateral, boolean descending,
                               float rollTurns, float heartline, int steps) {
        Vector3f forward = entry.forwardUnit();
        Vector3f up = entry.upUnit();
        Vector3f right = new Vector3f(forward).cross(up).normalize();
        Vector3f anchor = entry.pos();
        float verticalSign = descending ? -1f : 1f;
        float twoPi = (float) (Math.PI * 2.0);
        List<AnchorSpec> out = new ArrayList<>(steps);

        for (int j = 1; j <= steps; j++) {
            float theta = twoPi * j / steps;
            
            Vector3f pos = railAt(theta, anchor, forward, up, right, radius, lateral, verticalSign, rollTurns, heartline);
            // The anchor cancels in the difference, so the offset samples use a zero origin.
            Vector3f posFwd = railAt(theta + DIFF, new Vector3f(), forward, up, right, radius, lateral, verticalSign, rollTurns, heartline);
            Vector3f posBack = railAt(theta - DIFF, new Vector3f(), forward, up, right, radius, lateral, verticalSign, rollTurns, heartline);
            
            Vector3f tan = new Vector3f(posFwd).sub(posBack);
            // Falls back to the analytic centreline tangent if the two offset samples almost
            // coincide.
            if (tan.lengthSquared() < 1e-10f) {
                tan = centrelineTangent(theta, forward, up, right, radius, lateral, verticalSign);
            }
            tan.normalize();
            Vector3f trackUp = bankedUp(theta, forward, up, right, radius, lateral, verticalSign, rollTurns);
            out.add(new AnchorSpec(pos, ElementMath.orientation(tan, trackUp)));
        }
        return new ElementResult(out);
    }

    /**
     * Theta 0 gives the anchor, and 2π gives the anchor shifted by lateral. At π the point is 2 *
     * radius up (or down when descending), with half the drift.
     */
    private static Vector3f centreline(float theta, Vector3f anchor, Vector3f forward, Vector3f up,
                                       Vector3f right, float radius, float lateral, float verticalSign) {
        float sin = (float) Math.sin(theta);
        float cos = (float) Math.cos(theta);
        return new Vector3f(anchor)
                .add(new Vector3f(forward).mul(radius * sin))
                .add(new Vector3f(up).mul(verticalSign * radius * (1f - cos)))
                .add(new Vector3f(right).mul(lateral * theta / (float) (Math.PI * 2.0)));
    }

    private static Vector3f centrelineTangent(float theta, Vector3f forward, Vector3f up,
                                              Vector3f right, float radius, float lateral, float verticalSign) {
        float sin = (float) Math.sin(theta);
        float cos = (float) Math.cos(theta);
        return new Vector3f(forward).mul(radius * cos)
                .add(new Vector3f(up).mul(verticalSign * radius * sin))
                .add(new Vector3f(right).mul(lateral / (float) (Math.PI * 2.0)))
                .normalize();
    }

    /**
     * Up vector of the unrolled loop: right × tangent. This is the entry up at theta 0 and points
     * the opposite way at the top of an ascending loop.
     */
    private static Vector3f trackUp(float theta, Vector3f forward, Vector3f up,
                                    Vector3f right, float radius, float lateral, float verticalSign) {
        Vector3f centreTangent = centrelineTangent(theta, forward, up, right, radius, lateral, verticalSign);
        return new Vector3f(right).cross(centreTangent).normalize();
    }

    /**
     * The rotation is rollTurns * theta radians, so rollTurns ±1 gives one full turn over the loop
     * and ends back on the unrolled up.
     */
    private static Vector3f bankedUp(float theta, Vector3f forward, Vector3f up,
                                     Vector3f right, float radius, float lateral, float verticalSign,
                                     float rollTurns) {
        Vector3f base = trackUp(theta, forward, up, right, radius, lateral, verticalSign);
        if (rollTurns == 0f) return base;
        Vector3f centreTangent = centrelineTangent(theta, forward, up, right, radius, lateral, verticalSign);
        return base.rotateAxis(rollTurns * theta, centreTangent.x, centreTangent.y, centreTangent.z).normalize();
    }

    private static Vector3f railAt(float theta, Vector3f anchor, Vector3f forward, Vector3f up,
                                   Vector3f right, float radius, float lateral, float verticalSign,
                                   float rollTurns, float heartline) {
        Vector3f center = centreline(theta, anchor, forward, up, right, radius, lateral, verticalSign);
        // Rail equals centre + heartline * (base - banked), so rail + heartline * banked is always
        // centre + heartline * base. At π with one roll, banked = -base, which shifts the rail 2 *
        // heartline along base.
        if (heartline <= 0f || rollTurns == 0f) return center;
        Vector3f base = trackUp(theta, forward, up, right, radius, lateral, verticalSign);
        Vector3f bankedUp = bankedUp(theta, forward, up, right, radius, lateral, verticalSign, rollTurns);
        return center.add(new Vector3f(base).sub(bankedUp).mul(heartline));
    }
}
