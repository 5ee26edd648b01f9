package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3f;

/** Derivation of a ride's static shape/segment stats from the track graph and connection
 *  geometry of the component containing a seed anchor. */
public final class RideAnalysis {

    private RideAnalysis() {}

    /** Samples per connection. */
    private static final int FRAME_SAMPLES = 24;
    /** up.y below this = upside down. */
    private static final float INVERTED_THRESHOLD = -0.1f;
    /** |pitch| (sine of the slope) above this (~5°) counts as a vertical run. */
    private static final float PITCH_DEAD = 0.087f;
    /** Descent needs |pitch| ≥ ~45° to count as a drop. */
    private static final float DROP_STEEP = 0.707f;
    /** A descending run must be at least this many blocks tall to count as a drop. */
    private static final float MIN_DROP = 3.0f;
    /** Rise/fall of at least this many blocks to form an airtime hill. */
    private static final float HILL_PROMINENCE = 1.5f;
    /** Minimum continuous path heading change (rad, about 1.2π) for a helix. */
    private static final float HELIX_MIN_TURN = 3.7699115f;
    /** …and at least this much vertical travel. */
    private static final float HELIX_MIN_VERTICAL = 1.5f;
    /** Horizontal component must be ≥ this fraction of segment length for the heading to be
     *  meaningful; below it (near-vertical) heading is treated as undefined and ignored. */
    private static final float HEADING_HORIZ_MIN = 0.15f;

    /** Static stats. Distances in meters; {@code tallestDropMeters} is the height of the tallest
     *  of the {@code drops} counted. */
    public record Static(int anchors, double lengthMeters, int brakeAnchors, int launchAnchors,
                         int liftAnchors, int switches, int dropTracks, int tiltTracks,
                         int inversions, int drops, double tallestDropMeters,
                         int airtimeHills, int helices) {}

    /**
     * Switch, drop-track and tilt records are collected by id, so a structure with several ports
     * in the component counts once.
     */
    public static Static compute(ServerLevel level, BlockPos seed) {
        TrackGraph graph = TrackGraph.get(level);
        Set<BlockPos> comp = CoasterLayouts.component(level, seed, graph.getAll());

        // ---- anchor counts + segment-type lists ----
        int anchors = 0, brakes = 0, launches = 0, lifts = 0;
        Set<UUID> switchIds = new HashSet<>(), dropIds = new HashSet<>(), tiltIds = new HashSet<>();
        SwitchGraph switchGraph = SwitchGraph.get(level);
        DropTrackGraph dropGraph = DropTrackGraph.get(level);
        TiltTrackGraph tiltGraph = TiltTrackGraph.get(level);
        for (BlockPos p : comp) {
            if (level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be) {
                // Only the anchor count skips hidden anchors. Brake, launch and lift counts still
                // include hidden anchors of those types.
                if (!be.isHiddenAnchor()) anchors++; // hidden anchors are not counted
                switch (be.getSegmentType()) {
                    case BRAKE -> brakes++;
                    case LSM_LAUNCH -> launches++;
                    case LIFT_HILL -> lifts++;
                    default -> {}
                }
            }
            // Ports are looked up at every position in the component, whether or not it holds an
            // anchor block entity.
            SwitchRecord sw = switchGraph.byPort(p);
            if (sw != null) switchIds.add(sw.id());
            DropTrackRecord dr = dropGraph.byPort(p);
            if (dr != null) dropIds.add(dr.id());
            TiltTrackRecord ti = tiltGraph.byPort(p);
            if (ti != null) tiltIds.add(ti.id());
        }

        // ---- length + inversions (per connection) ----
        double length = 0.0;
        int crossings = 0;
        for (TrackConnection c : graph.getAll()) {
            // Only the a end is tested, so each connection is visited once and its length is never
            // added twice.
            if (!comp.contains(c.a())) continue;
            ConnectionGeometry.Hermite h = ConnectionGeometry.of(level, c);
            // A connection without geometry adds neither length nor inversions.
            if (h == null) continue;
            length += SplineArcLength.build(h.pA(), h.mA(), h.pB(), h.mB()).totalLength();

            var frames = SplineFrame.build(h.pA(), h.mA(), h.pB(), h.mB(), h.qA(), h.qB(), FRAME_SAMPLES);
            // Crossings into and out of inversion are both counted, whatever the connection's
            // a-to-b direction. Each inversion has one of each, so halving gives the total.
            crossings += countCrossings(sampleUpY(frames));
        }
        int inversions = (crossings + 1) / 2;

        // ---- traced path profile → drops, airtime hills, helices ----
        PathProfile path = tracePath(level, comp, graph);
        // Drops, hills and helices come from one traced walk, not from the per-connection samples
        // above.
        DropStats ds = analyzeDrops(path.y, path.pitch, path.breakSeg);
        int hills = countAirtimeHills(path.y, path.pitch, path.breakSeg);
        int helices = countHelices(path.heading, path.headingValid, path.upY, path.y);

        return new Static(anchors, length, brakes, launches, lifts, switchIds.size(),
                dropIds.size(), tiltIds.size(), inversions, ds.count, ds.tallest, hills, helices);
    }

    /** Per-sub-spline {@code up.y} across the whole connection, for inversion counting. */
    private static float[] sampleUpY(SplineFrame.Cache frames) {
        // There are FRAME_SAMPLES + 1 samples, so both ends are included: t = 0, 1/24, …, 1.
        float[] up = new float[FRAME_SAMPLES + 1];
        for (int i = 0; i <= FRAME_SAMPLES; i++) {
            up[i] = SplineFrame.at(frames, i / (float) FRAME_SAMPLES).up().y;
        }
        return up;
    }

    /** Number of times up.y crosses the inversion threshold, in either direction. */
    private static int countCrossings(float[] upY) {
        int count = 0;
        for (int i = 1; i < upY.length; i++) {
            if ((upY[i] < INVERTED_THRESHOLD) != (upY[i - 1] < INVERTED_THRESHOLD)) count++;
        }
        return count;
    }

    /** Inversion count = number of times the track crosses from up.y ≥ threshold to < threshold. */
    public static int countInversions(float[] upY) {
        if (upY.length == 0) return 0;
        int count = 0;
        // Starting inverted is not a crossing. For example, upY {1, -0.5, -0.5, 0.8, -0.2} gives
        // 2, and {-0.5, -0.5} gives 0.
        boolean prevInverted = upY[0] < INVERTED_THRESHOLD;
        for (int i = 1; i < upY.length; i++) {
            boolean inverted = upY[i] < INVERTED_THRESHOLD;
            if (inverted && !prevInverted) count++;
            prevInverted = inverted;
        }
        return count;
    }

    // ---------------------------------------------------------------- drops / hills / helices

    /** The number of distinct drops the track contains and the height of the tallest one
     *  (start Y − end Y of the descending run). */
    public record DropStats(int count, float tallest) {}

    /** Convenience for continuous paths with no seam. */
    public static DropStats analyzeDrops(float[] y, float[] pitch) {
        return analyzeDrops(y, pitch, null);
    }

    /** Convenience for continuous paths with no seam. */
    public static int countAirtimeHills(float[] y, float[] pitch) {
        return countAirtimeHills(y, pitch, null);
    }

    /** Every vertical run (strongly-sloped samples of one sign; near-flat samples do not end a
     *  run) that descends ≥ {@link #MIN_DROP} blocks AND is steep enough ({@link #DROP_STEEP})
     *  counts as a drop. {@code breakSeg} marks seam samples that end a run. */
    public static DropStats analyzeDrops(float[] y, float[] pitch, boolean[] breakSeg) {
        int count = 0;
        float tallest = 0f;
        // tallest stays 0 when no run qualifies.
        for (Run r : buildRuns(y, pitch, breakSeg)) {
            if (isDrop(r)) {
                count++;
                tallest = Math.max(tallest, r.magnitude());
            }
        }
        return new DropStats(count, tallest);
    }

    /** An airtime hill: a rise immediately followed by a fall, both ≥ {@link #HILL_PROMINENCE},
     *  where the fall is not itself a drop. */
    public static int countAirtimeHills(float[] y, float[] pitch, boolean[] breakSeg) {
        List<Run> runs = buildRuns(y, pitch, breakSeg);
        int count = 0;
        // Only runs that sit next to each other in the list are paired. Flat samples never split a
        // run, so a rise, a flat top and a fall still pair.
        for (int i = 0; i + 1 < runs.size(); i++) {
            Run climb = runs.get(i);
            Run descent = runs.get(i + 1);
            if (climb.sign() != 1 || descent.sign() != -1) continue;
            if (climb.magnitude() < HILL_PROMINENCE || descent.magnitude() < HILL_PROMINENCE
                    || isDrop(descent)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /** A descending run that is tall AND steep enough to be a drop. */
    private static boolean isDrop(Run r) {
        // maxSteep is the single steepest sample, not an average. A 4-block fall peaking at pitch
        // 0.75 is a drop; a 10-block fall peaking at 0.6 is not.
        return r.sign() == -1 && r.magnitude() >= MIN_DROP && r.maxSteep() >= DROP_STEEP;
    }

    /** One monotone vertical segment of the path. */
    private record Run(int sign, float startY, float endY, float maxSteep) {
        float magnitude() { return Math.abs(endY - startY); }
    }

    /** Group samples into direction runs: a new run starts at any sign change and any seam. */
    private static List<Run> buildRuns(float[] y, float[] pitch, boolean[] breakSeg) {
        List<Run> runs = new ArrayList<>();
        int sign = 0;
        float startY = y.length > 0 ? y[0] : 0f;
        float maxSteep = 0f;
        // pitch[i] is the slope from y[i] to y[i + 1], so pitch has one element fewer than y. At a
        // sign change, y[i] is the turning point: it ends one run and starts the next.
        for (int i = 0; i < pitch.length; i++) {
            if (breakSeg != null && breakSeg[i]) {
                if (sign != 0) { runs.add(new Run(sign, startY, y[i], maxSteep)); sign = 0; }
                continue;
            }
            int s = pitch[i] > PITCH_DEAD ? 1 : (pitch[i] < -PITCH_DEAD ? -1 : 0);
            if (s == 0) continue; // flat — does not break a run
            if (sign == 0) {
                // The run starts at the first steep segment, so a flat lead-in adds no height.
                sign = s; startY = y[i]; maxSteep = Math.abs(pitch[i]);
            } else if (s == sign) {
                maxSteep = Math.max(maxSteep, Math.abs(pitch[i]));
            } else {
                runs.add(new Run(sign, startY, y[i], maxSteep));
                sign = s; startY = y[i]; maxSteep = Math.abs(pitch[i]);
            }
        }
        // The last run ends at the final sample, including any trailing flat samples. With fewer
        // than two samples pitch is empty and no run is added.
        if (sign != 0 && pitch.length > 0) {
            runs.add(new Run(sign, startY, y[y.length - 1], maxSteep));
        }
        return runs;
    }

    /** Count helices: accumulate continuous same-direction heading change and vertical travel;
     *  once the turn reaches {@link #HELIX_MIN_TURN} AND the vertical travel
     *  {@link #HELIX_MIN_VERTICAL}, count one helix. The run resets (and may count again) on an
     *  undefined heading, an inverted sample, or a reversal of turn direction. */
    public static int countHelices(float[] heading, boolean[] headingValid, float[] upY, float[] y) {
        int count = 0;
        float acc = 0f;
        float yRunStart = 0f;
        boolean counted = false;
        Float prev = null;
        for (int i = 0; i < heading.length; i++) {
            // Inverted samples reset the run, so a loop's heading sweep never counts as a helix.
            boolean usable = headingValid[i] && upY[i] >= INVERTED_THRESHOLD;
            if (!usable) {
                acc = 0f; counted = false; prev = null; continue;
            }
            if (prev == null) yRunStart = y[i];
            if (prev != null) {
                // atan2 jumps at ±π. For example, prev 3.1 and current -3.1 give a raw difference
                // of -6.2, which wraps to about 0.083.
                float d = wrapAngle(heading[i] - prev);
                // The 1e-3 tolerance stops near-zero jitter from resetting the run. It also covers
                // d = 0, whose signum differs from acc's.
                if (acc != 0f && Math.signum(d) != Math.signum(acc) && Math.abs(d) > 1e-3f) {
                    acc = 0f; counted = false; yRunStart = y[i]; // turn direction reversed
                }
                acc += d;
                // Vertical travel is net displacement from the run start, in either direction. A
                // spiral that climbs and falls back the same amount nets near 0.
                float drop = Math.abs(y[i] - yRunStart);
                // counted allows one helix per run. Three full turns without a reset still count
                // once.
                if (!counted && Math.abs(acc) >= HELIX_MIN_TURN && drop >= HELIX_MIN_VERTICAL) {
                    count++;
                    counted = true;
                }
            }
            prev = heading[i];
        }
        return count;
    }

    /** Wrap an angle difference into (-π, π]. */
    private static float wrapAngle(float a) {
        while (a > Math.PI) a -= 2 * (float) Math.PI;
        while (a <= -Math.PI) a += 2 * (float) Math.PI;
        return a;
    }

    /** Sampled contiguous path profile for the per-shape metrics. {@code breakSeg} marks seams. */
    private record PathProfile(float[] y, float[] pitch, float[] heading, boolean[] headingValid,
                               float[] upY, boolean[] breakSeg) {}

    /** Walk the ride through {@code comp} from an open end (else any visible anchor), following
     *  the straightest unused connection and hopping across structure ports when stuck; emits
     *  per-sample Y, pitch, heading and up.y. */
    private static PathProfile tracePath(ServerLevel level, Set<BlockPos> comp, TrackGraph graph) {
        // 1) adjacency from only the seeded component
        Map<BlockPos, List<TrackConnection>> adj = new HashMap<>();
        for (TrackConnection c : graph.getAll()) {
            if (!comp.contains(c.a())) continue;
            // Both ends are indexed so the walk can leave a node along a connection in either
            // direction.
            adj.computeIfAbsent(c.a(), k -> new ArrayList<>()).add(c);
            adj.computeIfAbsent(c.b(), k -> new ArrayList<>()).add(c);
        }
        if (adj.isEmpty()) return new PathProfile(new float[0], new float[0], new float[0],
                new boolean[0], new float[0], new boolean[0]);

        // 2) start at the lowest visible open end (degree 1), else the lowest visible node
        BlockPos start = null;
        // The start is the smallest packed asLong value, not the lowest Y. This keeps the choice
        // independent of set iteration order.
        for (BlockPos p : comp) { if (!isHiddenAnchor(level, p)) {
            List<TrackConnection> a = adj.get(p);
            if (a != null && a.size() == 1
                    && (start == null || p.asLong() < start.asLong())) start = p;
        }}
        if (start == null) {
            // This fallback runs when there is no open end, as on a closed loop.
            for (BlockPos p : comp) { if (!isHiddenAnchor(level, p)) { if (start == null || p.asLong() < start.asLong()) start = p; } }
        }
        // If every position is a hidden anchor, the profile is empty.
        if (start == null) return new PathProfile(new float[0], new float[0], new float[0],
                new boolean[0], new float[0], new boolean[0]);

        // 3) sequential walk — straight-through at junctions, each connection used once
        List<Vector3f> positions = new ArrayList<>();
        List<Float> upY = new ArrayList<>();
        Set<TrackConnection> used = new HashSet<>();
        Set<Integer> breakAfter = new HashSet<>();
        Set<BlockPos> bridgedDocks = new HashSet<>();
        BlockPos cur = start;
        Vector3f arriveDir = null; // travel direction arriving at `cur`
        boolean first = true;
        // The walk stops after adj.size() + 2 iterations. Bridge hops also use up iterations.
        for (int step = 0, cap = adj.size() + 2; step < cap; step++) {
            List<TrackConnection> cand = adj.get(cur);
            TrackConnection next = null;
            // Ties keep the earlier candidate, because the comparison is strict. With no arrival
            // direction every dot is 1, so the first unused connection wins.
            float bestDot = -Float.MAX_VALUE;
            if (cand != null) {
                for (TrackConnection c : cand) {
                    if (used.contains(c)) continue;
                    Vector3f out = outgoingDir(level, c, cur);
                    if (out == null) continue;
                    float dot = arriveDir == null ? 1f : arriveDir.dot(out);
                    if (dot > bestDot) { bestDot = dot; next = c; }
                }
            }
            if (next == null) {
                BlockPos bridged = null;
                // The walk hops to another port of a structure at cur that still has unused
                // connections. Hidden anchors and docks already bridged are skipped, so it cannot
                // bounce back and forth.
                for (BlockPos dock : CoasterLayouts.structurePorts(level, cur)) {
                    if (dock.equals(cur) || bridgedDocks.contains(dock)
                            || (level.getBlockEntity(dock) instanceof TrackAnchorBlockEntity be
                            && be.isHiddenAnchor())) continue;
                    List<TrackConnection> da = adj.get(dock);
                    if (da == null) continue;
                    boolean hasUnused = false;
                    for (TrackConnection c : da) {
                        if (!used.contains(c)) { hasUnused = true; break; }
                    }
                    if (hasUnused) { bridged = dock; break; }
                }
                if (bridged == null) break;
                // Both ends are marked so neither becomes a hop target again.
                bridgedDocks.add(cur);
                bridgedDocks.add(bridged);
                // The seam sits after the last sample, so the jump to the next piece's first
                // sample becomes a breakSeg segment, not a slope.
                if (!positions.isEmpty()) breakAfter.add(positions.size() - 1);
                cur = bridged;
                arriveDir = null;
                // After a hop nothing repeats the previous sample, so the first sample of the next
                // connection is kept.
                first = true;
                continue;
            }
            used.add(next);
            appendConnection(level, next, cur, positions, upY, first);
            first = false;
            BlockPos far = next.other(cur);
            arriveDir = outgoingDir(level, next, far);
            // outgoingDir(far) points back into the connection, so negating it gives the direction
            // of travel on arrival at far.
            if (arriveDir != null) arriveDir.negate(); // travel direction arriving at `far` = -outgoing-from-far
            cur = far;
            if (cur.equals(start)) break; // closed loop
        }

        return finish(positions, upY, breakAfter);
    }

    private static boolean isHiddenAnchor(ServerLevel level, BlockPos p) {
        return level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be && be.isHiddenAnchor();
    }

    /** Unit travel direction leaving `end` along connection `c`, or null if the geometry is
     *  missing or the spline barely moves near that end. */
    private static Vector3f outgoingDir(ServerLevel level, TrackConnection c, BlockPos end) {
        ConnectionGeometry.Hermite h = ConnectionGeometry.of(level, c);
        if (h == null) return null;
        boolean atA = c.a().equals(end);
        float t0 = atA ? 0f : 1f;
        // The chord spans 4% of the parameter range from the end.
        float t1 = atA ? 0.04f : 0.96f; // INSIDE the spline at the end that `end` sits at
        Vector3f startPos = CubicHermiteSpline.position(h.pA(), h.mA(), h.pB(), h.mB(), t0);
        Vector3f endPos = CubicHermiteSpline.position(h.pA(), h.mA(), h.pB(), h.mB(), t1);
        Vector3f d = endPos.sub(startPos); // short chord from the endpoint inward
        // A near-zero chord returns null, and the walk then never takes that connection from this
        // end.
        if (d.lengthSquared() < 1e-9f) return null;
        return d.normalize();
    }

    /** Append connection `c`'s spline samples, oriented to depart from `from`. The first sample
     *  is skipped unless {@code includeFirst}, since it repeats the previous connection's last. */
    private static void appendConnection(ServerLevel level, TrackConnection c, BlockPos from,
                                         List<Vector3f> positions, List<Float> upY,
                                         boolean includeFirst) {
        ConnectionGeometry.Hermite h = ConnectionGeometry.of(level, c);
        // Without geometry nothing is appended, though the walk has already marked the connection
        // used.
        if (h == null) return;
        var frames = SplineFrame.build(h.pA(), h.mA(), h.pB(), h.mB(), h.qA(), h.qB(), FRAME_SAMPLES);
        boolean atA = c.a().equals(from);
        for (int i = 0; i <= FRAME_SAMPLES; i++) {
            if (i == 0 && !includeFirst) continue;
            // Leaving from b, t runs from 1 to 0, so samples stay in travel order.
            float t = atA ? (i / (float) FRAME_SAMPLES) : (1f - i / (float) FRAME_SAMPLES);
            positions.add(CubicHermiteSpline.position(h.pA(), h.mA(), h.pB(), h.mB(), t));
            upY.add(SplineFrame.at(frames, t).up().y);
        }
    }

    /** Build the parallel arrays (y/upY length n; pitch/heading/headingValid/breakSeg length n-1).
     *  Pitch is the sine of each segment's slope; a near-vertical or degenerate segment has no
     *  defined heading and is flagged invalid; segments after a seam are marked in breakSeg. */
    private static PathProfile finish(List<Vector3f> positions, List<Float> upY,
                                      Set<Integer> breakAfter) {
        int n = positions.size();
        float[] y = new float[n];
        float[] up = new float[n];
        for (int i = 0; i < n; i++) {
            y[i] = positions.get(i).y;
            up[i] = upY.get(i);
        }
        // This is 0 when there are no positions, which keeps every segment array empty.
        int m = Math.max(0, n - 1);
        float[] pitch = new float[m];
        float[] heading = new float[m];
        boolean[] headingValid = new boolean[m];
        boolean[] breakSeg = new boolean[m];
        for (int i = 0; i < m; i++) {
            // A seam segment keeps pitch 0 and an invalid heading, so it ends a vertical run and
            // also resets helix counting.
            if (breakAfter.contains(i)) {
                breakSeg[i] = true;
                continue;
            }
            Vector3f d = new Vector3f(positions.get(i + 1)).sub(positions.get(i));
            float len = d.length();
            if (len < 1e-5f) continue; // coincident samples: leave pitch 0, heading invalid
            // For example, d = (3, 4, 0) has length 5, giving pitch 0.8.
            pitch[i] = d.y / len;
            float horiz = (float) Math.sqrt(d.x * d.x + d.z * d.z);
            // For example, horiz = 0.1 × len is below the 0.15 threshold, so the heading is left
            // undefined.
            if (horiz >= HEADING_HORIZ_MIN * len) {
                // atan2(x, z) puts heading 0 along +Z.
                heading[i] = (float) Math.atan2(d.x, d.z);
                headingValid[i] = true;
            }
        }
        return new PathProfile(y, pitch, heading, headingValid, up, breakSeg);
    }
}
