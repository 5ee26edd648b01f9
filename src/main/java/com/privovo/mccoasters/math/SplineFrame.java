package com.privovo.mccoasters.math;

import com.privovo.mccoasters.wrench.WrenchRotation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared curve-frame pipeline. Builds a continuous quaternion frame tangent to a
 * cubic Hermite spline, then exposes evaluation at arbitrary {@code t}.
 *
 * <p><b>Frame convention.</b> Local frame axes come from
 * {@link WrenchRotation} ({@code LOCAL_TANGENT}, {@code LOCAL_NORMAL},
 * {@code LOCAL_BINORMAL}). Tangent/right/up are reconstructed by transforming
 * those local axes with the sample quaternion.
 */
public final class SplineFrame {

    /**
     * Result of {@link #build}: per-sample orientation quaternions and
     * tangent vectors. {@code frames} has length {@code samples + 1}.
     */
    public record Cache(Quaternionf[] frames, Vector3f[] tangents) {
        /** Samples between {@code t=0} and {@code t=1}. */
        public int samples() {
            // Always at least 1, since build rejects samples < 1; for example samples = 8 gives 9
            // frames and 9 tangents.
            return frames.length - 1;
        }
    }

    /**
     * Local frame at a queried {@code t}, produced by
     * {@link #at(Cache, float)} from the SLERP of two adjacent
     * sample quaternions.
     */
    public record Frame(Vector3f tangent, Vector3f right, Vector3f up) {
    }

    private static final Vector3f WORLD_UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f WORLD_RIGHT = new Vector3f(1f, 0f, 0f);

    private SplineFrame() {
    }

    /**
     * Build a quaternion-frame cache for the cubic Hermite segment from
     * {@code start} to {@code end} with tangents {@code m0} and {@code m1}.
     *
     * @param qSeed orientation at {@code t=0}; its local tangent is aligned
     *              to the curve tangent at {@code t=0}.
     * @param qEnd  orientation target at {@code t=1}; the bank difference
     *              around the end tangent is distributed linearly along
     *              the samples.
     * @param samples number of curve samples to evaluate (≥ 1).
     */
    public static Cache build(Vector3f start, Vector3f m0, Vector3f end, Vector3f m1,
                              Quaternionf qSeed, Quaternionf qEnd,
                              int samples) {
        // Rejecting 0 keeps the division by samples below and the interval lookup in at() from
        // hitting zero or an empty cache.
        if (samples < 1) {
            throw new IllegalArgumentException("samples must be ≥ 1, got " + samples);
        }
        Quaternionf[] frames = new Quaternionf[samples + 1];
        Vector3f[] tangents = new Vector3f[samples + 1];

        // Sample-0 tangent comes from the curve (world -Z if degenerate);
        // the seed orientation is rotated so its local tangent follows it.
        Vector3f tan0 = curveTangentNormalized(start, m0, end, m1, 0f);
        tangents[0] = tan0;
        frames[0] = alignFrameTangent(qSeed, tan0);

        for (int i = 1; i <= samples; i++) {
            // Evenly spaced parameters ending exactly at 1; for example samples = 4 gives 0.25,
            // 0.5, 0.75, 1.0.
            float t = (float) i / samples;
            Vector3f tCur = curveTangentNormalized(start, m0, end, m1, t);
            Vector3f tPrev = tangents[i - 1];
            // delta = shortest-arc rotation taking tPrev onto tCur, using the
            // sine/cosine form via atan2. Collinear tangents (parallel or
            // antiparallel) yield the identity.
            Vector3f axis = new Vector3f(tPrev).cross(tCur);
            float sinAngle = axis.length();
            Quaternionf delta;
            // Below this threshold the tangents are treated as collinear. An antiparallel step (a
            // cusp) also gets the identity, so the frame carries over unchanged rather than
            // flipping.
            if (sinAngle < 1e-6f) {
                delta = new Quaternionf(); // collinear tangents, identity
            } else {
                float cosAngle = tPrev.dot(tCur);
                float angle = (float) Math.atan2(sinAngle, cosAngle);
                axis.div(sinAngle);
                delta = new Quaternionf().rotateAxis(angle, axis);
            }
            // Delta is premultiplied, so it is applied in world space on top of the previous frame
            // (parallel transport). Normalising each step stops float drift from building up over
            // many samples.
            frames[i] = new Quaternionf(delta).mul(frames[i - 1]).normalize();
            tangents[i] = tCur;

        }

        // Compare the transported exit frame's up with qEnd's up around the
        // end tangent, then distribute that bank difference linearly over
        // the samples so frame i gets bankDelta * t_i.
        Vector3f tEnd = tangents[samples];
        Vector3f desiredUp = qEnd.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
        // Both ups are projected onto the plane perpendicular to the end tangent, so only roll
        // about that tangent is compared.
        projectPerpendicular(desiredUp, tEnd);
        Vector3f currentUp = frames[samples].transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
        projectPerpendicular(currentUp, tEnd);
        // If either up is nearly parallel to the end tangent, the bank angle is undefined and no
        // correction is applied.
        if (desiredUp.lengthSquared() > 1e-8f && currentUp.lengthSquared() > 1e-8f) {
            desiredUp.normalize();
            currentUp.normalize();
            float bankDelta = signedAngleAround(currentUp, desiredUp, tEnd);
            if (Math.abs(bankDelta) > 1e-5f) {
                // Starts at 1, so frame 0 keeps the seed orientation and the last frame gets the
                // full delta. For example, samples = 4 and bankDelta = 0.8 rad give twists of 0.2,
                // 0.4, 0.6 and 0.8.
                for (int i = 1; i <= samples; i++) {
                    float t = (float) i / samples;
                    // Twisting about each sample's own tangent leaves its forward direction
                    // unchanged.
                    Quaternionf twist = new Quaternionf().rotateAxis(bankDelta * t, tangents[i]);
                    frames[i] = new Quaternionf(twist).mul(frames[i]).normalize();
                }
            }
        }

        return new Cache(frames, tangents);
    }

    /** Remove the component of {@code v} parallel to a unit {@code axis}. */
    private static void projectPerpendicular(Vector3f v, Vector3f axis) {
        float d = v.dot(axis);
        // v -= d·axis, done in place, so the caller's vector is modified.
        v.fma(-d, axis);
    }

    /** Signed angle around {@code axis} from unit {@code a} to unit {@code b}. */
    private static float signedAngleAround(Vector3f a, Vector3f b, Vector3f axis) {
        float cos = a.dot(b);
        Vector3f cross = new Vector3f(a).cross(b);
        // The sign comes from the cross product projected on the axis; atan2 keeps the result
        // within (-π, π].
        float sin = cross.dot(axis);
        return (float) Math.atan2(sin, cos);
    }

    /**
     * Rotate {@code q} by the shortest-arc rotation that takes its local
     * tangent (i.e. {@code q · LOCAL_TANGENT}) onto {@code targetTangent}.
     * If the two are already aligned, {@code q} is returned unchanged (copied);
     * if they are antiparallel, {@code q} is turned 180° around its own
     * local normal.
     */
    private static Quaternionf alignFrameTangent(Quaternionf q, Vector3f targetTangent) {
        // Current forward direction of q in world coordinates.
        Vector3f currentForward = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Shortest-arc rotation currentForward → targetTangent via cross / dot.
        Vector3f axis = new Vector3f(currentForward).cross(targetTangent);
        float sinAngle = axis.length();
        if (sinAngle < 1e-6f) {
            // Parallel or antiparallel. Keep q if already aligned, otherwise
            // rotate 180° around the seed's local up axis.
            float cosAngle = currentForward.dot(targetTangent);
            // A positive cosine means parallel, so no rotation is needed.
            if (cosAngle > 0) {
                return new Quaternionf(q);
            }
            Vector3f seedUp = q.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
            // Premultiplying applies the half-turn in world space about the seed's own up, so its
            // bank is preserved.
            return new Quaternionf().rotateAxis((float) Math.PI, seedUp).mul(q).normalize();
        }
        float cosAngle = currentForward.dot(targetTangent);
        float angle = (float) Math.atan2(sinAngle, cosAngle);
        axis.div(sinAngle);
        return new Quaternionf().rotateAxis(angle, axis).mul(q).normalize();
    }

    /**
     * Normalised curve tangent at parameter {@code t}. Falls back to world
     * {@code -Z} when the Hermite derivative is degenerate.
     */
    private static Vector3f curveTangentNormalized(Vector3f start, Vector3f m0, Vector3f end, Vector3f m1, float t) {
        Vector3f tan = CubicHermiteSpline.tangent(start, m0, end, m1, t);
        if (tan.lengthSquared() < 1e-8f) {
            // A zero or near-zero derivative would give NaN on normalise, so a fixed -Z is used
            // instead.
            tan.set(0f, 0f, -1f);
        }
        return tan.normalize();
    }

    /**
     * Returns a copy of {@code cache} with every sample quaternion multiplied
     * by a 180° rotation around the local Z axis. Tangents are shared.
     */
    public static Cache rolled180(Cache cache) {
        // Right-multiplying applies the roll in each frame's local axes. The returned cache shares
        // the same tangents array, so a change to one cache shows in both.
        Quaternionf roll = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf[] frames = new Quaternionf[cache.frames().length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Quaternionf(cache.frames()[i]).mul(roll);
        }
        return new Cache(frames, cache.tangents());
    }

    /**
     * Reconstruct the local frame at parameter {@code t}, SLERPing
     * between adjacent cached quaternions. {@code t <= 0} and {@code t >= 1}
     * return exactly the cache endpoints' frames.
     */
    public static Frame at(Cache cache, float t) {
        int n = cache.samples();
        if (t <= 0f) {
            return frameFromQuaternion(cache.frames[0], cache.tangents[0]);
        }
        if (t >= 1f) {
            return frameFromQuaternion(cache.frames[n], cache.tangents[n]);
        }
        float scaled = t * n;
        // For example, n = 4 and t = 0.6 give scaled = 2.4, so i = 2 and local = 0.4.
        int i = (int) scaled;
        // Float rounding for t just below 1 can make scaled equal n; clamping keeps i + 1 within
        // the arrays.
        if (i >= n) {
            i = n - 1;
        }
        float local = scaled - i;
        Quaternionf q = new Quaternionf(cache.frames[i])
            .slerp(cache.frames[i + 1], local)
            .normalize();
        Vector3f tangent = new Vector3f(cache.tangents[i]).lerp(cache.tangents[i + 1], local);
        // Lerping nearly opposite tangents can cancel to zero length, so the left sample's tangent
        // is used instead.
        if (tangent.lengthSquared() < 1e-8f) {
            tangent.set(cache.tangents[i]);
        }
        tangent.normalize();
        return frameFromQuaternion(q, tangent);
    }

    /**
     * Forward, right and up unit vectors induced by orientation {@code q}.
     * The LOCAL_BINORMAL axis is projected perpendicular to the given
     * tangent so the frame stays orthogonal after SLERP/LERP drift.
     */
    private static Frame frameFromQuaternion(Quaternionf q, Vector3f tangent) {
        Vector3f right = q.transform(new Vector3f(WrenchRotation.LOCAL_BINORMAL));
        // Re-orthogonalise against tangent before final normalisation.
        float dot = right.dot(tangent);
        right.fma(-dot, tangent);
        if (right.lengthSquared() < 1e-8f) {
            // Tangent collinear with right — construct a vector
            // perpendicular to world up instead.
            right.set(tangent).cross(WORLD_UP);
            if (right.lengthSquared() < 1e-8f) {
                right.set(WORLD_RIGHT);
            }
        }
        right.normalize();
        // Up is right × tangent, so all three axes are mutually perpendicular unit vectors.
        Vector3f up = new Vector3f(right).cross(tangent).normalize();
        return new Frame(tangent, right, up);
    }
}
