package com.privovo.mccoasters.track.element;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Orientation helpers shared by the element generators. */
public final class ElementMath {

    private ElementMath() {
    }

    /**
     * Anchor orientation whose local -Z runs along {@code tangent} and local +Y along {@code up}
     * (re-orthogonalised against the tangent); local +X is tangent x up. {@code up} must not be
     * parallel to {@code tangent}, or the cross product is zero and the result NaN.
     */
    public static Quaternionf orientation(Vector3f tangent, Vector3f up) {
        Vector3f t = new Vector3f(tangent).normalize();
        Vector3f right = new Vector3f(t).cross(up).normalize();
        Vector3f u = new Vector3f(right).cross(t).normalize();
        return new Quaternionf().setFromNormalized(
                new org.joml.Matrix3f(right, u, t.negate())).normalize();
    }

    /** Mirrors a local offset across the entry's local YZ plane. */
    public static Vector3f mirrorLocal(Vector3f v) {
        return new Vector3f(-v.x, v.y, v.z);
    }

    /** The same mirror applied to a rotation (M R M with M = diag(-1, 1, 1)). */
    public static Quaternionf mirrorLocalOrientation(Quaternionf q) {
        // x stays while y and z flip, so a yaw of +30 degrees becomes -30.
        return new Quaternionf(q.x, -q.y, -q.z, q.w);
    }
}
