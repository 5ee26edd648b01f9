package com.privovo.mccoasters.track;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared capsule-vs-AABB math. Pure math, no client types.
 */
public final class CapsuleAabb {
    private CapsuleAabb() {}

    /**
     * The separating push to apply to a segment {@code p→q} of radius {@code r}: push
     * it along {@code normal} by {@code depth} to clear the box.
     */
    public record Push(double depth, Vec3 normal) {}

    /** The point on segment {@code p→q} closest to {@code c} (clamped to the ends). */
    public static Vec3 closestPointOnSegment(Vec3 p, Vec3 q, Vec3 c) {
        Vec3 d = q.subtract(p);
        double len2 = d.dot(d);
        // Below 1e-12 squared length the projection would divide by almost zero, so p stands for
        // the whole segment.
        if (len2 < 1e-12) return p; // degenerate: just a point
        // Example: p=(0,0,0), q=(2,0,0), c=(3,1,0) gives t=1.5, clamped to 1, so q is returned.
        double t = c.subtract(p).dot(d) / len2;
        if (t < 0) t = 0;
        else if (t > 1) t = 1;
        return p.add(d.scale(t));
    }

    /** The point on {@code box}'s surface-or-interior closest to {@code c}. */
    public static Vec3 closestPointOnAabb(AABB box, Vec3 c) {
        // Per-axis clamp; a point inside the box comes back unchanged.
        double x = c.x < box.minX ? box.minX : (c.x > box.maxX ? box.maxX : c.x);
        double y = c.y < box.minY ? box.minY : (c.y > box.maxY ? box.maxY : c.y);
        double z = c.z < box.minZ ? box.minZ : (c.z > box.maxZ ? box.maxZ : c.z);
        return new Vec3(x, y, z);
    }

    /**
     * Capsule-vs-AABB penetration, or {@code null} if they don't overlap. The
     * distance from the segment to the box gives the separation: push the capsule
     * out along the nearest-point direction.
     * <p>When the segment passes through the box the distance is 0, so there is no
     * direction to separate by — fall back to the nearest face, skipping faces
     * nearly parallel to the segment axis when possible (any face may win for a
     * degenerate segment).
     */
    @Nullable
    public static Push intersectCapsuleAabb(Vec3 p, Vec3 q, double radius, AABB box) {
        // Refine segment-closest point → box-closest point → segment once more
        // to approach the true capsule/box minimum.
        Vec3 onSeg = closestPointOnSegment(p, q, box.getCenter());
        Vec3 onBox = closestPointOnAabb(box, onSeg);
        // The box-closest point equals the centre only when the segment passes through the centre,
        // where another refinement cannot move it.
        if (!onBox.equals(box.getCenter())) {
            onSeg = closestPointOnSegment(p, q, onBox);
            onBox = closestPointOnAabb(box, onSeg);
        }
        // delta runs from the segment's nearest point to the box's nearest point.
        Vec3 delta = onBox.subtract(onSeg);
        double dist2 = delta.dot(delta);

        // Touching at exactly the radius counts as clear; a zero distance falls through to the
        // stab branch.
        if (dist2 > 1e-20 && dist2 >= radius * radius) return null;   // clear of the box

        if (dist2 > 1e-20) {
            // Segment sits outside the box: push back along the out-of-the-box
            // direction just far enough that the surface clears (dist → radius).
            double dist = Math.sqrt(dist2);
            Vec3 normal = delta.scale(1.0 / dist);
            // Example: radius 0.3 at distance 0.1 gives a depth of 0.2 along the unit delta.
            return new Push(radius - dist, normal);
        }

        // Segment stabs into the box — separate across the nearest face, preferring
        // faces that aren't near-parallel to the segment axis.
        Vec3 segDir = q.subtract(p);
        double axisLenSq = segDir.dot(segDir);
        // A degenerate axis (p == q) has no direction, so every face qualifies.
        boolean degenerate = axisLenSq < 1e-12;
        Vec3 axisDir = degenerate ? Vec3.ZERO : segDir.scale(1.0 / Math.sqrt(axisLenSq));
        double PERP_THRESHOLD = 0.1; // a face counts as non-parallel if 1 - |normal·axis| ≥ this
        double bestPerpDist = Double.POSITIVE_INFINITY;
        Vec3 bestPerpNormal = null;
        double bestAnyDist = Double.POSITIVE_INFINITY;
        Vec3 bestAnyNormal = null;
        // Distance from the inside point to each face, paired by index with normals; all are
        // non-negative while the point is in the box.
        double[] dists = {
            onSeg.x - box.minX, box.maxX - onSeg.x,
            onSeg.y - box.minY, box.maxY - onSeg.y,
            onSeg.z - box.minZ, box.maxZ - onSeg.z,
        };
        Vec3[] normals = {
            new Vec3(-1, 0, 0), new Vec3(1, 0, 0),
            new Vec3(0, -1, 0), new Vec3(0, 1, 0),
            new Vec3(0, 0, -1), new Vec3(0, 0, 1),
        };
        for (int i = 0; i < 6; i++) {
            // Strict less-than keeps the earlier face (min-x, max-x, min-y, ...) on ties.
            if (dists[i] < bestAnyDist) {
                bestAnyDist = dists[i];
                bestAnyNormal = normals[i];
            }
            double perp = degenerate
                ? 1.0                                             // degenerate: any face may win
                : 1.0 - Math.abs(normals[i].dot(axisDir));        // |normal·axis| ≈ 1 → parallel face
            // perp ≥ 0.1 means |normal·axis| ≤ 0.9: for a segment along x, both x faces score 0
            // and are skipped.
            if (perp >= PERP_THRESHOLD && dists[i] < bestPerpDist) {
                bestPerpDist = dists[i];
                bestPerpNormal = normals[i];
            }
        }
        Vec3 escapeNormal = bestPerpNormal != null ? bestPerpNormal : bestAnyNormal;
        double escapeDist = bestPerpNormal != null ? bestPerpDist : bestAnyDist;
        // The depth moves the point past the face plus the radius: 0.2 inside the min-x face with
        // radius 0.3 gives 0.5 along -x.
        return new Push(escapeDist + radius, escapeNormal);
    }

    /**
     * Slab-method test: does the segment {@code p→q} pass through {@code box}.
     */
    public static boolean segmentIntersectsAabb(Vec3 p, Vec3 q, AABB box) {
        // t stays within [0,1], so only the segment, not the infinite line, is tested.
        double tmin = 0, tmax = 1;
        double dx = q.x - p.x, dy = q.y - p.y, dz = q.z - p.z;
        // A segment with almost no extent on an axis cannot enter that slab by moving, so it must
        // already lie within it, bounds inclusive.
        if (Math.abs(dx) < 1e-12) {
            if (p.x < box.minX || p.x > box.maxX) return false;
        } else {
            double t1 = (box.minX - p.x) / dx, t2 = (box.maxX - p.x) / dx;
            // Swap so t1 is the entry and t2 the exit whatever the direction's sign.
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            // Once the entry passes the exit, the per-axis intervals share no point.
            if (tmin > tmax) return false;
        }
        if (Math.abs(dy) < 1e-12) {
            if (p.y < box.minY || p.y > box.maxY) return false;
        } else {
            double t1 = (box.minY - p.y) / dy, t2 = (box.maxY - p.y) / dy;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return false;
        }
        if (Math.abs(dz) < 1e-12) {
            if (p.z < box.minZ || p.z > box.maxZ) return false;
        } else {
            double t1 = (box.minZ - p.z) / dz, t2 = (box.maxZ - p.z) / dz;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return false;
        }
        // Bounds are inclusive, so a segment that only touches a face returns true.
        return true;
    }

}
