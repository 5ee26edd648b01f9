package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.wrench.WrenchRotation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared world-space segment resolver for {@link SupportBeam}s.
 *
 * <p>{@link #segment} resolves a beam's endpoints; {@link #iboxMountAt} resolves the
 * I-box rail seat. Both spline paths share {@link #sampleSpline}, so they use the
 * same Hermite and frame evaluation.
 */
public final class SupportBeamGeometry {

    private SupportBeamGeometry() {}

    /** Beam-vs-beam recursion cap — prevents infinite loops from a malformed cycle. */
    public static final int MAX_DEPTH = 8;

    public record Segment(Vec3 a, Vec3 b, float radius) {}

    /**
     * Resolve a beam to its world-space segment, or {@code null} if either endpoint
     * can't be resolved (e.g. refers to a beam id that doesn't exist).
     */
    @Nullable
    public static Segment segment(BlockGetter level, SupportGraphView graph, SupportBeam beam) {
        return segment(level, graph, beam, MAX_DEPTH);
    }

    @Nullable
    private static Segment segment(BlockGetter level, SupportGraphView graph, SupportBeam beam, int depth) {
        // Each nested beam reference costs one level, so a beam cycle ends in null instead of
        // unbounded recursion. With MAX_DEPTH 8, the queried beam plus a chain of up to seven
        // referenced beams can resolve.
        if (depth <= 0) return null;
        Vec3 a = resolveEndpoint(level, graph, beam.a(), depth);
        Vec3 b = resolveEndpoint(level, graph, beam.b(), depth);
        if (a == null || b == null) return null;
        return new Segment(a, b, beam.thickness().radius);
    }

    @Nullable
    public static Vec3 resolveEndpoint(BlockGetter level, SupportGraphView graph, SupportEndpoint ep, int depth) {
        if (ep instanceof SupportEndpoint.BlockEndpoint be) {
            return resolveBlock(level, be.pos(), be.face());
        }
        if (ep instanceof SupportEndpoint.BeamEndpoint be) {
            // A depth of 1 here would pass 0 into segment(), which returns null anyway. This check
            // keeps direct callers in range.
            if (depth <= 0) return null;
            SupportBeam target = graph.byId(be.beamId());
            if (target == null) return null;
            Segment seg = segment(level, graph, target, depth - 1);
            if (seg == null) return null;
            // t is clamped before the lerp, so an out-of-range stored value still lands on the
            // beam. For example, t = 0.5 gives the midpoint.
            return seg.a().lerp(seg.b(), clamp01(be.t()));
        }
        if (ep instanceof SupportEndpoint.SplineEndpoint se) {
            return resolveSpline(level, se.connection(), se.t());
        }
        // Endpoint types not handled above resolve to null.
        return null;
    }

    /**
     * Spline anchor — evaluates the connection's Hermite at {@code t} and lifts the
     * world point along the local frame's up direction by
     * {@link TrackGeometry#spineAttachY} for the connection's coaster type.
     */
    @Nullable
    private static Vec3 resolveSpline(BlockGetter level, TrackConnection conn, float t) {
        SplineSample s = sampleSpline(level, conn, t);
        if (s == null) return null;
        float attachY = TrackGeometry.spineAttachY(AnchorSpine.typeOfConnection(level, conn));
        // Lift the spline point along the local up vector by the spine attach offset.
        Vector3f up = s.frame().up();
        // The position is copied first so the sampled vector is left untouched.
        Vector3f p = new Vector3f(s.pos());
        p.add(up.x * attachY, up.y * attachY, up.z * attachY);
        return new Vec3(p.x, p.y, p.z);
    }

    /** Result of one {@link #sampleSpline} call: position and frame. */
    private record SplineSample(Vector3f pos, SplineFrame.Frame frame) {}

    /**
     * Hermite position and {@link SplineFrame} frame at parameter {@code t} (clamped
     * to [0, 1]) on the connection's spline, or {@code null} if either anchor BE is
     * missing. Shared by {@link #resolveSpline} and {@link #iboxMountAt}.
     */
    @Nullable
    private static SplineSample sampleSpline(BlockGetter level, TrackConnection conn, float t) {
        BlockPos posA = conn.a();
        BlockPos posB = conn.b();
        if (!(level.getBlockEntity(posA) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(posB) instanceof TrackAnchorBlockEntity beB)) return null;

        Vector3f pA = TrackAnchorBlockEntity.splinePoint(posA, beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(posB, beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();

        // This orientation rule must match SplineRayCast.nearest, so a picked t resolves to the
        // same point here. t = 0 is the outgoing anchor, not necessarily conn.a().
        boolean aIsOutgoing;
        {
            Vector3f ab = new Vector3f(pB).sub(pA);
            Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            aIsOutgoing = fwdA.dot(ab) >= 0f;
        }
        Vector3f pFrom = aIsOutgoing ? pA : pB;
        Vector3f pTo = aIsOutgoing ? pB : pA;
        Quaternionf qFrom = aIsOutgoing ? qA : qB;
        Quaternionf qTo = aIsOutgoing ? qB : qA;
        float scaleFrom = (aIsOutgoing ? beA : beB).getTangentMagnitudeScale();
        float scaleTo = (aIsOutgoing ? beB : beA).getTangentMagnitudeScale();

        // Orient each anchor's local tangent along the chord direction and scale it
        // by the default magnitude to form the Hermite tangents.
        Vector3f toward = new Vector3f(pTo).sub(pFrom);
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pFrom, pTo);
        Vector3f fwdF = qFrom.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdF.dot(toward) < 0f) fwdF.negate();
        Vector3f mFrom = new Vector3f(fwdF).mul(mag * scaleFrom);
        Vector3f fwdT = qTo.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdT.dot(toward) < 0f) fwdT.negate();
        Vector3f mTo = new Vector3f(fwdT).mul(mag * scaleTo);

        // t is clamped before both the position and the frame lookup, so they refer to the same
        // parameter.
        float tc = clamp01(t);
        Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, tc);
        SplineFrame.Cache frames = SplineFrame.build(pFrom, mFrom, pTo, mTo, qFrom, qTo, 32);
        SplineFrame.Frame frame = SplineFrame.at(frames, tc);
        return new SplineSample(p, frame);
    }

    /**
     * Resolve the I-box rail seat for an {@code ep} that lies on an I-box-style
     * track, or {@code null} when {@code ep} isn't one (non-IBOX, beam-anchored, or
     * missing BE). Block endpoints use the anchor's orientation; spline endpoints use
     * the spline frame at {@code t}.
     */
    @Nullable
    public static IBoxMount iboxMountAt(BlockGetter level, SupportEndpoint ep) {
        if (ep instanceof SupportEndpoint.BlockEndpoint be) {
            if (!(level.getBlockEntity(be.pos()) instanceof TrackAnchorBlockEntity anchor)) return null;
            CoasterType type = AnchorSpine.typeOfAnchor(level, be.pos());
            // Only IBOX-style tracks get a seat. Other styles return null even when the block is
            // an anchor.
            if (type.style() != TrackStyle.IBOX) return null;
            Quaternionf q = anchor.getOrientation();
            // Right comes from local +X, while up and tangent use the WrenchRotation local axes.
            Vector3f right = q.transform(new Vector3f(1, 0, 0));
            Vector3f up = q.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));
            Vector3f tan = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            return mountFor(type.gauge(), right, up, tan);
        }
        if (ep instanceof SupportEndpoint.SplineEndpoint se) {
            // The style is checked before sampling, so non-IBOX connections skip building the
            // spline and frames.
            CoasterType type = AnchorSpine.typeOfConnection(level, se.connection());
            if (type.style() != TrackStyle.IBOX) return null;
            SplineSample s = sampleSpline(level, se.connection(), se.t());
            if (s == null) return null;
            return mountFor(type.gauge(), s.frame().right(), s.frame().up(), s.frame().tangent());
        }
        return null;
    }

    /**
     * Build an {@link IBoxMount} from a frame and gauge, with seat dimensions scaled
     * by the gauge's tube scale.
     */
    private static IBoxMount mountFor(TrackGauge g, Vector3f right, Vector3f up, Vector3f tan) {
        // The seat width is the rail offset plus a margin scaled by tubeScale. For example,
        // tubeScale 2 gives halfH 0.22, halfLen 0.24 and a margin of 0.14.
        float halfW = TrackGeometry.railHalfOffset(g) + TrackGeometry.IBOX_RAIL_FLANGE_HALF_W * g.tubeScale();
        float halfH = TrackGeometry.IBOX_MOUNT_HALF_H * g.tubeScale();
        float halfLen = 0.12f * g.tubeScale();
        // The axes are copied so the mount does not share vectors with the frame it came from.
        return new IBoxMount(new Vector3f(right), new Vector3f(up), new Vector3f(tan),
                halfW, halfH, halfLen);
    }

    /**
     * I-box rail seat frame.
     * <ul>
     *   <li>{@code right}, {@code up} and {@code tan} are the frame axes at the mount.</li>
     *   <li>{@code halfW / halfH / halfLen} are the seat box's half-extents.</li>
     * </ul>
     */
    public record IBoxMount(Vector3f right, Vector3f up, Vector3f tan,
                            float halfW, float halfH, float halfLen) {}

    private static Vec3 resolveBlock(BlockGetter level, BlockPos pos, Direction face) {
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor) {
            // Anchors resolve to their spine attach point.
            return AnchorSpine.attachPoint(level, pos, anchor);
        }
        // Generic block — put the beam end on the given face of the cell.
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        // The point is the centre of the given face. For example, pos (10, 64, −3) with UP gives
        // (10.5, 65.0, −2.5).
        double fx = cx + face.getStepX() * 0.5;
        double fy = cy + face.getStepY() * 0.5;
        double fz = cz + face.getStepZ() * 0.5;
        return new Vec3(fx, fy, fz);
    }

    private static float clamp01(float t) {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }
}
