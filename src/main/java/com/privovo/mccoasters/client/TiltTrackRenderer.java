package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders tilting coaster track (see TiltTrackRecord).
 *
 * <p>The <b>rails</b> are a Hermite spline (CubicHermiteSpline/SplineFrame/
 * SplineRibbonMesh) between the two platform anchors, with each end tangent taken
 * from the anchor's animated orientation and scaled by its tangent magnitude scale.
 * A run of brake wheels is drawn along the spline.
 *
 * <p>The <b>cradle</b> (hinge beam, tower supports, rack, deploy pistons) is built
 * around the machine's control block.
 *
 * <p>Drawn during AFTER_TRANSLUCENT_BLOCKS and culled by distance to
 * the controlling machine.
 */
public final class TiltTrackRenderer {

    private TiltTrackRenderer() {}

    private static final ResourceLocation RAIL_TEXTURE =
            MCCoasters.id("textures/track/rail.png");
    /**
     * This one sample count is shared by the frame cache and the rail and spine meshes.
     */
    private static final int SAMPLES = 16;
    private static final double DRAW_DIST = 192.0;

    private static final int   TYRE_FACETS = 12;
    private static final float[] TYRE_COLOR = {0.30f, 0.30f, 0.32f, 1f};

    private static final float HINGE_R          = 0.07f;
    private static final float HINGE_HALF_LEN   = 0.55f;  // stick out each side for the towers
    private static final float TOWER_HALF_W     = 0.40f;
    private static final float FRAME_R          = 0.055f;
    private static final float FOOT_SPREAD      = 0.55f;
    private static final float PISTON_HOUSING_R = 0.075f;
    private static final float PISTON_ROD_R     = 0.04f;
    private static final float PISTON_LATERAL   = 0.22000001f;

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing is limited to this one stage so the track is emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Set<TiltTrackRecord> recs = ClientTiltTrackGraph.getAll();
        if (recs.isEmpty()) return;
        WorldStageLighting.setupLevel(level);

        Vec3 camPos = PhotoCapture.cameraPosOr(event.getCamera().getPosition());
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType rt = RenderType.entityCutout(RAIL_TEXTURE);
        // One consumer is fetched before the loop, so every record's metal geometry goes into a
        // single batch.
        VertexConsumer cons = buffers.getBuffer(rt);
        pose.pushPose();
        // The vertices are in world space. Shifting by minus the camera position makes them
        // camera-relative. The wooden pass repeats this at its own push.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose last = pose.last();

        for (TiltTrackRecord rec : recs) {
            renderTiltTrack(level, rec, mat, last, cons, partialTick, camPos);
        }
        // The pose is popped before flushing. The matrix was captured into each vertex when it was
        // added.
        pose.popPose();
        // Flush the metal batch before the wooden plank batch is started.
        buffers.endBatch(rt);

        // Wooden tilt tracks: planks on the same spline, textured from the block atlas.
        boolean anyWooden = false;
        for (TiltTrackRecord rec : recs) {
            if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() == TrackStyle.WOODEN) {
                anyWooden = true;
                break;
            }
        }
        if (anyWooden) {
            TextureAtlas atlas = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
            RenderType woodType = RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
            VertexConsumer woodBase = buffers.getBuffer(woodType);
            pose.pushPose();
            pose.translate(-camPos.x, -camPos.y, -camPos.z);
            Matrix4f wmat = pose.last().pose();
            PoseStack.Pose wlast = pose.last();
            for (TiltTrackRecord rec : recs) {
                renderTiltTrackWood(level, rec, wmat, wlast, woodBase, atlas, partialTick, camPos);
            }
            pose.popPose();
            buffers.endBatch(woodType);
        }
    }

    /** Spline geometry shared by the metal rail pass and the wooden plank pass. */
    private record TiltGeom(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                            SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                            boolean capStart, boolean capEnd, int light) {}

    /**
     * Builds the tilt spline between the two platform anchors. Returns null when
     * either anchor's block entity is missing. The ends are swapped when the near
     * anchor's tangent points away from the far anchor.
     */
    private static TiltGeom tiltGeom(ClientLevel level, TiltTrackRecord rec, float partialTick) {
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beB)) return null;

        Vector3f pA = TrackAnchorBlockEntity.splinePointAnimated(rec.nearPlatform(), beA, partialTick);
        Vector3f pB = TrackAnchorBlockEntity.splinePointAnimated(rec.farPlatform(), beB, partialTick);
        // A single light value, sampled at the midpoint between the two spline points, lights the
        // whole track.
        Vector3f litMid = new Vector3f(pA).add(pB).mul(0.5f);
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(litMid.x, litMid.y, litMid.z));

        Quaternionf qA = beA.animatedOrientation(partialTick);
        Quaternionf qB = beB.animatedOrientation(partialTick);
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        boolean swapped = false;
        Vector3f ab = new Vector3f(pB).sub(pA);
        Vector3f fwdA0 = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // If the near anchor's tangent points away from the far anchor, the two ends are swapped.
        // Positions, orientations and tangent scales must swap together, or an end would get the
        // other anchor's tangent.
        if (fwdA0.dot(ab) < 0.0f) {
            Vector3f tp = pA; pA = pB; pB = tp;
            Quaternionf tq = qA; qA = qB; qB = tq;
            float ts = scaleA; scaleA = scaleB; scaleB = ts;
            swapped = true;
        }
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdMa = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Each end tangent is flipped to follow the chord, so both tangents point from pA toward
        // pB and the curve does not double back at either end.
        if (fwdMa.dot(chord) < 0.0f) fwdMa.negate();
        Vector3f mA = fwdMa.mul(mag * scaleA);
        Vector3f fwdMb = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdMb.dot(chord) < 0.0f) fwdMb.negate();
        Vector3f mB = fwdMb.mul(mag * scaleB);

        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, SAMPLES);
        SplineArcLength.LookupTable arc = SplineArcLength.build(pA, mA, pB, mB);

        // An end with at most one connection gets capped.
        boolean degA = ClientTrackGraph.findConnectionsAt(rec.platformConn().a()).size() <= 1;
        boolean degB = ClientTrackGraph.findConnectionsAt(rec.platformConn().b()).size() <= 1;
        // The caps describe the spline's start and end, so after a swap the start takes the degree
        // of connection end b.
        boolean capStart = swapped ? degB : degA;
        boolean capEnd = swapped ? degA : degB;

        return new TiltGeom(pA, mA, pB, mB, frames, arc, capStart, capEnd, light);
    }

    /** Textured wooden planks for one tilt track, on the same spline as the metal rails. */
    private static void renderTiltTrackWood(ClientLevel level, TiltTrackRecord rec,
                                            Matrix4f mat, PoseStack.Pose pose,
                                            VertexConsumer woodBase, TextureAtlas atlas,
                                            float partialTick, Vec3 camPos) {
        if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() != TrackStyle.WOODEN) return;
        BlockPos ctrl = rec.machinePos();
        double cdx = ctrl.getX() + 0.5 - camPos.x;
        double cdy = ctrl.getY() + 0.5 - camPos.y;
        double cdz = ctrl.getZ() + 0.5 - camPos.z;
        // The squared distances are compared, so 192 blocks becomes 36864. The cull is measured
        // from the control block's centre, not from the track.
        if (cdx * cdx + cdy * cdy + cdz * cdz > DRAW_DIST * DRAW_DIST) return;

        // The spline is rebuilt with the same partial tick as the metal pass, so the planks stay
        // on the rails.
        TiltGeom g = tiltGeom(level, rec, partialTick);
        if (g == null) return;

        WoodType wood = ClientTrackGraph.getWood(rec.platformConn());
        TextureAtlasSprite sprite = atlas.getSprite(wood.plankSprite());
        // Wrapping the sprite remaps the plank UVs into that sprite's region of the block atlas.
        SplineRibbonMesh.emitWoodenPlanks(sprite.wrap(woodBase), mat, pose,
                g.pA(), g.mA(), g.pB(), g.mB(), g.frames(), g.arc(),
                g.light(), rec.coasterType().gauge(), g.capStart(), g.capEnd());
    }
    /**
     * The metal pass for one record: rails, brake run and cradle. Records beyond DRAW_DIST or
     * missing an anchor draw nothing.
     */
    private static void renderTiltTrack(ClientLevel level, TiltTrackRecord rec,
                                         Matrix4f mat, PoseStack.Pose pose,
                                         VertexConsumer cons, float partialTick, Vec3 camPos) {
        // Cull by distance to the controlling machine.
        BlockPos ctrl = rec.machinePos();
        double cdx = ctrl.getX() + 0.5 - camPos.x;
        double cdy = ctrl.getY() + 0.5 - camPos.y;
        double cdz = ctrl.getZ() + 0.5 - camPos.z;
        if (cdx * cdx + cdy * cdy + cdz * cdz > DRAW_DIST * DRAW_DIST) return;

        TiltGeom geom = tiltGeom(level, rec, partialTick);
        if (geom == null) return;
        Vector3f pA = geom.pA(), mA = geom.mA();
        Vector3f pB = geom.pB(), mB = geom.mB();
        SplineFrame.Cache frames = geom.frames();
        SplineArcLength.LookupTable arc = geom.arc();
        int light = geom.light();
        boolean capStart = geom.capStart(), capEnd = geom.capEnd();

        // Rails take the connection's colour; brakes and cradle take the record's colour.
        TrackGauge gauge = rec.coasterType().gauge();
        TrackStyle style = rec.coasterType().style();
        boolean wooden = style == TrackStyle.WOODEN;
        float[] railColor = DyeColorTints.metallicFor(ClientTrackGraph.getColor(rec.platformConn()));
        float[] steel = DyeColorTints.metallicFor(rec.color());
        SplineRibbonMesh.emitRails(cons, mat, pose, pA, mA, pB, mB, frames, arc, SAMPLES, railColor, light, gauge, style);
        if (!wooden) {
            // Spine and cross-ties only on metal track; wooden track gets planks instead.
            SplineRibbonMesh.emitSpine(cons, mat, pose, pA, mA, pB, mB, frames, arc, SAMPLES, railColor, light, gauge, style);
            SplineRibbonMesh.emitCrossTies(cons, mat, pose, pA, mA, pB, mB, frames, arc, railColor, light, gauge, style);
        }
        if (capStart || capEnd) {
            SplineRibbonMesh.emitRailCaps(cons, mat, pose, pA, mA, pB, mB, frames,
                    railColor, light, gauge, style, capStart, capEnd);
            if (!wooden) {
                SplineRibbonMesh.emitSpineCaps(cons, mat, pose, pA, mA, pB, mB, frames,
                        railColor, light, gauge, style, capStart, capEnd);
            }
        }

        // Brake wheels spin while the release position is unpowered and stand still once released.
        boolean released = level.hasNeighborSignal(rec.releasePos());
        // The angle is seconds of game time times -6 rad/s, with 20 ticks per second. For example
        // 40 ticks gives -12 rad. Once released the angle is 0, so the tyres snap back to their
        // base pose rather than freezing mid-turn.
        double spin = released ? 0.0
                : -(((double) level.getGameTime() + partialTick) / 20.0) * 6.0;
        emitBrakeRun(cons, mat, pose, pA, mA, pB, mB, frames, arc, steel, light, spin, gauge);

        // Cradle: drawn only when both anchor block entities are present.
        if (level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beA
                && level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beB) {
            emitCradle(level, rec, beA, beB,
                    TrackAnchorBlockEntity.splinePointAnimated(rec.nearPlatform(), beA, partialTick),
                    TrackAnchorBlockEntity.splinePointAnimated(rec.farPlatform(), beB, partialTick),
                    partialTick, mat, pose, cons, steel, light, gauge);
        }
    }

    // ------------------------------------------------------------------
    // Brake run: a mount box with an axle and tyre on each side, placed at
    // even arc-length steps along the spline; all tyres share one spin angle.
    // ------------------------------------------------------------------

    private static void emitBrakeRun(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                     Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                     SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                     float[] rgba, int light, double spin, TrackGauge gauge) {
        float hs = gauge.tubeScale();
        float total = arc.totalLength();
        float start = 0.75f, spacing = 1.5f;
        // The first brake sits 0.75 along the arc and the rest follow every 1.5. A track of total
        // length 4.0 gets brakes at 0.75, 2.25 and 3.75. A track of 0.75 or less gets none.
        for (float s = start; s < total; s += spacing) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right(), up = f.up(), tan = f.tangent();
            // Mount box just below the centreline: 0.18 along the track and up, 0.12 across.
            Vector3f mountCentre = new Vector3f(p).fma(-0.04f*hs, up);
            Vector3f[] corners = new Vector3f[8];
            for (int sw : new int[]{-1, 1})
                for (int sh : new int[]{-1, 1})
                    for (int sl : new int[]{-1, 1}) {
                        // Packs the three signs into a 0..7 index: along sign in bit 2, height in
                        // bit 1, across in bit 0. For example sw=1, sh=-1, sl=1 gives 4|0|1 = 5.
                        // Changing the bit order changes which corner each index names.
                        int idx = (((sw+1)>>1)<<2) | (((sh+1)>>1)<<1) | ((sl+1)>>1);
                        corners[idx] = new Vector3f(mountCentre)
                                .fma(sw * 0.18f * 0.5f * hs, tan)
                                .fma(sh * 0.18f * 0.5f * hs, up)
                                .fma(sl * 0.06f * hs, right);
                    }
            SplineRibbonMesh.emitBoxFaces(cons, mat, pose, corners, right, up, tan, rgba, light);
            // An axle and tyre on each side of the mount.
            for (float sideSign : new float[]{-1f, 1f}) {
                // The axle runs from the mount's side face at 0.06 out to 0.13 across. The tyre of
                // width 0.08 is centred on the axle's outer end, so it spans 0.09 to 0.17 times
                // the tube scale.
                Vector3f axleA = new Vector3f(p).fma(-0.04f*hs, up).fma(sideSign * 0.06f*hs, right);
                Vector3f axleB = new Vector3f(p).fma(-0.04f*hs, up).fma(sideSign * 0.13f*hs, right);
                SplineRibbonMesh.emitCylinderBetween(cons, mat, pose, axleA, axleB, 0.02f*hs, rgba, light);
                // The tyre's axis is the track's right vector, and its ring lies in the tangent
                // and up plane, so the tyre rolls along the track.
                emitTyre(cons, mat, pose, new Vector3f(axleB), right, tan, up,
                        0.14f*hs, 0.08f*hs, spin, TYRE_COLOR, light);
            }
        }
    }

    /**
     * A tyre: a capped, flat-shaded cylinder of {@link #TYRE_FACETS} sides around
     * {@code axis}, rotated by {@code theta}.
     */
    private static void emitTyre(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                  Vector3f centre, Vector3f axis, Vector3f u, Vector3f v,
                                  float radius, float width, double theta, float[] rgba, int light) {
        float halfW = width * 0.5f;
        Vector3f endA = new Vector3f(centre).fma(-halfW, axis);
        Vector3f endB = new Vector3f(centre).fma( halfW, axis);
        Vector3f[] ringA = new Vector3f[TYRE_FACETS];
        Vector3f[] ringB = new Vector3f[TYRE_FACETS];
        for (int i = 0; i < TYRE_FACETS; i++) {
            // The whole ring is rotated by theta. With 12 facets the tyre looks the same after
            // every 2π/12 ≈ 0.52 rad, so the spin shows only as facets stepping round.
            double ang = 2.0 * Math.PI * i / TYRE_FACETS + theta;
            float cu = (float) Math.cos(ang) * radius;
            float cv = (float) Math.sin(ang) * radius;
            ringA[i] = new Vector3f(endA).fma(cu, u).fma(cv, v);
            ringB[i] = new Vector3f(endB).fma(cu, u).fma(cv, v);
        }
        // Flat-shaded side wall, one panel per facet facing the outward radial.
        for (int i = 0; i < TYRE_FACETS; i++) {
            // The index wraps so the last panel, i=11, joins back to ring vertex 0.
            int j = (i + 1) % TYRE_FACETS;
            // The normal is taken at the facet's mid-angle, which gives each flat panel one
            // outward normal.
            double angAvg = 2.0 * Math.PI * (i + 0.5) / TYRE_FACETS + theta;
            float nu = (float) Math.cos(angAvg), nv = (float) Math.sin(angAvg);
            float nx = nu * u.x + nv * v.x, ny = nu * u.y + nv * v.y, nz = nu * u.z + nv * v.z;
            tquad(cons, mat, pose, ringA[i], ringA[j], ringB[j], ringB[i], nx, ny, nz, rgba, light);
        }
        // Caps (fans), facing out along -axis / +axis.
        for (int i = 0; i < TYRE_FACETS; i++) {
            int j = (i + 1) % TYRE_FACETS;
            // Each fan triangle is sent as a four-vertex quad with the centre repeated, because
            // the entity render type takes quads. The A cap lists j before i and the B cap lists i
            // before j, so both caps face outward.
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, ringA[j], -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, ringA[i], -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose,  endB,  axis.x,  axis.y,  axis.z, rgba, light);
            tvert(cons, mat, pose,  ringB[i],  axis.x,  axis.y,  axis.z, rgba, light);
            tvert(cons, mat, pose,  ringB[j],  axis.x,  axis.y,  axis.z, rgba, light);
            tvert(cons, mat, pose,  endB,  axis.x,  axis.y,  axis.z, rgba, light);
        }
    }

    private static void tquad(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                              Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                              float nx, float ny, float nz, float[] rgba, int light) {
        tvert(cons, mat, pose, a, nx, ny, nz, rgba, light);
        tvert(cons, mat, pose, b, nx, ny, nz, rgba, light);
        tvert(cons, mat, pose, c, nx, ny, nz, rgba, light);
        tvert(cons, mat, pose, d, nx, ny, nz, rgba, light);
    }

    private static void tvert(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                              Vector3f p, float nx, float ny, float nz, float[] rgba, int light) {
        cons.addVertex(mat, p.x, p.y, p.z)
                .setColor(rgba[0], rgba[1], rgba[2], rgba[3])
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    // ------------------------------------------------------------------
    // Cradle: hinge beam at the tilt pivot with two tower supports, a rack over
    // the control block, and two deploy pistons from the control block top.
    // ------------------------------------------------------------------

    private static void emitCradle(ClientLevel level, TiltTrackRecord rec,
                                    TrackAnchorBlockEntity beNear, TrackAnchorBlockEntity beFar,
                                    Vector3f nearPt, Vector3f farPt, float partialTick,
                                    Matrix4f mat, PoseStack.Pose pose, VertexConsumer cons,
                                    float[] steel, int light, TrackGauge gauge) {
        // Width scale stretches the lateral spans and tube scale the radii.
        float ws = gauge.widthScale(), ts = gauge.tubeScale();
        float hingeHalfLen = HINGE_HALF_LEN * ws, towerHalfW = TOWER_HALF_W * ws;
        float footSpread = FOOT_SPREAD * ws, pistonLateral = PISTON_LATERAL * ws;
        float hingeR = HINGE_R * ts, frameR = FRAME_R * ts;
        float housingR = PISTON_HOUSING_R * ts, rodR = PISTON_ROD_R * ts;
        Vector3f pivot = beNear.getTiltPivot();
        Vector3f axis = beNear.getTiltAxis();
        // A zero tilt axis cannot be normalised, so nothing is drawn.
        if (axis.lengthSquared() < 1e-6f) return;
        axis = new Vector3f(axis).normalize();
        // This is up × axis. For axis (1,0,0) it gives (0,0,-1). A vertical axis gives zero, so
        // the cradle is skipped.
        Vector3f fwd = new Vector3f(0f, 1f, 0f).cross(axis, new Vector3f());
        if (fwd.lengthSquared() < 1e-6f) return;
        fwd.normalize();
        // Point fwd from the entry dock toward the tilted exit dock (horizontally).
        Vector3f ref = new Vector3f(rec.tiltedExitDock().getX() - rec.entryDock().getX(), 0f,
                rec.tiltedExitDock().getZ() - rec.entryDock().getZ());
        // This orients the horizontal forward from the entry dock toward the tilted exit dock. If
        // both docks share x and z the dot product is 0 and no flip happens.
        if (fwd.dot(ref) < 0) fwd.negate();

        BlockPos ctrl = rec.machinePos();
        float baseY = ctrl.getY();
        float topY = ctrl.getY() + 1f;             // top of the control block
        Vector3f ctrlTop = new Vector3f(ctrl.getX() + 0.5f, topY, ctrl.getZ() + 0.5f);

        // Hinge beam, plus a tower and two angled braces down to the ground at each end.
        Vector3f bb = new Vector3f(ctrlTop).fma(-1f, fwd); // 1 block behind the control top's centre
        cyl(cons, mat, pose, new Vector3f(pivot).fma(-hingeHalfLen, axis),
                new Vector3f(pivot).fma(hingeHalfLen, axis), hingeR, steel, light); // hinge beam
        for (float dr : new float[]{towerHalfW, -towerHalfW}) {
            Vector3f top = new Vector3f(pivot).fma(dr, axis);
            // The feet sit at the bottom of the control block.
            Vector3f foot = new Vector3f(top.x, baseY, top.z);
            Vector3f footF = new Vector3f(top).fma(footSpread, fwd); footF.y = baseY;
            Vector3f footB = new Vector3f(top).fma(-footSpread, fwd); footB.y = baseY;
            cyl(cons, mat, pose, top, foot, frameR, steel, light);   // tower
            cyl(cons, mat, pose, top, footF, frameR, steel, light);  // brace front
            cyl(cons, mat, pose, top, footB, frameR, steel, light);  // brace back
        }

        // Rectangular rack over the control block: perimeter frame plus four legs to the ground.
        Vector3f fc = new Vector3f(ctrlTop).fma(0.5f, fwd);
        // The rack spans from 0.5 ahead of the control top to 1.5 behind it, which is 2.0 long.
        // With pw=0.5 it is 1.0 wide. These sizes are not scaled by the gauge.
        Vector3f back = new Vector3f(bb).fma(-0.5f, fwd);
        float pw = 0.5f;
        Vector3f fL = new Vector3f(fc).fma(pw, axis), fR = new Vector3f(fc).fma(-pw, axis);
        Vector3f bL = new Vector3f(back).fma(pw, axis), bR = new Vector3f(back).fma(-pw, axis);
        cyl(cons, mat, pose, fL, bL, frameR, steel, light); // left long beam
        cyl(cons, mat, pose, fR, bR, frameR, steel, light); // right long beam
        cyl(cons, mat, pose, fL, fR, frameR, steel, light); // front cross beam
        cyl(cons, mat, pose, bL, bR, frameR, steel, light); // back cross beam
        for (Vector3f c : new Vector3f[]{fL, fR, bL, bR}) {
            cyl(cons, mat, pose, c, new Vector3f(c.x, baseY, c.z), frameR, steel, light); // leg to ground
        }
        // Strut from the ground below the pivot to the rack's front centre.
        cyl(cons, mat, pose, new Vector3f(pivot.x, baseY, pivot.z),
                fc, frameR, steel, light);

        // Deploy pistons: from the control block top to just below the midpoint
        // between the pivot and the near spline point.
        Vector3f attachMid = new Vector3f(pivot).lerp(nearPt, 0.5f).fma(-0.08f, new Vector3f(0f, 1f, 0f));
        for (float dr : new float[]{pistonLateral, -pistonLateral}) {
            Vector3f base = new Vector3f(ctrlTop).fma(dr, axis);
            Vector3f attach = new Vector3f(attachMid).fma(dr, axis);
            Vector3f d = new Vector3f(attach).sub(base);
            float len = d.length();
            // This guards the division below when the base and attach points coincide.
            if (len < 1e-4f) continue;
            d.div(len);
            // The housing covers min(0.55, half the length). At a length of 2.0 the housing is
            // 0.55 and the rod 1.45. At 0.8 each is 0.4.
            Vector3f mid = new Vector3f(base).fma(Math.min(0.55f, len * 0.5f), d);
            cyl(cons, mat, pose, base, mid, housingR, steel, light);  // housing
            cyl(cons, mat, pose, mid, attach, rodR, steel, light);    // rod
        }
    }

    private static void cyl(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                             Vector3f a, Vector3f b, float radius, float[] rgba, int light) {
        // Cylinders shorter than about 0.003 are dropped, so degenerate segments never reach the
        // cylinder mesh.
        if (a.distanceSquared(b) < 1e-5f) return;
        SplineRibbonMesh.emitCappedCylinder(cons, mat, pose, a, b, radius, rgba, light);
    }
}
