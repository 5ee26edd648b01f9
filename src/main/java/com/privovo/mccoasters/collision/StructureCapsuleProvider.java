package com.privovo.mccoasters.collision;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CapsuleAabb;
import com.privovo.mccoasters.track.ObbAabb;
import com.privovo.mccoasters.track.PlankGeometry;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Builds + caches the per-level capsule list (beams + rails) and serves
 * {@link #capsulesNear} queries. Cache is keyed by server tick, so a fresh
 * build happens on the next tick. */
public final class StructureCapsuleProvider {

    private StructureCapsuleProvider() {}

    /** Collision shape: either a rounded segment (capsule) or an oriented box
     *  (wooden planks, wrecks, rail boxes) tested against AABBs via the box test. */
    public record StructureCapsule(Vec3 a, Vec3 b, double radius, boolean climbable, Obb obb) {
        public StructureCapsule(Vec3 a, Vec3 b, double radius) { this(a, b, radius, false, null); }
        public StructureCapsule(Vec3 a, Vec3 b, double radius, boolean climbable) { this(a, b, radius, climbable, null); }

        /** Orthonormal basis + half-extents: {@code center}, {@code right},
         *  {@code up}, {@code tangent}, half-width/height/length. */
        public record Obb(Vec3 center, Vec3 right, Vec3 up, Vec3 tangent,
                           double hw, double hh, double hl) {}

        /** Wraps an OBB as a capsule along its tangent axis with the larger
         *  cross half-extent as radius; {@link #intersect} diverts it to the
         *  OBB-vs-AABB test. */
        public static StructureCapsule box(Obb o) {
            Vec3 a = o.center().subtract(o.tangent().scale(o.hl()));
            Vec3 b = o.center().add(o.tangent().scale(o.hl()));
            // intersect and bounds never read a, b or radius when obb is set. The segment fields
            // are only for callers that read them directly.
            return new StructureCapsule(a, b, Math.max(o.hw(), o.hh()), false, o);
        }

        /** Push of this collider against a world AABB. OBB colliders use the
         *  rotated-box test; segment colliders use the capsule test. */
        public CapsuleAabb.Push intersect(AABB box) {
            if (obb != null) {
                return ObbAabb.intersect(obb.center(), obb.right(), obb.up(), obb.tangent(),
                        obb.hw(), obb.hh(), obb.hl(), box);
            }
            return CapsuleAabb.intersectCapsuleAabb(a, b, radius, box);
        }

        public AABB bounds() {
            if (obb != null) {
                // World extents of a rotated OBB (standard axis-projection sum):
                // hw·|r| + hh·|u| + hl·|t| per component.
                double ex = obb.hw() * Math.abs(obb.right().x)
                        + obb.hh() * Math.abs(obb.up().x) + obb.hl() * Math.abs(obb.tangent().x);
                double ey = obb.hw() * Math.abs(obb.right().y)
                        + obb.hh() * Math.abs(obb.up().y) + obb.hl() * Math.abs(obb.tangent().y);
                double ez = obb.hw() * Math.abs(obb.right().z)
                        + obb.hh() * Math.abs(obb.up().z) + obb.hl() * Math.abs(obb.tangent().z);
                Vec3 c = obb.center();
                return new AABB(c.x - ex, c.y - ey, c.z - ez, c.x + ex, c.y + ey, c.z + ez);
            }
            // The segment's box is grown by radius on every side.
            return new AABB(Math.min(a.x, b.x) - radius, Math.min(a.y, b.y) - radius, Math.min(a.z, b.z) - radius,
                    Math.max(a.x, b.x) + radius, Math.max(a.y, b.y) + radius, Math.max(a.z, b.z) + radius);
        }
    }

    /** Per-tick snapshot of every structural capsule in one dimension; a query
     *  walks the list and culls by bounds. */
    private record CachedFrame(long tick, List<StructureCapsule> all) {}
    /**
     * Each dimension has one entry, and it is replaced whole when the tick changes. The structural
     * query and the full query share it.
     */
    private static final Map<ResourceKey<Level>, CachedFrame> CACHE = new ConcurrentHashMap<>();

    /** Boxes per rail span. */
    private static final int RAIL_SAMPLES = 16;

    /** Client-side capsule source; empty until the client registers one. */
    private static volatile Function<AABB, List<StructureCapsule>> CLIENT_FETCHER = q -> List.of();

    public static void registerClientFetcher(Function<AABB, List<StructureCapsule>> fetcher) {
        // The last registration wins. The field is volatile so that query threads see the new
        // fetcher.
        CLIENT_FETCHER = fetcher;
    }

    /** Capsules + OBBs whose bounds meet {@code query}. Server builds + caches
     *  per tick and adds the wreck boxes near the query; a logical CLIENT calls
     *  the registered fetcher; anything else gets empty. */
    public static List<StructureCapsule> capsulesNear(Level level, AABB query) {
        // On the client, the fetcher's list is returned as is. No bounds filtering or wreck boxes
        // are added here.
        if (level.isClientSide) {
            return CLIENT_FETCHER.apply(query);
        }
        // A level that is neither client-side nor a ServerLevel gets an empty list.
        if (!(level instanceof ServerLevel sl)) return List.of();
        long tick = sl.getServer().getTickCount();
        ResourceKey<Level> dim = sl.dimension();
        CachedFrame cached = CACHE.get(dim);
        List<StructureCapsule> all;
        // The cache is only valid for the same server tick. Graph edits made earlier in a tick
        // stay unseen until the next tick, unless invalidate runs first.
        if (cached != null && cached.tick == tick) {
            all = cached.all;
        } else {
            all = buildAll(sl);
            CACHE.put(dim, new CachedFrame(tick, all));
        }
        List<StructureCapsule> hits = new ArrayList<>();
        for (StructureCapsule c : all) {
            // Bounds are recomputed for every capsule on every query, so the cost grows with the
            // size of the whole list.
            if (c.bounds().intersects(query)) hits.add(c);
        }
        // Wreck boxes are never cached. They are looked up on every query, so a moving wreck is
        // always at its current pose.
        addWreckBoxes(level, query, hits);
        return hits;
    }

    /** STRUCTURAL capsules only (beams + rails) — NO wreck boxes. Server-only. */
    public static List<StructureCapsule> structuralCapsulesNear(Level level, AABB query) {
        // Client levels are not ServerLevels, so they always get an empty list here.
        if (!(level instanceof ServerLevel sl)) return List.of();
        long tick = sl.getServer().getTickCount();
        ResourceKey<Level> dim = sl.dimension();
        CachedFrame cached = CACHE.get(dim);
        List<StructureCapsule> all;
        if (cached != null && cached.tick == tick) {
            all = cached.all;
        } else {
            all = buildAll(sl);
            CACHE.put(dim, new CachedFrame(tick, all));
        }
        List<StructureCapsule> hits = new ArrayList<>();
        for (StructureCapsule c : all) {
            if (c.bounds().intersects(query)) hits.add(c);
        }
        return hits;
    }

    /** Adds the box of each live wreck whose bounds meet the query. */
    private static void addWreckBoxes(Level level, AABB query, List<StructureCapsule> out) {
        // The entity search is inflated so that wrecks whose oriented box reaches into the query
        // are still found. The exact test on the wreck's own bounds follows.
        for (var w : level.getEntitiesOfClass(WreckedCarEntity.class,
                query.inflate(1.5), e -> !e.isRemoved())) {
            StructureCapsule cap = wreckCapsule(w);
            if (cap != null && cap.bounds().intersects(query)) out.add(cap);
        }
    }

    /** A wreck's collision body as an oriented box, built from the cart's
     *  hitbox shape and body orientation. Null when the wreck has no design
     *  or no filled cells. */
    public static StructureCapsule wreckCapsule(WreckedCarEntity w) {
        CartDesign d = w.design();
        // Null is returned when there is nothing to collide with, and callers must check for it.
        if (d == null || d.filledCount() == 0) return null;
        CartDesign.CollisionBox box = d.collisionBox();
        var o = com.privovo.mccoasters.entity.CartHitbox.worldObbOf(w.position(),
                w.bodyOrientation(1f),
                new com.privovo.mccoasters.entity.CartHitbox.HitboxShape(
                        box.length(), box.width(), box.height(), box.bottomInset(),
                        box.centerX(), box.centerZ()));
        return StructureCapsule.box(new StructureCapsule.Obb(o.center(), o.right(), o.up(),
                o.tangent(), o.hw(), o.hh(), o.hl()));
    }

    private static Vec3 rot(org.joml.Quaternionf q, float x, float y, float z) {
        var v = q.transform(new org.joml.Vector3f(x, y, z));
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Removing the entry forces a rebuild on the next query, even within the same tick.
     */
    public static void invalidate(ResourceKey<Level> dim) {
        CACHE.remove(dim);
    }

    /** Collision shape of one beam segment. Non-wooden beams (and wooden ones
     *  without a usable plank basis) are capsules; a wooden beam is the plank's
     *  oriented box, with a capsule twin along its length as its bounds hull. */
    public static StructureCapsule beamCapsule(SupportBeam beam, SupportBeamGeometry.Segment seg) {
        if (!beam.isWooden()) {
            return new StructureCapsule(seg.a(), seg.b(), seg.radius(), beam.hasLadder());
        }
        Vec3[] basis = PlankGeometry.basis(seg.a(), seg.b(), beam.roll());
        // When no plank basis is available, a wooden beam falls back to a plain capsule, keeping
        // its ladder flag.
        if (basis == null) {
            return new StructureCapsule(seg.a(), seg.b(), seg.radius(), beam.hasLadder());
        }
        float[] he = PlankGeometry.halfExtents(beam.thickness());
        // The exact plank OBB; the capsule twin is its matching bounds hull.
        Vec3 center = seg.a().add(seg.b()).scale(0.5);
        // The OBB is centred on the segment midpoint, with half its length along the tangent axis.
        double hl = seg.a().distanceTo(seg.b()) * 0.5;
        StructureCapsule.Obb obb = new StructureCapsule.Obb(
                center, basis[0], basis[1], basis[2], he[0], he[1], hl);
        Vec3 ca = center.subtract(basis[2].scale(hl));
        Vec3 cb = center.add(basis[2].scale(hl));
        return new StructureCapsule(ca, cb, Math.max(he[0], he[1]), beam.hasLadder(), obb);
    }

    /** Walk every beam with a segment and every track connection
     *  ({@value #RAIL_SAMPLES} rail boxes each), building the full capsule list. */
    private static List<StructureCapsule> buildAll(ServerLevel sl) {
        List<StructureCapsule> out = new ArrayList<>();
        SupportGraph sg = SupportGraph.get(sl);
        for (SupportBeam beam : sg.getAll()) {
            SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(sl, sg, beam);
            // Beams with no segment add nothing.
            if (seg == null) continue;
            out.add(beamCapsule(beam, seg));
        }
        TrackGraph tg = TrackGraph.get(sl);
        for (TrackConnection conn : tg.getAll()) {
            addRailCapsules(sl, conn, out);
        }
        return out;
    }

    /** Rebuilds one connection's Hermite span from its two anchors and adds
     *  its rail boxes. Skipped unless both ends are track anchors. */
    private static void addRailCapsules(ServerLevel sl, TrackConnection conn, List<StructureCapsule> out) {
        net.minecraft.core.BlockPos posA = conn.a();
        net.minecraft.core.BlockPos posB = conn.b();
        // If either end is not a track anchor, the span adds no boxes.
        if (!(sl.getBlockEntity(posA) instanceof TrackAnchorBlockEntity beA)) return;
        if (!(sl.getBlockEntity(posB) instanceof TrackAnchorBlockEntity beB)) return;

        org.joml.Vector3f pA = TrackAnchorBlockEntity.splinePoint(posA, beA);
        org.joml.Vector3f pB = TrackAnchorBlockEntity.splinePoint(posB, beB);

        org.joml.Quaternionf qA = beA.animatedOrientation();
        org.joml.Quaternionf qB = beB.animatedOrientation();
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        // Orient the span so A's tangent points toward B; all endpoint data
        // swaps together.
        org.joml.Vector3f ab = new org.joml.Vector3f(pB).sub(pA);
        org.joml.Vector3f fwdAraw = qA.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT));
        // If A's tangent faces away from B, the endpoints swap so the span starts at the end whose
        // tangent faces the other end.
        if (fwdAraw.dot(ab) < 0f) {
            org.joml.Vector3f tmpP = pA; pA = pB; pB = tmpP;
            org.joml.Quaternionf tmpQ = qA; qA = qB; qB = tmpQ;
            float tmpS = scaleA; scaleA = scaleB; scaleB = tmpS;
            // The block positions swap too, because the apron checks further down look up flume
            // continuation by posA and posB.
            net.minecraft.core.BlockPos tmpPos = posA; posA = posB; posB = tmpPos;
        }
        // Point both end tangents along the chord.
        org.joml.Vector3f chord = new org.joml.Vector3f(pB).sub(pA);
        org.joml.Vector3f fwdA = qA.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT));
        // Only the tangent vectors are flipped to face along the chord. qA and qB go to the frame
        // builder unchanged.
        if (fwdA.dot(chord) < 0f) fwdA.negate();
        org.joml.Vector3f fwdB = qB.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0f) fwdB.negate();
        // The default magnitude comes from the endpoints and is scaled separately at each end.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        org.joml.Vector3f mA = new org.joml.Vector3f(fwdA).mul(mag * scaleA);
        org.joml.Vector3f mB = new org.joml.Vector3f(fwdB).mul(mag * scaleB);

        // A switch branch is shifted by the switch machine's slide offset.
        com.privovo.mccoasters.track.CoasterType type =
                com.privovo.mccoasters.track.CoasterLayouts.get(sl).typeOf(conn);
        var sw = com.privovo.mccoasters.track.SwitchGraph.get(sl).byBranch(conn);
        if (sw != null) {
            org.joml.Vector3f off = com.privovo.mccoasters.block.SwitchMachineBlock
                    .slideOffset(sw, conn, type.gauge(), sl.getGameTime(), 0f);
            // Both ends are shifted by the same offset after the tangents are set, so the span is
            // moved without changing shape. The offset depends on game time, so cached boxes show
            // the switch at the tick they were built.
            pA.add(off);
            pB.add(off);
        }
        // Flume sections get apron boxes only at ends where the flume does not
        // continue.
        boolean flume = com.privovo.mccoasters.entity.CoasterCarPath.outgoingFlumeSection(sl, conn);
        // posA and posB were swapped along with pA and pB, so each apron flag belongs to the end
        // it is drawn at.
        boolean apronA = flume && !com.privovo.mccoasters.entity.CoasterCarPath.flumeContinuesAt(sl, conn, posA);
        boolean apronB = flume && !com.privovo.mccoasters.entity.CoasterCarPath.flumeContinuesAt(sl, conn, posB);
        addRailBoxes(out, pA, mA, pB, mB, qA, qB, type, flume, apronA, apronB);
    }

    public static void addRailBoxes(List<StructureCapsule> out,
                                    org.joml.Vector3f pA, org.joml.Vector3f mA,
                                    org.joml.Vector3f pB, org.joml.Vector3f mB,
                                    org.joml.Quaternionf qA, org.joml.Quaternionf qB,
                                    com.privovo.mccoasters.track.CoasterType type) {
        // This overload builds non-flume rail boxes without aprons.
        addRailBoxes(out, pA, mA, pB, mB, qA, qB, type, false);
    }

    public static void addRailBoxes(List<StructureCapsule> out,
                                    org.joml.Vector3f pA, org.joml.Vector3f mA,
                                    org.joml.Vector3f pB, org.joml.Vector3f mB,
                                    org.joml.Quaternionf qA, org.joml.Quaternionf qB,
                                    com.privovo.mccoasters.track.CoasterType type, boolean flume) {
        // This overload builds rail boxes without aprons.
        addRailBoxes(out, pA, mA, pB, mB, qA, qB, type, flume, false, false);
    }

    /** Adds {@value #RAIL_SAMPLES} oriented boxes along one Hermite rail span,
     *  following the propagated spline frames and sized by the type's rail box
     *  profile, plus apron boxes at the flagged ends. */
    public static void addRailBoxes(List<StructureCapsule> out,
                                    org.joml.Vector3f pA, org.joml.Vector3f mA,
                                    org.joml.Vector3f pB, org.joml.Vector3f mB,
                                    org.joml.Quaternionf qA, org.joml.Quaternionf qB,
                                    com.privovo.mccoasters.track.CoasterType type, boolean flume,
                                    boolean apronStart, boolean apronEnd) {
        if (apronStart || apronEnd) {
            // The apron frames are read at t=0 and t=1.
            SplineFrame.Cache af = SplineFrame.build(pA, mA, pB, mB, qA, qB, RAIL_SAMPLES);
            if (apronStart) addApronBox(out, pA, SplineFrame.at(af, 0f), -1f, type);
            if (apronEnd)   addApronBox(out, pB, SplineFrame.at(af, 1f), +1f, type);
        }

        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, RAIL_SAMPLES);
        double hw = TrackGeometry.railBoxHalfWidth(type, flume);
        double railTop = TrackGeometry.railBoxTop(type, flume);
        double spineBottom = TrackGeometry.railBoxBottom(type, flume);
        // With railTop 0.3 and spineBottom -0.1, the centre sits 0.1 up the frame's up axis and hh
        // is 0.2.
        double vCenter = (railTop + spineBottom) * 0.5;
        double hh = (railTop - spineBottom) * 0.5;
        org.joml.Vector3f prevP = null;
        // RAIL_SAMPLES+1 points give RAIL_SAMPLES boxes. The first pass only records prevP.
        for (int i = 0; i <= RAIL_SAMPLES; i++) {
            float t = i / (float) RAIL_SAMPLES;
            org.joml.Vector3f p = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            if (prevP != null) {
                // Each box is centred at the spline's mid-parameter point, not the chord midpoint.
                // For i=1, midT = 0.5/16 = 0.03125.
                float midT = (i - 0.5f) / RAIL_SAMPLES;
                org.joml.Vector3f pm = CubicHermiteSpline.position(pA, mA, pB, mB, midT);
                SplineFrame.Frame f = SplineFrame.at(frames, midT);
                org.joml.Vector3f up = f.up();
                // Box centre sits on the spine, raised along the frame's up axis.
                Vec3 center = new Vec3(pm.x + up.x * vCenter, pm.y + up.y * vCenter, pm.z + up.z * vCenter);
                // The half-length is half the chord between neighbouring samples.
                double hl = prevP.distance(p) * 0.5;
                out.add(StructureCapsule.box(new StructureCapsule.Obb(center, v(f.right()), v(up),
                        v(f.tangent()), hw, hh, hl)));
            }
            prevP = p;
        }
    }

    /** A 4-block box reaching outward past a flume end, spanning the trough
     *  floor up to the wall rim. Skipped when the frame is degenerate. */
    private static void addApronBox(List<StructureCapsule> out,
                                    org.joml.Vector3f end, SplineFrame.Frame frame, float outward,
                                    com.privovo.mccoasters.track.CoasterType type) {
        com.privovo.mccoasters.track.TrackGauge g = type.gauge();
        org.joml.Vector3f along = new org.joml.Vector3f(frame.tangent()).mul(outward);
        // outward is ±1. A zero tangent leaves no direction, so no apron is added.
        if (along.lengthSquared() < 1e-6f) return;
        along.normalize();
        org.joml.Vector3f up = new org.joml.Vector3f(frame.up()).normalize();
        // right is along × up, so it flips between the start and end aprons. The box is symmetric
        // in width, so its extent is the same.
        org.joml.Vector3f right = new org.joml.Vector3f(along).cross(up);
        // A tangent parallel to up gives no right axis, so no apron is added.
        if (right.lengthSquared() < 1e-6f) return;
        right.normalize();
        // The width is the channel half-width plus a margin that scales with tubeScale.
        double hw = TrackGeometry.waterCoasterChannelHalfWidth(g) + 0.06f * g.tubeScale();
        double floorY = TrackGeometry.waterCoasterTroughFloorY(g);
        double rimY = TrackGeometry.waterCoasterWallTopY(g);
        double hl = 2.0;
        // The centre is pushed 2 blocks outward with a half-length of 2, so the box runs from the
        // end point to 4 blocks past it. For the start apron, outward is -1, so it extends back
        // beyond t=0.
        org.joml.Vector3f mid = new org.joml.Vector3f(end).fma((float) hl, along);
        // Floor and rim heights are added on world Y, while the box axes follow the frame. With
        // floorY -0.2 and rimY 0.6, the centre is 0.2 above the end and the half-height is 0.4.
        Vec3 centre = new Vec3(mid.x, mid.y + (floorY + rimY) * 0.5, mid.z);
        out.add(StructureCapsule.box(new StructureCapsule.Obb(
                centre, v(right), v(up), v(along), hw, (rimY - floorY) * 0.5, hl)));
    }

    private static Vec3 v(org.joml.Vector3f q) { return new Vec3(q.x, q.y, q.z); }

    /** First block whose collision shape meets one of the span's interior rail
     *  boxes. Track anchors, {@code skipCells}, air, wooden supports and
     *  structure control blocks are ignored. Null when collision is disabled
     *  or nothing obstructs. */
    public static BlockPos firstRailBoxObstruction(net.minecraft.world.level.BlockGetter level,
                                                    org.joml.Vector3f pA, org.joml.Vector3f mA,
                                                    org.joml.Vector3f pB, org.joml.Vector3f mB,
                                                    org.joml.Quaternionf qA, org.joml.Quaternionf qB,
                                                    com.privovo.mccoasters.track.CoasterType type,
                                                    java.util.Set<BlockPos> skipCells) {
        return firstRailBoxObstruction(level, pA, mA, pB, mB, qA, qB, type, false, skipCells);
    }

    /** {@link #firstRailBoxObstruction}, flume-aware. */
    public static BlockPos firstRailBoxObstruction(net.minecraft.world.level.BlockGetter level,
                                                    org.joml.Vector3f pA, org.joml.Vector3f mA,
                                                    org.joml.Vector3f pB, org.joml.Vector3f mB,
                                                    org.joml.Quaternionf qA, org.joml.Quaternionf qB,
                                                    com.privovo.mccoasters.track.CoasterType type,
                                                    boolean flume,
                                                    java.util.Set<BlockPos> skipCells) {
        // When collision is off, the result is null whatever the geometry.
        if (!com.privovo.mccoasters.Config.collisionEnabled) return null;
        java.util.List<StructureCapsule> boxes = new java.util.ArrayList<>();
        // Only rail boxes are checked here, with no aprons.
        addRailBoxes(boxes, pA, mA, pB, mB, qA, qB, type, flume);
        int n = boxes.size();
        for (int i = 0; i < n; i++) {
            // The end boxes touch the neighbouring spans; only interior boxes are checked.
            if (i == 0 || i == n - 1) continue;
            StructureCapsule c = boxes.get(i);
            AABB bb = c.bounds();
            // The scan covers every cell overlapping the box bounds. Boxes are scanned in order
            // from the start, so the first hit found is returned.
            for (BlockPos pos : BlockPos.betweenClosed(
                    Mth.floor(bb.minX), Mth.floor(bb.minY), Mth.floor(bb.minZ),
                    Mth.floor(bb.maxX), Mth.floor(bb.maxY), Mth.floor(bb.maxZ))) {
                // Anchor cells are skipped before skipCells is consulted.
                if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity) continue;
                if (skipCells.contains(pos)) continue;
                net.minecraft.world.level.block.state.BlockState st =
                        level.getBlockState(pos);
                if (st.isAir()) continue;
                if (st.getBlock() instanceof com.privovo.mccoasters.block.WoodenSupportBlock
                        || st.getBlock() instanceof com.privovo.mccoasters.block.StructureControlBlock) continue;
                VoxelShape shape = st.getCollisionShape(level, pos);
                if (shape.isEmpty()) continue;
                for (AABB local : shape.toAabbs()) {
                    // Shape boxes are block-local, so they are moved to world coordinates. A
                    // non-null push counts as contact.
                    if (c.intersect(local.move(pos.getX(), pos.getY(), pos.getZ())) != null) {
                        // betweenClosed reuses one mutable position, so the hit is copied before
                        // it is returned.
                        return pos.immutable();
                    }
                }
            }
        }
        return null;
    }

}
