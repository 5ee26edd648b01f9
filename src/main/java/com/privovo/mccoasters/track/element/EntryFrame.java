package com.privovo.mccoasters.track.element;

import org.joml.Vector3f;

/**
 * The frame an element is built from.
 *
 * @param pos      start position
 * @param forward  forward direction
 * @param up       up direction
 */
public record EntryFrame(Vector3f pos, Vector3f forward, Vector3f up) {

    /**
     * A new vector on every call, so callers may mutate the result.
     */
    public Vector3f forwardUnit() {
        return new Vector3f(forward).normalize();
    }

    public Vector3f upUnit() {
        return new Vector3f(up).normalize();
    }

    /** Right = forward × up. */
    public Vector3f rightUnit() {
        // Normalised after the cross product, so inputs that are not unit length or not
        // perpendicular still give a unit right.
        return new Vector3f(forward).cross(up).normalize();
    }
}
