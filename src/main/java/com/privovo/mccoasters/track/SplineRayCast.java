package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.wrench.WrenchRotation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ray ↔ spline nearest-point query.
 *
 * <p>For each {@link TrackConnection}, this samples its cubic Hermite at the
 * {@link SplineArcLength} lookup-table t-values and runs closest-point tests
 * between the ray and each chord segment. The segment that lands closest to the
 * ray, within the pick radius and in front of the eye, wins, returning the
 * world-space spline position, the arc-length distance, the t-parameter, and the
 * orientation quaternion built from the spline frame at that t.
 */
public final class SplineRayCast {

    /** Default catch distance, in blocks, between the ray and the spline. */
    public static final float PICK_RADIUS = 1.5F;

    private SplineRayCast() {}

    /** Result of a ray ↔ spline hit. Immutable. */
    public record Hit(
        TrackConnection connection,
        BlockPos fromAnchor,
        Vector3f worldPos,
        float arcLength,
        float tValue,
        Quaternionf orientation
    ) {}

    /**
     * Nearest spline to a ray, server-side: walks the level's {@link TrackGraph}.
     * Returns the {@link #nearest(Level, Iterable, Vec3, Vec3, float)} hit over every
     * connection in the graph, or {@code null} if nothing is within range.
     */
    @Nullable
    public static Hit nearest(ServerLevel level, Vec3 eye, Vec3 dir, float maxReach) {
        return nearest(level, TrackGraph.get(level).getAll(), eye, dir, maxReach);
    }

    /**
     * Same as {@link #nearest(ServerLevel, Vec3, Vec3, float)} but takes any level
     * and connection collection, using {@link #PICK_RADIUS}.
     *
     * <p>{@code level} is only consulted to resolve each connection's anchor BEs —
     * connections whose endpoints can't resolve are skipped.
     */
    @Nullable
    public static Hit nearest(Level level, Iterable<TrackConnection> connections, Vec3 eye, Vec3 dir, float maxReach) {
        return nearest(level, connections, eye, dir, maxReach, PICK_RADIUS);
    }

    /**
     * Like {@link #nearest(Level, Iterable, Vec3, Vec3, float)} but with a
     * caller-specified catch distance.
     */
    @Nullable
    public static Hit nearest(Level level, Iterable<TrackConnection> connections,
                              Vec3 eye, Vec3 dir, float maxReach, float pickRadius) {
        // Starting at pickRadius² means only segments strictly within the pick radius can win, and
        // each accepted hit tightens the bound. With the default 1.5 the bound starts at 2.25.
        float bestDistSqr = pickRadius * pickRadius;
        Hit best = null;

        Vector3f origin = new Vector3f((float) eye.x, (float) eye.y, (float) eye.z);
        Vector3f unitDir = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        // A zero-length direction has no usable ray. Returning here keeps normalize() from
        // producing NaN components.
        if (unitDir.lengthSquared() < 1.0e-12f) return null;
        unitDir.normalize();
        // The ray is treated as a finite segment of length maxReach. For example, eye (0, 64, 0),
        // dir (0, 0, 2) and reach 5 give an end point of (0, 64, 5).
        Vector3f rayEnd = new Vector3f(origin).fma(maxReach, unitDir);

        for (TrackConnection c : connections) {
            BlockPos aPos = c.a();
            BlockPos bPos = c.b();
            // A connection is skipped if either anchor block entity is missing or is not an
            // anchor.
            if (!(level.getBlockEntity(aPos) instanceof TrackAnchorBlockEntity beA)) continue;
            if (!(level.getBlockEntity(bPos) instanceof TrackAnchorBlockEntity beB)) continue;

            Vector3f pA = TrackAnchorBlockEntity.splinePoint(aPos, beA);
            Vector3f pB = TrackAnchorBlockEntity.splinePoint(bPos, beB);
            Quaternionf qA = beA.getOrientation();
            Quaternionf qB = beB.getOrientation();

            // Walk from the anchor whose outgoing tangent points toward the other.
            boolean aIsOutgoing;
            {
                Vector3f ab = new Vector3f(pB).sub(pA);
                Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
                // A dot product of exactly zero counts as outgoing, so A is chosen on a tie. This
                // rule must stay the same as in SupportBeamGeometry.sampleSpline, or t values from
                // a hit will not mean the same point there.
                aIsOutgoing = fwdA.dot(ab) >= 0f;
            }

            // t = 0 sits at this anchor, which may be c.b() rather than c.a().
            BlockPos fromAnchor = aIsOutgoing ? aPos : bPos;
            Vector3f pFrom = aIsOutgoing ? pA : pB;
            Vector3f pTo = aIsOutgoing ? pB : pA;
            Quaternionf qFrom = aIsOutgoing ? qA : qB;
            Quaternionf qTo = aIsOutgoing ? qB : qA;
            float scaleFrom = (aIsOutgoing ? beA : beB).getTangentMagnitudeScale();
            float scaleTo = (aIsOutgoing ? beB : beA).getTangentMagnitudeScale();

            // Orient each anchor's local tangent along the chord direction and
            // scale it by the default magnitude to form the Hermite tangents.
            Vector3f toward = new Vector3f(pTo).sub(pFrom);
            float mag = CubicHermiteSpline.defaultTangentMagnitude(pFrom, pTo);
            Vector3f fwdF = qFrom.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            // Both tangents are flipped to point from pFrom toward pTo, so the curve leaves and
            // enters along the chord instead of doubling back.
            if (fwdF.dot(toward) < 0f) fwdF.negate();
            Vector3f mFrom = fwdF.mul(mag * scaleFrom);
            Vector3f fwdT = qTo.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            if (fwdT.dot(toward) < 0f) fwdT.negate();
            Vector3f mTo = fwdT.mul(mag * scaleTo);

            // Sample positions on the spline from the arc-length lookup table and
            // find the segment closest to the ray; the lowest distance² over all
            // connections wins.
            SplineArcLength.LookupTable lookup = SplineArcLength.build(pFrom, mFrom, pTo, mTo);
            // These arguments match the frame cache in SupportBeamGeometry, so a picked
            // orientation agrees with what beam endpoints resolve to.
            SplineFrame.Cache frames = SplineFrame.build(pFrom, mFrom, pTo, mTo, qFrom, qTo, 32);
            float[] tValues = lookup.tValues();
            float[] cumLength = lookup.cumLength();
            int nS = tValues.length;

            // Pre-compute world samples for this connection (one cubic per i).
            Vector3f[] samples = new Vector3f[nS];
            for (int i = 0; i < nS; i++) {
                samples[i] = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, tValues[i]);
            }

            // Fewer than two samples means no segments, so this connection cannot produce a hit.
            for (int i = 0; i < nS - 1; i++) {
                float[] res = closestRaySegment(origin, rayEnd, samples[i], samples[i + 1]);
                float d = res[0];
                float u = res[1];
                // A strict comparison means an equal distance keeps the earlier connection or
                // segment.
                if (d < bestDistSqr) {
                    // Skip points that lie behind the eye.
                    Vector3f a = samples[i];
                    Vector3f b = samples[i + 1];
                    float cx = a.x + (b.x - a.x) * u;
                    float cy = a.y + (b.y - a.y) * u;
                    float cz = a.z + (b.z - a.z) * u;
                    float along = (cx - origin.x) * unitDir.x
                                + (cy - origin.y) * unitDir.y
                                + (cz - origin.z) * unitDir.z;
                    // The nearest chord point projects behind the eye. It is skipped without
                    // tightening bestDistSqr, so later segments can still win.
                    if (along < 0f) continue;

                    bestDistSqr = d;
                    // t and arc length are interpolated linearly across the chord. For example,
                    // tValues 0.25 and 0.30 with u = 0.4 give t = 0.27.
                    float t = tValues[i] + (tValues[i + 1] - tValues[i]) * u;
                    float cum = cumLength[i] + (cumLength[i + 1] - cumLength[i]) * u;
                    // The position is re-evaluated at t, so the reported point lies on the curve
                    // rather than on the chord.
                    Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, t);
                    // Orientation from the cached spline frame at t.
                    SplineFrame.Frame frame = SplineFrame.at(frames, t);
                    Quaternionf frameQ = quaternionFromAxes(frame.tangent(), frame.up(), frame.right());
                    best = new Hit(c, fromAnchor, p, cum, t, frameQ);
                }
            }
        }

        return best;
    }

    /**
     * Closest point pair between two segments, with both parameters clamped to the
     * unit range. Returns {@code [distSqrBetweenPoints, tOnSegment2]}; {@code tOnSegment2}
     * is what the caller linearly interpolates the spline sample by.
     */
    private static float[] closestRaySegment(Vector3f a0, Vector3f a1, Vector3f b0, Vector3f b1) {
        float d1x = a1.x - a0.x, d1y = a1.y - a0.y, d1z = a1.z - a0.z;
        float d2x = b1.x - b0.x, d2y = b1.y - b0.y, d2z = b1.z - b0.z;
        float rx = a0.x - b0.x, ry = a0.y - b0.y, rz = a0.z - b0.z;

        float a = d1x * d1x + d1y * d1y + d1z * d1z; // |seg1|²
        float e = d2x * d2x + d2y * d2y + d2z * d2z; // |seg2|²
        float f = d2x * rx + d2y * ry + d2z * rz;

        float s, u;
        final float EPS = 1.0e-8f;
        // Both segments have collapsed to points, so the distance is simply between a0 and b0.
        if (a <= EPS && e <= EPS) { s = 0; u = 0; }
        else if (a <= EPS)        { s = 0; u = clamp01(f / e); }
        else {
            float c = d1x * rx + d1y * ry + d1z * rz;
            if (e <= EPS) { u = 0; s = clamp01(-c / a); }
            else {
                float b = d1x * d2x + d1y * d2y + d1z * d2z;
                float denom = a * e - b * b;
                // When denom is near zero the segments are parallel; s = 0 is picked and u is
                // derived from it.
                s = denom > EPS ? clamp01((b * f - c * e) / denom) : 0.0f;
                u = (b * s + f) / e;
                // If u falls outside [0, 1], it is clamped and s is recomputed for that fixed end
                // of segment 2.
                if (u < 0)       { u = 0; s = clamp01(-c / a); }
                else if (u > 1)  { u = 1; s = clamp01((b - c) / a); }
            }
        }
        float c1x = a0.x + d1x * s, c1y = a0.y + d1y * s, c1z = a0.z + d1z * s;
        float c2x = b0.x + d2x * u, c2y = b0.y + d2y * u, c2z = b0.z + d2z * u;
        float dx = c1x - c2x, dy = c1y - c2y, dz = c1z - c2z;
        // The second value is the parameter on the spline chord, not on the ray.
        return new float[] { dx * dx + dy * dy + dz * dz, u };
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Build a quaternion from frame axes (tangent / up / right). Columns are:
     * \hat{x} = right, \hat{y} = up, \hat{z} = −tangent.
     *
     * <p>Standard 3×3-rotation-matrix-to-quaternion conversion — picks the largest
     * diagonal for numerical stability.
     */
    private static Quaternionf quaternionFromAxes(Vector3f tangent, Vector3f up, Vector3f right) {
        // Columns of the rotation matrix.
        float m00 = right.x,  m01 = up.x,  m02 = -tangent.x;
        float m10 = right.y,  m11 = up.y,  m12 = -tangent.y;
        float m20 = right.z,  m21 = up.z,  m22 = -tangent.z;

        // The matrix columns are right, up and −tangent, so the frame's forward maps to −Z.
        float trace = m00 + m11 + m22;
        Quaternionf q = new Quaternionf();
        // In each branch s equals 4 times the component that branch solves for, which is at
        // least 0.5 there, so the divisor stays away from zero.
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q.w = 0.25f * s;
            q.x = (m21 - m12) / s;
            q.y = (m02 - m20) / s;
            q.z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q.w = (m21 - m12) / s;
            q.x = 0.25f * s;
            q.y = (m01 + m10) / s;
            q.z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q.w = (m02 - m20) / s;
            q.x = (m01 + m10) / s;
            q.y = 0.25f * s;
            q.z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q.w = (m10 - m01) / s;
            q.x = (m02 + m20) / s;
            q.y = (m12 + m21) / s;
            q.z = 0.25f * s;
        }
        // Normalizing absorbs drift when the frame axes are not exactly orthonormal.
        return q.normalize();
    }
}
