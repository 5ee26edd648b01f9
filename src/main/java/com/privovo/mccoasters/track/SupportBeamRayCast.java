package com.privovo.mccoasters.track;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ray ↔ support-beam nearest-point query, the beam twin of {@link SplineRayCast}.
 *
 * <p>Each beam is resolved to its world segment with {@link SupportBeamGeometry#segment}; the
 * closest approach between the ray (a segment of length maxReach) and that segment wins if it lies
 * in front of the eye and within the beam's radius plus {@link #PICK_MARGIN}.
 */
public final class SupportBeamRayCast {

    /** Catch distance, in blocks, added to the beam's own radius. */
    public static final double PICK_MARGIN = 0.3;

    private SupportBeamRayCast() {}

    /** Hit beam, the parameter along its segment from {@code a} (0) to {@code b} (1), and the point there. */
    public record Hit(UUID beamId, float t, Vec3 point) {}

    /**
     * The beam nearest to the ray from {@code eye} along {@code dir} (any length) out to
     * {@code maxReach} blocks, over every beam given; null when none is within its pick distance.
     */
    @Nullable
    public static Hit nearest(BlockGetter level, SupportGraphView graph, Iterable<SupportBeam> beams,
                              Vec3 eye, Vec3 dir, double maxReach) {
        return nearest(level, graph, beams, eye, dir, maxReach, b -> true);
    }

    /**
     * Like {@link #nearest(BlockGetter, SupportGraphView, Iterable, Vec3, Vec3, double)}, over the
     * beams that pass the filter (the support tool, for one, skips wooden beams).
     */
    @Nullable
    public static Hit nearest(BlockGetter level, SupportGraphView graph, Iterable<SupportBeam> beams,
                              Vec3 eye, Vec3 dir, double maxReach, Predicate<SupportBeam> filter) {
        // A zero-length direction has no usable ray, and normalizing it would give NaN.
        if (dir.lengthSqr() < 1.0e-12) return null;
        Vec3 unit = dir.normalize();
        Vec3 rayEnd = eye.add(unit.scale(maxReach));
        Hit best = null;
        double bestDistSqr = Double.POSITIVE_INFINITY;
        for (SupportBeam beam : beams) {
            if (!filter.test(beam)) continue;
            SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, graph, beam);
            // A beam whose endpoints do not resolve (a missing anchor or beam) cannot be hit.
            if (seg == null) continue;
            double[] res = closest(eye, rayEnd, seg.a(), seg.b());
            // Thicker beams catch from farther off. The beam closest to the ray wins, even when
            // another lies nearer the eye.
            double pick = seg.radius() + PICK_MARGIN;
            if (res[0] >= pick * pick || res[0] >= bestDistSqr) continue;
            Vec3 p = seg.a().lerp(seg.b(), res[1]);
            // Points that project behind the eye are skipped.
            if (p.subtract(eye).dot(unit) < 0) continue;
            bestDistSqr = res[0];
            best = new Hit(beam.id(), (float) res[1], p);
        }
        return best;
    }

    /** {@code [distSqr, u]}: closest points of segments p0→p1 and q0→q1, u the parameter on the second. */
    private static double[] closest(Vec3 p0, Vec3 p1, Vec3 q0, Vec3 q1) {
        // s is the parameter on the ray segment, u on the beam; a = maxReach² is taken to be > 0.
        Vec3 d1 = p1.subtract(p0), d2 = q1.subtract(q0), r = p0.subtract(q0);
        double a = d1.lengthSqr(), e = d2.lengthSqr(), f = d2.dot(r), c = d1.dot(r), b = d1.dot(d2);
        double s, u;
        if (e <= 1.0e-12) {
            // A beam of no length is a point: its one point, and the ray's nearest point to it.
            u = 0;
            s = clamp01(-c / a);
        } else {
            double denom = a * e - b * b;
            // Parallel segments (denom 0) have no single closest pair; s = 0 picks one of them.
            s = denom > 1.0e-12 ? clamp01((b * f - c * e) / denom) : 0;
            u = (b * s + f) / e;
            // u past a beam end is pulled onto that end, and s recomputed for it.
            if (u < 0) {
                u = 0;
                s = clamp01(-c / a);
            } else if (u > 1) {
                u = 1;
                s = clamp01((b - c) / a);
            }
        }
        Vec3 onRay = p0.add(d1.scale(s)), onBeam = q0.add(d2.scale(u));
        return new double[] {onRay.distanceToSqr(onBeam), u};
    }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
