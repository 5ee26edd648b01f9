/*
 * Traces a path by moving a position and a tangent/up frame, recording a copied position and
 * orientation after every step. Straight and roll keep the heading and only advance along the
 * tangent; roll also spins up about it. Pitch and yaw swing the position, tangent and up about a
 * centre one radius to the side. Calls chain, so out holds every step of every call in order.
 */
package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Cursor for tracing an element's centerline. out[i] = position after step i. */
public final class ElementTurtle {
    /**
     * pos is a fresh copy of the entry position. tan and up are changed in place by every turn, so
     * later calls continue from the current heading.
     */
    private final Vector3f pos, tan, up;
    private final List<AnchorSpec> out = new ArrayList<>();

    public ElementTurtle(EntryFrame entry) {
        this.pos = new Vector3f(entry.pos());
        this.tan = entry.forwardUnit();
        this.up  = entry.upUnit();
    }

    /**
     * This is recomputed on each call because tan and up change after every pitch, yaw or roll.
     */
    private Vector3f right() { return new Vector3f(tan).cross(up).normalize(); }

    private void emit() {
        // The position is copied so that later moves cannot change an anchor that was already
        // emitted.
        out.add(new AnchorSpec(new Vector3f(pos), ElementMath.orientation(tan, up)));
    }

    public ElementTurtle straight(float len, int steps) {
        // If steps is zero or negative, the loop never runs and nothing is emitted.
        float d = len / steps;
        for (int i = 0; i < steps; i++) { pos.add(new Vector3f(tan).mul(d)); emit(); }
        return this;
    }

    public ElementTurtle pitch(float angle, float radius, int steps) {
        return arc(angle, right(), radius, steps);
    }

    public ElementTurtle yaw(float angle, float radius, int steps) {
        return arc(angle, new Vector3f(up), radius, steps);
    }

    public ElementTurtle roll(float angle, float len, int steps) {
        // tan is not rotated here, so the path stays straight while up twists. With angle pi and 2
        // steps, up turns pi/2 per step.
        float dA = angle / steps, dL = len / steps;
        for (int i = 0; i < steps; i++) {
            pos.add(new Vector3f(tan).mul(dL));
            up.rotateAxis(dA, tan.x, tan.y, tan.z).normalize();
            emit();
        }
        return this;
    }

    /** Turn about {@code axis} with the centre one radius off the travel direction. */
    private ElementTurtle arc(float angle, Vector3f axis, float radius, int steps) {
        // For yaw the axis is up, and up × tan points opposite to right(). Negating this for a
        // negative angle puts the centre on the other side.
        Vector3f centreDir = new Vector3f(axis).cross(tan).normalize();
        if (angle < 0) centreDir.negate();
        Vector3f centre = new Vector3f(pos).add(new Vector3f(centreDir).mul(radius));
        float d = angle / steps;
        for (int i = 0; i < steps; i++) {
            // Rotate both the position AND the direction vectors so the arc actually curves.
            Vector3f off = new Vector3f(pos).sub(centre).rotateAxis(d, axis.x, axis.y, axis.z);
            pos.set(centre).add(off);
            // tan and up are rotated by the same angle about the same axis, so the frame turns
            // together with the position.
            tan.rotateAxis(d, axis.x, axis.y, axis.z).normalize();
            up.rotateAxis(d, axis.x, axis.y, axis.z).normalize();
            emit();
        }
        return this;
    }

    public ElementResult result() { return new ElementResult(out); }
}
