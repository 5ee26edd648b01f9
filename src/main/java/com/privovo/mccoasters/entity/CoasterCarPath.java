package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientCoasterLayouts;
import com.privovo.mccoasters.client.ClientSwitchGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.ConnectionGeometry;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.DropTrackRouting;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SlideTrackRouting;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRouting;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TiltTrackRouting;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import com.privovo.mccoasters.track.TurntableTrackRouting;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A car's place on the track graph: the connection it rides, the anchor it counts from (forward is
 * away from that anchor), the arc length from it, and the signed speed in blocks a second. It moves
 * along the splines and picks the next connection at each anchor: switches, the drop, tilt,
 * turntable and slide machines, else the straightest way on. Also the per-connection statics the
 * renderers and the collision code share. Works on the server and the client level alike.
 */
public final class CoasterCarPath {

    /** Where a car sits: the connection, the anchor it counts from and the arc length from it. */
    public record CarFrame(TrackConnection connection, BlockPos fromAnchor, float arcLength) {}

    /** A world pose: the spline point and the car orientation (local -Z forward, +Y up). */
    public record Pose(Vec3 position, Quaternionf orientation) {}

    /**
     * One point of the path: car axes (forward = path forward) and the curvature vector. The
     * car entity reads it for its pose, the g-forces it feels and its wet check.
     */
    record Sample(Vec3 position, Vector3f forward, Vector3f right, Vector3f up,
                  Quaternionf orientation, Vector3f curvature) {}

    /** A connection's spline, arc table and frames, oriented from its canonical a to b. */
    record Geo(TrackConnection canon, ConnectionGeometry.Hermite h,
               SplineArcLength.LookupTable table, SplineFrame.Cache frames) {
        /** Arc length of the whole connection, in blocks. */
        float length() { return table.totalLength(); }
    }

    /** Samples per connection for the arc table and the frame cache. */
    private static final int SAMPLES = 32;
    /** Bound on connections crossed in one move or walk. */
    private static final int MAX_HOPS = 64;

    private TrackConnection connection;
    /** One end of {@link #connection}; forward runs away from it. */
    private BlockPos fromAnchor;
    /** Blocks along the connection from {@link #fromAnchor}. */
    private float arcLength;
    /** Blocks a second; positive runs forward, away from {@link #fromAnchor}. */
    private float velocity;

    /** A path at the given place; {@code fromAnchor} must be an end of {@code connection}. */
    public CoasterCarPath(TrackConnection connection, BlockPos fromAnchor, float arcLength, float velocity) {
        this.connection = connection;
        this.fromAnchor = fromAnchor;
        this.arcLength = arcLength;
        this.velocity = velocity;
    }

    // Accessors, read by the car entity and by the coupling, sensor and render code.
    public TrackConnection connection() { return connection; }
    public BlockPos fromAnchor() { return fromAnchor; }
    public float arcLength() { return arcLength; }
    public float velocity() { return velocity; }
    public void setVelocity(float v) { velocity = v; }

    /** An independent copy, so a trial move or walk leaves this path where it is. */
    public CoasterCarPath copy() { return new CoasterCarPath(connection, fromAnchor, arcLength, velocity); }

    /** The place without the speed: the car's track frame, and the target of a seek. */
    public CarFrame frame() { return new CarFrame(connection, fromAnchor, arcLength); }

    // ---- Geometry ----------------------------------------------------------------------------

    /** Per side (each has its own thread), rebuilt every game tick since anchors animate. */
    private static final class GeoCache {
        /** Compared by identity; another level clears the map as a new tick does. */
        Level level;
        /** Game time the map was filled at; the initial value never matches a real tick. */
        long tick = Long.MIN_VALUE;
        final Map<TrackConnection, Geo> map = new HashMap<>();
    }
    private static final GeoCache SERVER_GEO = new GeoCache();
    private static final GeoCache CLIENT_GEO = new GeoCache();

    /**
     * The connection's geometry this tick, or null when an anchor is missing. The car entity
     * also calls it to check that a car's connection still has geometry.
     */
    @Nullable
    static Geo geo(Level level, TrackConnection conn) {
        GeoCache c = level.isClientSide ? CLIENT_GEO : SERVER_GEO;
        long now = level.getGameTime();
        // A new tick or another level drops every entry, so moved or animated anchors are
        // picked up on the next call.
        if (c.level != level || c.tick != now) {
            c.level = level;
            c.tick = now;
            c.map.clear();
        }
        // Keyed by the canonical form, so either direction of a connection shares one entry. A
        // null result is stored too, so a broken connection is not rebuilt within the tick.
        TrackConnection canon = conn.canonical();
        if (!c.map.containsKey(canon)) c.map.put(canon, buildGeo(level, canon));
        return c.map.get(canon);
    }

    @Nullable
    private static Geo buildGeo(Level level, TrackConnection canon) {
        ConnectionGeometry.Hermite h = ConnectionGeometry.of(level, canon);
        if (h == null) return null;
        // A switch arm rides with its sliding plate. The lookup is by side: the saved graph on the
        // server, the synced copy on the client.
        SwitchRecord sw = level instanceof ServerLevel sl
                ? SwitchGraph.get(sl).byBranch(canon) : ClientSwitchGraph.byBranch(canon);
        if (sw != null) {
            CoasterType type = level instanceof ServerLevel sl
                    ? CoasterLayouts.get(sl).typeOf(canon) : ClientCoasterLayouts.typeOf(canon);
            // Sampled at whole ticks (partial tick 0), the same on both sides. Both ends shift by
            // the same offset; the tangents and orientations stay as they are.
            Vector3f off = SwitchMachineBlock.slideOffset(sw, canon, type.gauge(), level.getGameTime(), 0f);
            h = new ConnectionGeometry.Hermite(new Vector3f(h.pA()).add(off), h.mA(),
                    new Vector3f(h.pB()).add(off), h.mB(), h.qA(), h.qB());
        }
        return build(canon, h);
    }

    /** Arc table and frame cache for a Hermite, both at {@link #SAMPLES}. */
    private static Geo build(TrackConnection canon, ConnectionGeometry.Hermite h) {
        return new Geo(canon, h, SplineArcLength.build(h.pA(), h.mA(), h.pB(), h.mB(), SAMPLES),
                SplineFrame.build(h.pA(), h.mA(), h.pB(), h.mB(), h.qA(), h.qB(), SAMPLES));
    }

    /** The path's point, axes and curvature now, or null without geometry. */
    @Nullable
    Sample sample(Level level) {
        Geo g = geo(level, connection);
        return g == null ? null : sampleAt(g, fromAnchor, arcLength);
    }

    /** Length of the current connection, or 0 without geometry. */
    float connectionLength(Level level) {
        Geo g = geo(level, connection);
        return g == null ? 0f : g.length();
    }

    /** The sample {@code arc} blocks from {@code from}, one end of the connection. */
    private static Sample sampleAt(Geo g, BlockPos from, float arc) {
        // The geometry runs from the canonical a; counted from b, the distance is mirrored.
        boolean fromA = from.equals(g.canon().a());
        float s = fromA ? arc : g.length() - arc;
        float t = SplineArcLength.tAtLength(g.table(), s);
        ConnectionGeometry.Hermite h = g.h();
        Vector3f p = CubicHermiteSpline.position(h.pA(), h.mA(), h.pB(), h.mB(), t);
        SplineFrame.Frame f = SplineFrame.at(g.frames(), t);
        // Counted from b, the car faces the other way: forward and right flip, up stays, so the
        // axes stay right-handed.
        float sign = fromA ? 1f : -1f;
        Vector3f fwd = new Vector3f(f.tangent()).mul(sign);
        Vector3f right = new Vector3f(f.right()).mul(sign);
        Vector3f up = new Vector3f(f.up());
        return new Sample(new Vec3(p.x, p.y, p.z), fwd, right, up, orientation(fwd, right, up),
                CubicHermiteSpline.curvatureVector(h.pA(), h.mA(), h.pB(), h.mB(), t));
    }

    /** The car orientation whose -Z is {@code fwd}, +Y {@code up} and +X {@code right}. */
    static Quaternionf orientation(Vector3f fwd, Vector3f right, Vector3f up) {
        // The matrix columns are the car's local X, Y and Z axes in world space.
        return new Quaternionf().setFromNormalized(new Matrix3f(right, up, new Vector3f(fwd).negate())).normalize();
    }

    // ---- Moving and routing ------------------------------------------------------------------

    /**
     * Moves {@code ds} blocks along the track (negative = backward), crossing anchors by
     * {@link #route}; each anchor crossed goes to {@code passed}. Returns false when the track
     * ends first, leaving the path at that end.
     */
    boolean advance(float ds, Level level, @Nullable Consumer<BlockPos> passed) {
        arcLength += ds;
        // Each pass crosses one anchor; a long move over short connections takes several.
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            Geo g = geo(level, connection);
            if (g == null) return false;
            float len = g.length();
            // Within the current connection: the move is done.
            if (arcLength >= 0f && arcLength <= len) return true;
            // Past the far end the car meets the other anchor; below 0 it backs into fromAnchor.
            boolean ahead = arcLength > len;
            BlockPos at = ahead ? connection.other(fromAnchor) : fromAnchor;
            TrackConnection next = route(level, connection, at);
            Geo ng = next == null ? null : geo(level, next);
            if (ng == null) {
                // No way on: the car stops at the end it reached.
                arcLength = ahead ? len : 0f;
                return false;
            }
            if (passed != null) passed.accept(at);
            BlockPos entry = entryOf(level, next, at);
            if (ahead) {
                // The overshoot carries into the next connection, counted from the end entered.
                arcLength -= len;
                fromAnchor = entry;
            } else {
                // Backward into the next connection: forward still points back at the junction.
                arcLength += ng.length();
                fromAnchor = next.other(entry);
            }
            connection = next;
        }
        // Hop limit reached (a move far longer than the track pieces): the path is clamped onto
        // the connection it got to and still counts as on the track.
        arcLength = Math.max(0f, Math.min(connectionLength(level), arcLength));
        return true;
    }

    /** The frame {@code distance} blocks behind this one along the track, or null if it ends. */
    @Nullable
    public CarFrame walkBackward(float distance, Level level) {
        // Walked on a copy, so this path does not move; no anchor passes are reported.
        CoasterCarPath p = copy();
        return p.advance(-distance, level, null) ? p.frame() : null;
    }

    /**
     * Walks back up to {@code maxDist} blocks; the distance at which the walk meets
     * {@code target}'s place, or null if it does not within that reach.
     */
    @Nullable
    public Float walkBackwardSeeking(float maxDist, CarFrame target, Level level) {
        return seek(maxDist, target, level, true);
    }

    /**
     * Distance along the track to {@code target}, walking back or ahead up to {@code maxDist};
     * null when the target is not met within that reach. The car entity uses it to find the
     * cars of other trains it touches.
     */
    @Nullable
    Float seek(float maxDist, CarFrame target, Level level, boolean backward) {
        // Walks on local copies of the place, so this path does not move.
        TrackConnection conn = connection;
        BlockPos from = fromAnchor;
        float arc = arcLength;
        float walked = 0f;
        TrackConnection tc = target.connection().canonical();
        for (int hop = 0; hop < MAX_HOPS && walked <= maxDist; hop++) {
            Geo g = geo(level, conn);
            if (g == null) return null;
            float len = g.length();
            if (conn.canonical().equals(tc)) {
                // The target's arc is re-counted from the same end as the walk's.
                float tArc = target.fromAnchor().equals(from) ? target.arcLength() : len - target.arcLength();
                float d = backward ? arc - tArc : tArc - arc;
                // A negative d means the target lies the other way on this connection; the walk
                // goes on, and on a closed circuit may meet it again from the far side.
                if (d >= 0f) return walked + d <= maxDist ? walked + d : null;
            }
            // The rest of this connection in the walking direction.
            walked += backward ? arc : len - arc;
            BlockPos at = backward ? from : conn.other(from);
            TrackConnection next = route(level, conn, at);
            Geo ng = next == null ? null : geo(level, next);
            if (ng == null) return null;
            BlockPos entry = entryOf(level, next, at);
            // Forward stays counted from the far end when walking back, as in advance.
            from = backward ? next.other(entry) : entry;
            arc = backward ? ng.length() : 0f;
            conn = next;
        }
        return null;
    }

    /**
     * The connection a car takes on reaching anchor {@code at} from {@code current}: a machine
     * port asks its machine (null while it moves or is not docked there), a switch entry takes the
     * active arm, a car on an arm passes the entry only from the active arm, and any other anchor
     * continues on the straightest other connection. Null = the track ends.
     */
    @Nullable
    static TrackConnection route(Level level, TrackConnection current, BlockPos at) {
        // Machine ports come first, in this order; the first machine owning the anchor decides,
        // even when its answer is null.
        DropTrackRecord drop = DropTrackRouting.recAtPort(level, at);
        if (drop != null) return DropTrackRouting.nextAtPort(level, drop, at, current);
        TiltTrackRecord tilt = TiltTrackRouting.recAtPort(level, at);
        if (tilt != null) return TiltTrackRouting.nextAtPort(level, tilt, at, current);
        TurntableTrackRecord turn = TurntableTrackRouting.recAtPort(level, at);
        if (turn != null) return TurntableTrackRouting.nextAtPort(level, turn, at, current);
        SlideTrackRecord slide = SlideTrackRouting.recAtPort(level, at);
        if (slide != null) return SlideTrackRouting.nextAtPort(level, slide, at, current);

        TrackConnection cur = current.canonical();
        // switchAt finds a switch only by its entry anchor; the exits route as plain anchors.
        SwitchRecord sw = SwitchRouting.switchAt(level, at);
        if (sw != null) {
            // Arriving from the track before the entry: the car takes the active arm.
            if (!sw.isBranch(cur)) return sw.activeConn();
            // The other arm is slid out of line with the entry.
            if (!sw.activeConn().canonical().equals(cur)) return null;
        }
        List<TrackConnection> ways = new ArrayList<>();
        for (TrackConnection c : connectionsAt(level, at)) {
            TrackConnection cc = c.canonical();
            // Never back the way it came, and at a switch entry never onto an arm.
            if (!cc.equals(cur) && !(sw != null && sw.isBranch(cc))) ways.add(c);
        }
        // A single way on is taken whatever its angle.
        if (ways.size() <= 1) return ways.isEmpty() ? null : ways.get(0);
        // Several ways on: the straightest.
        Vector3f arrive = endTangent(level, cur, at, false);
        TrackConnection best = null;
        float bestDot = -Float.MAX_VALUE;
        for (TrackConnection c : ways) {
            Vector3f leave = endTangent(level, c, at, true);
            // A missing tangent scores -2, below any real dot product, so a way with a known
            // tangent always wins; if none is known, the first way is taken.
            float d = arrive == null || leave == null ? -2f : arrive.dot(leave);
            if (d > bestDot) {
                bestDot = d;
                best = c;
            }
        }
        return best;
    }

    /** Unit tangent of {@code c} at its end {@code at}: leaving it, or arriving into it. */
    @Nullable
    private static Vector3f endTangent(Level level, TrackConnection c, BlockPos at, boolean leaving) {
        Geo g = geo(level, c);
        if (g == null) return null;
        boolean atA = g.canon().a().equals(at);
        Vector3f t = new Vector3f(atA ? g.h().mA() : g.h().mB());
        if (t.lengthSquared() < 1e-8f) return null;
        // The stored tangents point a -> b.
        return atA == leaving ? t.normalize() : t.normalize().negate();
    }

    /** The end of {@code next} a car enters by from {@code at}: {@code at} itself, or across a machine gap the nearer end. */
    private static BlockPos entryOf(Level level, TrackConnection next, BlockPos at) {
        if (next.touches(at)) return at;
        // Across a gap the ends are compared by spline point, or by block centre where an anchor
        // block entity is missing; a tie goes to a.
        Vector3f p = level.getBlockEntity(at) instanceof TrackAnchorBlockEntity be
                ? TrackAnchorBlockEntity.splinePoint(at, be)
                : new Vector3f(at.getX() + 0.5f, at.getY() + 0.5f, at.getZ() + 0.5f);
        return distSq(level, next.a(), p) <= distSq(level, next.b(), p) ? next.a() : next.b();
    }

    private static float distSq(Level level, BlockPos pos, Vector3f p) {
        Vector3f q = level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be
                ? TrackAnchorBlockEntity.splinePoint(pos, be)
                : new Vector3f(pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
        return q.distanceSquared(p);
    }

    /** Connections at an anchor: the saved graph on the server, the client copy otherwise. */
    static List<TrackConnection> connectionsAt(Level level, BlockPos pos) {
        return level instanceof ServerLevel sl
                ? TrackGraph.get(sl).findConnectionsAt(pos)
                : ClientTrackGraph.findConnectionsAt(pos);
    }

    // ---- Per-connection statics --------------------------------------------------------------

    /**
     * The anchor whose segment settings govern {@code c}: A when A's forward tangent points toward
     * B (a right angle counts), otherwise B. Null when an anchor is missing.
     */
    @Nullable
    public static BlockPos outgoingAnchor(Level level, TrackConnection c) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;
        // Only A's tangent is tested, with the same tie rule as SplineRayCast, so both agree on
        // which end a connection starts from.
        Vector3f ab = TrackAnchorBlockEntity.splinePoint(c.b(), beB).sub(TrackAnchorBlockEntity.splinePoint(c.a(), beA));
        Vector3f fwdA = beA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        return fwdA.dot(ab) >= 0f ? c.a() : c.b();
    }

    /** Whether the connection's outgoing anchor floods it (a flume section). */
    public static boolean outgoingFlumeSection(Level level, TrackConnection c) {
        // A missing anchor counts as no flume.
        BlockPos out = outgoingAnchor(level, c);
        return out != null && level.getBlockEntity(out) instanceof TrackAnchorBlockEntity be && be.isFlumeSection();
    }

    /** Whether another connection at {@code anchor} also carries a flume. */
    public static boolean flumeContinuesAt(Level level, TrackConnection self, BlockPos anchor) {
        // Compared canonical, so self is skipped whichever way round it is given.
        TrackConnection s = self.canonical();
        for (TrackConnection c : connectionsAt(level, anchor)) {
            if (!c.canonical().equals(s) && outgoingFlumeSection(level, c)) return true;
        }
        return false;
    }

    /** The outgoing anchor's segment type; NORMAL when an anchor is missing. */
    public static AnchorSegmentType outgoingSegmentType(Level level, TrackConnection c) {
        BlockPos out = outgoingAnchor(level, c);
        return out != null && level.getBlockEntity(out) instanceof TrackAnchorBlockEntity be
                ? be.getSegmentType() : AnchorSegmentType.NORMAL;
    }

    /**
     * The pose at {@code frame} with the anchors' lift and tilt animated to {@code partialTick},
     * so a car on a moving platform follows it. Null when an anchor is missing.
     */
    @Nullable
    public static Pose poseAtPartial(Level level, CarFrame frame, float partialTick) {
        TrackConnection c = frame.connection().canonical();
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;
        // Built fresh, not from the per-tick cache, since the anchors are taken between ticks.
        // No switch slide is added: the client calls this only for tilt and slide platforms.
        ConnectionGeometry.Hermite h = ConnectionGeometry.hermite(
                TrackAnchorBlockEntity.splinePointAnimated(c.a(), beA, partialTick),
                beA.animatedOrientation(partialTick), beA.getTangentMagnitudeScale(),
                TrackAnchorBlockEntity.splinePointAnimated(c.b(), beB, partialTick),
                beB.animatedOrientation(partialTick), beB.getTangentMagnitudeScale());
        Sample s = sampleAt(build(c, h), frame.fromAnchor(), frame.arcLength());
        return new Pose(s.position(), s.orientation());
    }
}
