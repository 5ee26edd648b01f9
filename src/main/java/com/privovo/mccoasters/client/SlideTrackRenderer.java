/*
 * Draws every slide track the client knows of, once per frame, at the after-translucent-blocks
 * stage. onRenderLevel moves the pose into world space and sends each record through renderSlide
 * into one entity-cutout batch that uses the rail texture. It flushes that batch, then runs a
 * second batch against the block atlas for wooden records' planks. Both passes get their spline
 * endpoints, tangents, frames and arc table from platformGeom, so they trace the same animated
 * curve. The brake tyres are built from raw quads through tquad and tvert, and the mechanism from
 * capped cylinders through cyl.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.SlideTrackRecord;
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
 * Renders placed slide tracks: the track run between the two linked platforms,
 * a brake run of tyres along it, and the slide machine's mechanism — a guide
 * frame on support legs, a carriage under the run's endpoints, and a piston
 * barrel with a tapered arm at two points along the frame.
 */
public final class SlideTrackRenderer {
    /**
     * Spline sample count passed to SplineFrame.build and to the rail and spine emitters; raising
     * it smooths curves at the cost of more vertices per track.
     */
    private static final int SAMPLES = 24;
    /**
     * Cull radius in blocks around the machine block's centre; renderSlide compares it squared, so
     * 160 becomes 25600.
     */
    private static final double DRAW_DIST = 160.0;

    /**
     * Near-black RGBA shared by all tyres; unlike the other parts, it ignores the record's dye
     * tint.
     */
    private static final float[] TYRE_COL = {0.12f, 0.12f, 0.13f, 1f};
    /**
     * Drop of the guide frame below the default entry cell's centre; an entry cell at y=64 has its
     * centre at 64.5, which puts the frame at 64.2.
     */
    private static final float GUIDE_DROP = 0.30f;

    /**
     * Guide-frame tube radius per unit of tube scale.
     */
    private static final float GUIDE_R = 0.08f;
    /**
     * Carriage radius per unit of tube scale; the beam and cross-bars widen it by 1.3 and 1.1.
     */
    private static final float CARRIAGE_R = 0.07f;
    /** Minimum support-leg radius. */
    private static final float LEG_R = 0.09f;
    /** Housing-barrel radius per unit of tube scale. */
    private static final float PISTON_HOUSING_R = 0.13f;
    /** Length of each piston barrel, measured back from its mouth along the
     *  guide frame's lateral axis. */
    private static final float BARREL_LEN = 1.0f;
    /** Tapered sections making up each piston arm. */
    private static final int ARM_SECTIONS = 4;

    /** Facets around the tyre perimeter. */
    private static final int TYRE_FACETS = 12;

    /**
     * Texture bound for the main batch; vertices written by tvert use UV (0.5, 0.5), so they take
     * their texel from its centre.
     */
    private static final ResourceLocation RAIL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("mccoasters", "textures/track/rail.png");

    /**
     * Geometry for one track in one frame: Hermite endpoints and tangents, the frame cache, the
     * arc-length table, a cap flag for each end and packed light sampled at the run's midpoint.
     */
    private record PlatformGeom(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                boolean capStart, boolean capEnd, int light) {}

    private SlideTrackRenderer() {}

    /**
     * Does nothing unless the stage is AFTER_TRANSLUCENT_BLOCKS, a level is loaded and at least
     * one slide record exists.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Set<SlideTrackRecord> all = ClientSlideTrackGraph.getAll();
        if (all.isEmpty()) return;
        // Level lighting is set before any vertices are emitted, so both batches draw under it.
        WorldStageLighting.setupLevel(level);

        // The result of PhotoCapture.cameraPosOr both translates the pose and feeds renderSlide's
        // distance cull, so drawing and culling work from the same point.
        Vec3 camPos = PhotoCapture.cameraPosOr(event.getCamera().getPosition());
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityCutout(RAIL_TEXTURE);
        // A single consumer takes the rails, brake runs and mechanisms of all records, so they are
        // drawn as one batch.
        VertexConsumer cons = buffers.getBuffer(type);

        pose.pushPose();
        // Subtracting the camera position lets every emitter work in absolute world coordinates.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = pose.last().pose();
        // The matrix and pose entry are captured once after the translate; the pose entry is what
        // tvert uses to transform normals.
        PoseStack.Pose last = pose.last();
        for (SlideTrackRecord rec : all) renderSlide(level, rec, mat, last, cons, partialTick, camPos);
        pose.popPose();
        // The rail batch is flushed here, before the wood pass asks the buffer source for a
        // different render type.
        buffers.endBatch(type);

        // Stops at the first wooden record; if there is none, the atlas lookup and the second
        // batch are skipped.
        boolean anyWooden = false;
        for (SlideTrackRecord rec : all) {
            if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() == TrackStyle.WOODEN) {
                anyWooden = true; break;
            }
        }
        if (anyWooden) {
            TextureAtlas atlas =
                    mc.getModelManager().getAtlas(
                            InventoryMenu.BLOCK_ATLAS);
            // Binding the block atlas makes the UVs remapped by sprite.wrap in renderSlideWood
            // land on the right plank texels.
            RenderType woodType = RenderType.entityCutout(
                    TextureAtlas.LOCATION_BLOCKS);
            VertexConsumer woodBase = buffers.getBuffer(woodType);
            pose.pushPose();
            pose.translate(-camPos.x, -camPos.y, -camPos.z);
            Matrix4f wmat = pose.last().pose();
            PoseStack.Pose wlast = pose.last();
            // The filter is applied per record, so non-wooden tracks get no planks.
            for (SlideTrackRecord rec : all)
                if (rec.coasterType().style() == TrackStyle.WOODEN)
                    renderSlideWood(level, rec, wmat, wlast, woodBase, atlas, partialTick);
            pose.popPose();
            buffers.endBatch(woodType);
        }
    }

    /** Resolve the platform-frame geometry (control points, frames, arc LUT,
     *  cap flags, light) of a slide track, or null if either platform has no
     *  track anchor. Shared by the run and the plank pass so both trace the
     *  same animated geometry. */
    private static PlatformGeom platformGeom(ClientLevel level, SlideTrackRecord rec,
                                             float partialTick) {
        // The pattern match fails when the position holds no block entity or one of another type;
        // either platform failing drops the whole track for this frame.
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beB)) return null;
        // Animated endpoints and anchor orientations.
        Vector3f pA = TrackAnchorBlockEntity.splinePointAnimated(rec.nearPlatform(), beA, partialTick);
        Vector3f pB = TrackAnchorBlockEntity.splinePointAnimated(rec.farPlatform(), beB, partialTick);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        // Both tangents share one base length taken from the two endpoints; each anchor's own
        // scale then stretches or shrinks its end.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Turns the anchor's forward axis to face along the chord. For example, chord (4,0,0) and
        // fwdA (-1,0,0) give a dot product of -4, so fwdA becomes (1,0,0); without this flip, a
        // reversed anchor would bend the curve back on itself.
        if (fwdA.dot(chord) < 0f) fwdA.negate();
        Vector3f mA = fwdA.mul(mag * scaleA);
        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0f) fwdB.negate();
        Vector3f mB = fwdB.mul(mag * scaleB);
        // The frame cache receives both anchor orientations as well as the Hermite control data.
        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, SAMPLES);
        SplineArcLength.LookupTable arc = SplineArcLength.build(pA, mA, pB, mB);
        // Light is sampled once, at the midpoint of the chord, and the whole run uses it.
        Vector3f mid = new Vector3f(pA).add(pB).mul(0.5f);
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(mid.x, mid.y, mid.z));
        // An end is capped when the client track graph reports at most one connection at that
        // node.
        boolean degA = ClientTrackGraph.findConnectionsAt(rec.platformConn().a()).size() <= 1;
        boolean degB = ClientTrackGraph.findConnectionsAt(rec.platformConn().b()).size() <= 1;
        return new PlatformGeom(pA, mA, pB, mB, frames, arc, degA, degB, light);
    }

    private static void renderSlide(ClientLevel level, SlideTrackRecord rec, Matrix4f mat,
                                    PoseStack.Pose pose, VertexConsumer cons, float partialTick,
                                    Vec3 camPos) {
        // The cull tests the machine block, not the run, so a run whose machine is past 160 blocks
        // is hidden even if part of it is nearer.
        BlockPos a = rec.machinePos();
        double dx = a.getX() + 0.5 - camPos.x;
        double dy = a.getY() + 0.5 - camPos.y;
        double dz = a.getZ() + 0.5 - camPos.z;
        if (dx * dx + dy * dy + dz * dz > DRAW_DIST * DRAW_DIST) return;

        PlatformGeom geom = platformGeom(level, rec, partialTick);
        if (geom == null) return;
        Vector3f pA = geom.pA, mA = geom.mA, pB = geom.pB, mB = geom.mB;
        SplineFrame.Cache frames = geom.frames;
        SplineArcLength.LookupTable arc = geom.arc;
        int light = geom.light;
        TrackGauge gauge = rec.coasterType().gauge();
        TrackStyle style = rec.coasterType().style();
        boolean wooden = style == TrackStyle.WOODEN;

        // Rails take their tint from the platform connection's colour, while brake run and
        // mechanism use the record's own colour.
        float[] railColor = DyeColorTints.metallicFor(
                ClientTrackGraph.getColor(rec.platformConn()));
        float[] steel = DyeColorTints.metallicFor(rec.color());

        // Rails for every style; spine and cross-ties only for non-wooden
        // tracks, plus end caps where a platform end has no other connection.
        SplineRibbonMesh.emitRails(cons, mat, pose, pA, mA, pB, mB, frames, arc,
                SAMPLES, railColor, light, gauge, style);
        // Wooden tracks skip spine and ties here; renderSlideWood's planks take their place.
        if (!wooden) {
            SplineRibbonMesh.emitSpine(cons, mat, pose, pA, mA, pB, mB, frames, arc,
                    SAMPLES, railColor, light, gauge, style);
            SplineRibbonMesh.emitCrossTies(cons, mat, pose, pA, mA, pB, mB, frames, arc,
                    railColor, light, gauge, style);
        }
        if (geom.capStart || geom.capEnd) {
            SplineRibbonMesh.emitRailCaps(cons, mat, pose, pA, mA, pB, mB, frames,
                    railColor, light, gauge, style, geom.capStart, geom.capEnd);
            if (!wooden)
                SplineRibbonMesh.emitSpineCaps(cons, mat, pose, pA, mA, pB, mB, frames,
                        railColor, light, gauge, style, geom.capStart, geom.capEnd);
        }

        // Brake-run tyres spin while the release position is powered.
        boolean released = level.hasNeighborSignal(rec.releasePos());
        // Spin angle in radians: ticks divided by 20 give seconds, times 6 radians per second,
        // negated to set the direction. At game time 40 with partial tick 0 this is -12;
        // unpowered, the tyres sit at angle 0.
        double spin = released ? -(((double) level.getGameTime() + partialTick) / 20.0) * 6.0 : 0.0;
        emitBrakeRun(cons, mat, pose, pA, mA, pB, mB, frames, arc, steel, light, spin, gauge);
        emitMechanism(rec, pA, pB, mat, pose, cons, steel, light, gauge);
    }

    /**
     * Wooden plank pass along the run, textured with the connection's wood
     * type's plank sprite from the block atlas.
     */
    private static void renderSlideWood(ClientLevel level, SlideTrackRecord rec, Matrix4f mat,
                                        PoseStack.Pose pose, VertexConsumer woodBase,
                                        TextureAtlas atlas,
                                        float partialTick) {
        // Called with the same inputs as in renderSlide, so the planks follow the same curve as
        // the rails.
        PlatformGeom g = platformGeom(level, rec, partialTick);
        if (g == null) return;
        WoodType wood = ClientTrackGraph.getWood(rec.platformConn());
        TextureAtlasSprite sprite =
                atlas.getSprite(wood.plankSprite());
        // sprite.wrap remaps the emitter's UVs into the plank sprite's region of the atlas.
        SplineRibbonMesh.emitWoodenPlanks(sprite.wrap(woodBase), mat, pose,
                g.pA, g.mA, g.pB, g.mB, g.frames, g.arc, g.light,
                rec.coasterType().gauge(), g.capStart, g.capEnd);
    }

    /**
     * Brake run along the track: every 1.5 blocks of arc length, a small
     * mounting box below the centreline with an axle and a tyre on each side.
     */
    private static void emitBrakeRun(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                      Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                      SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                      float[] rgba, int light, double spin,
                                      TrackGauge gauge) {
        // Every brake-run size below is multiplied by the tube scale.
        float hs = gauge.tubeScale();
        float total = arc.totalLength();
        // Sets start at 0.75 and repeat every 1.5, so a 4-block run gets sets at 0.75, 2.25 and
        // 3.75; a run shorter than 0.75 gets none.
        for (float s = 0.75f; s < total; s += 1.5f) {
            // Mapping arc length to the spline parameter keeps the spacing even in distance rather
            // than in t.
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            // Mounting box just below the centreline; corner index bits are
            // (tangent, up, right) sign.
            Vector3f mountCentre = new Vector3f(p).fma(-0.04f * hs, up);
            Vector3f[] corners = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) for (int sh : new int[]{-1, 1}) for (int sl : new int[]{-1, 1}) {
                // Packs the three signs into a 0..7 index; for example sw=1, sh=-1, sl=1 gives
                // 4+0+1=5.
                int idx = ((sw + 1) >> 1) * 4 + ((sh + 1) >> 1) * 2 + ((sl + 1) >> 1);
                // The box is 0.09·hs each way along the tangent and up, and 0.06·hs each way
                // across.
                corners[idx] = new Vector3f(mountCentre)
                        .fma(sw * 0.18f * 0.5f * hs, tan)
                        .fma(sh * 0.18f * 0.5f * hs, up)
                        .fma(sl * 0.06f * hs, right);
            }
            SplineRibbonMesh.emitBoxFaces(cons, mat, pose, corners, right, up, tan, rgba, light);
            for (float sideSign : new float[]{-1f, 1f}) {
                // Each axle runs outward from the box's side face at 0.06·hs to 0.13·hs.
                Vector3f axleA = new Vector3f(p).fma(-0.04f * hs, up).fma(sideSign * 0.06f * hs, right);
                Vector3f axleB = new Vector3f(p).fma(-0.04f * hs, up).fma(sideSign * 0.13f * hs, right);
                SplineRibbonMesh.emitCylinderBetween(cons, mat, pose, axleA, axleB, 0.020f * hs, rgba, light);
                // Tyre centred on the outer axle end, spinning about the right axis.
                emitTyre(cons, mat, pose, new Vector3f(axleB), right, tan, up,
                        0.14f * hs, 0.08f * hs, spin, TYRE_COL, light);
            }
        }
    }

    /** Tyre drawn as a {@value TYRE_FACETS}-facet cylinder with closed ends,
     *  rotated by {@code theta} about its axis. */
    private static void emitTyre(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                  Vector3f centre, Vector3f axis, Vector3f u, Vector3f v,
                                  float radius, float width, double theta, float[] rgba,
                                  int light) {
        float halfW = width * 0.5f;
        Vector3f endA = new Vector3f(centre).fma(-halfW, axis);
        Vector3f endB = new Vector3f(centre).fma(halfW, axis);
        int facets = TYRE_FACETS;
        Vector3f[] ringA = new Vector3f[facets];
        Vector3f[] ringB = new Vector3f[facets];
        for (int i = 0; i < facets; i++) {
            // theta shifts every ring vertex, which turns the tyre; with 12 facets the step is 30
            // degrees.
            double ang = 2.0 * Math.PI * i / facets + theta;
            float cu = (float) Math.cos(ang) * radius;
            float cv = (float) Math.sin(ang) * radius;
            ringA[i] = new Vector3f(endA).fma(cu, u).fma(cv, v);
            ringB[i] = new Vector3f(endB).fma(cu, u).fma(cv, v);
        }
        for (int i = 0; i < facets; i++) {
            int j = (i + 1) % facets;
            // Each facet gets one normal, at the angle halfway between its two ring vertices,
            // which shades it flat.
            double angAvg = 2.0 * Math.PI * (i + 0.5) / facets + theta;
            float nu = (float) Math.cos(angAvg), nv = (float) Math.sin(angAvg);
            float nx = nu * u.x + nv * v.x;
            float ny = nu * u.y + nv * v.y;
            float nz = nu * u.z + nv * v.z;
            // Side quad order is A_i, A_j, B_j, B_i around the facet.
            tquad(cons, mat, pose, ringA[i], ringA[j], ringB[j], ringB[i], nx, ny, nz, rgba, light);
        }
        // End discs as fans of degenerate quads.
        for (int i = 0; i < facets; i++) {
            int j = (i + 1) % facets;
            // Repeating the centre turns each quad into a triangle; the A fan lists ring j before
            // i and the B fan i before j, so the two discs face opposite ways along the axis.
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, ringA[j], -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, ringA[i], -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgba, light);
            tvert(cons, mat, pose, endB, axis.x, axis.y, axis.z, rgba, light);
            tvert(cons, mat, pose, ringB[i], axis.x, axis.y, axis.z, rgba, light);
            tvert(cons, mat, pose, ringB[j], axis.x, axis.y, axis.z, rgba, light);
            tvert(cons, mat, pose, endB, axis.x, axis.y, axis.z, rgba, light);
        }
    }

    /**
     * Slide machine mechanism: a rectangular guide frame below the default and
     * slid entry/exit cells on legs down to the machine base, a carriage under
     * the run's endpoints, and two piston barrels with tapered arms reaching
     * from the frame to the carriage.
     */
    private static void emitMechanism(SlideTrackRecord rec, Vector3f pA, Vector3f pB,
                                       Matrix4f mat, PoseStack.Pose pose, VertexConsumer cons,
                                       float[] steel, int light,
                                       TrackGauge gauge) {
        // Frame, carriage and housing all scale with the coaster's tube.
        float ts = gauge.tubeScale();
        // Frame, carriage and barrel radii all scale with tube scale, so larger gauges get thicker
        // steel.
        float frameR = GUIDE_R * ts;
        float carriageR = CARRIAGE_R * ts;
        float housingR = PISTON_HOUSING_R * ts;
        Vector3f dNear = cellCentre(rec.defaultEntry());
        Vector3f dFar = cellCentre(rec.defaultExit());
        Vector3f sNear = cellCentre(rec.slidEntry());
        Vector3f sFar = cellCentre(rec.slidExit());
        // Only the default entry cell sets the guide height, and all four frame corners share it.
        float guideY = dNear.y - GUIDE_DROP;
        // Legs reach down to the bottom face of the machine block.
        float baseY = rec.machinePos().getY();

        Vector3f gdNear = new Vector3f(dNear.x, guideY, dNear.z);
        Vector3f gdFar = new Vector3f(dFar.x, guideY, dFar.z);
        Vector3f gsNear = new Vector3f(sNear.x, guideY, sNear.z);
        Vector3f gsFar = new Vector3f(sFar.x, guideY, sFar.z);

        // Guide frame: the four edges between the default and slid corners.
        cyl(cons, mat, pose, gdNear, gsNear, frameR, steel, light);
        cyl(cons, mat, pose, gdFar, gsFar, frameR, steel, light);
        cyl(cons, mat, pose, gdNear, gdFar, frameR, steel, light);
        cyl(cons, mat, pose, gsNear, gsFar, frameR, steel, light);
        // Legs at each corner and at the middle of the two lateral edges.
        leg(cons, mat, pose, gdNear, baseY, frameR, steel, light);
        leg(cons, mat, pose, gdFar, baseY, frameR, steel, light);
        leg(cons, mat, pose, gsNear, baseY, frameR, steel, light);
        leg(cons, mat, pose, gsFar, baseY, frameR, steel, light);
        // Mid-edge legs support the two lateral edges that span from the default cells to the slid
        // cells.
        leg(cons, mat, pose, new Vector3f(gdNear).add(gsNear).mul(0.5f), baseY, frameR, steel, light);
        leg(cons, mat, pose, new Vector3f(gdFar).add(gsFar).mul(0.5f), baseY, frameR, steel, light);

        // Carriage: a beam at guide height under the run's endpoints, posts up
        // to the endpoints, and a lateral cross-bar at each end.
        Vector3f cNear = new Vector3f(pA.x, guideY, pA.z);
        Vector3f cFar = new Vector3f(pB.x, guideY, pB.z);
        cyl(cons, mat, pose, cNear, cFar, carriageR * 1.3f, steel, light);
        // Posts rise from the guide-height beam to the actual animated endpoints, so they lengthen
        // or shorten as the platforms move.
        cyl(cons, mat, pose, cNear, new Vector3f(pA.x, pA.y, pA.z), carriageR, steel, light);
        cyl(cons, mat, pose, cFar, new Vector3f(pB.x, pB.y, pB.z), carriageR, steel, light);
        // Lateral unit direction from the default near corner to the slid near corner; if those
        // coincide it falls back to +X, so normalize is never given a zero vector.
        Vector3f lat = new Vector3f(gsNear).sub(gdNear);
        if (lat.lengthSquared() > 1e-6f) lat.normalize(); else lat.set(1f, 0f, 0f);
        for (Vector3f c : new Vector3f[]{cNear, cFar}) {
            // Cross-bars are 0.36 long and centred on each carriage end; their length does not
            // scale with the tube.
            cyl(cons, mat, pose, new Vector3f(c).fma(-0.18f, lat),
                    new Vector3f(c).fma(0.18f, lat), carriageR * 1.1f, steel, light);
        }

        // Two piston barrels along the default edge, each with a leg under its
        // back end and a tapered arm from its mouth to the carriage beam.
        float barrelR = housingR;
        // Arms taper from 0.78 to 0.40 of the housing radius.
        float rNear = housingR * 0.78f, rFar = housingR * 0.40f;
        for (float frac : new float[]{0.25f, 0.75f}) {
            // Barrel mouths sit 25% and 75% of the way along the default edge, from near to far.
            Vector3f mouth = new Vector3f(gdFar).sub(gdNear).mul(frac).add(gdNear);
            mouth.y = guideY;
            // Each arm's tip sits at the same fraction along the carriage beam as its mouth along
            // the frame.
            Vector3f tip = new Vector3f(cFar).sub(cNear).mul(frac).add(cNear);
            // The barrel extends BARREL_LEN behind the mouth, on the side away from the slid
            // cells.
            Vector3f barrelBack = new Vector3f(mouth).fma(-BARREL_LEN, lat);
            cyl(cons, mat, pose, barrelBack, mouth, barrelR, steel, light);
            leg(cons, mat, pose, barrelBack, baseY, frameR, steel, light);
            // Arm sections overlap slightly and narrow towards the tip.
            Vector3f armVec = new Vector3f(tip).sub(mouth);
            float armLen = armVec.length();
            // Arms shorter than 0.12 are skipped, which also keeps the division below away from
            // zero length.
            if (armLen > 0.12f) {
                Vector3f dir = new Vector3f(armVec).div(armLen);
                float segLen = armLen / ARM_SECTIONS;
                // Overlap is capped at half a segment; with armLen 2, segLen is 0.5 and eps is
                // 0.08, so section 1 spans 0.42 to 1.0.
                float eps = Math.min(0.08f, segLen * 0.5f);
                for (int i = 0; i < ARM_SECTIONS; i++) {
                    // Radius runs linearly from rNear at section 0 to rFar at the last; with tube
                    // scale 1 that is about 0.101, 0.085, 0.068 and 0.052.
                    float r = rNear + (rFar - rNear)
                            * (i / (float) (ARM_SECTIONS - 1));
                    float startD = (i == 0) ? 0 : i * segLen - eps;
                    float endD = (i + 1) * segLen;
                    Vector3f a = new Vector3f(mouth).fma(startD, dir);
                    Vector3f b = new Vector3f(mouth).fma(endD, dir);
                    cyl(cons, mat, pose, a, b, r, steel, light);
                }
            }
        }
    }

    /**
     * Centre of a block cell in world coordinates.
     */
    private static Vector3f cellCentre(BlockPos p) {
        return new Vector3f(p.getX() + 0.5f, p.getY() + 0.5f, p.getZ() + 0.5f);
    }

    /** A vertical support leg from {@code top} down to the machine base. */
    private static void leg(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                             Vector3f top, float baseY, float frameR, float[] rgba, int light) {
        // Leg radius never drops below LEG_R, even when the tube scale makes frameR thinner.
        cyl(cons, mat, pose, top, new Vector3f(top.x, baseY, top.z), Math.max(LEG_R, frameR), rgba, light);
    }

    private static void cyl(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                             Vector3f a, Vector3f b, float radius, float[] rgba, int light) {
        // Endpoints under about 0.003 apart are skipped, since they give no usable cylinder axis.
        if (a.distanceSquared(b) < 1e-5f) return;
        SplineRibbonMesh.emitCappedCylinder(cons, mat, pose, a, b, radius, rgba, light);
    }

    /**
     * All four vertices share one normal, which gives flat shading.
     */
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
        // Fixed centre UV, no overlay; colour, packed light and normal come from the caller, and
        // the normal is transformed by the pose.
        cons.addVertex(mat, p.x, p.y, p.z)
                .setColor(rgba[0], rgba[1], rgba[2], rgba[3])
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
