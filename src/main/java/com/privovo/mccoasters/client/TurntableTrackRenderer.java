/*
 * Draws every turntable record held by ClientTurntableTrackGraph during the
 * after-translucent-blocks stage of each frame. onRenderLevel sets up world lighting and a
 * camera-relative pose, then hands each record to renderTurntable. That method rebuilds the
 * platform spline through platformGeom and layers the rail ribbon, brake run and disc into one
 * cutout batch on the rail texture. A second batch on the block atlas runs only when some record's
 * platform connection is wooden. There, renderTurntableWood calls platformGeom again with the same
 * inputs, so the planks follow the rails exactly. The class keeps no state between frames and
 * rebuilds all geometry on every call.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.TurntableTrackRecord;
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
 * Renders turntable track records from {@link ClientTurntableTrackGraph}.
 *
 * <p>For each record the platform spline between the two platform anchors is
 * drawn with the same {@link SplineRibbonMesh} helpers as regular track
 * (rails, spine, ties and caps), followed by a brake run along the spline and
 * the turntable disc with its hub and legs. Wooden track gets a second pass
 * that draws planks from the block atlas.
 *
 * <p>The brake tyres spin only while the record's release position receives a
 * redstone signal ({@link net.minecraft.world.level.Level#hasNeighborSignal}).
 */
public final class TurntableTrackRenderer {

    /**
     * tvert pins every UV to the texture centre, so brake and disc parts sample one point of this
     * texture, tinted by their vertex colour.
     */
    private static final ResourceLocation RAIL_TEXTURE =
            MCCoasters.id("textures/track/rail.png");
    /** Frame samples along the spline and ribbon subdivisions. */
    private static final int SAMPLES = 16;
    /** Draw distance for the turntable, in blocks. */
    private static final double DRAW_DIST = 192.0;
    /** Facets around a brake tyre. */
    private static final int TYRE_FACETS = 12;

    /** Dark-rubber tyre colour. */
    private static final float[] TYRE_COLOR = {0.3f, 0.3f, 0.32f, 1f};
    // ---- Turntable disc geometry.
    private static final float DISC_DROP  = 0.18f;
    /**
     * The hub and legs start at the disc underside, which sits DISC_THICK below discTopY.
     */
    private static final float DISC_THICK = 0.12f;
    /**
     * Cylinder radii for the deck and transverse bars, the central hub, and each of the LEG_COUNT
     * legs.
     */
    private static final float DECK_R     = 0.10f;
    private static final float HUB_R      = 0.22f;
    private static final float LEG_R      = 0.06f;
    private static final int   LEG_COUNT  = 6;
    /**
     * Facets around the disc rim; each facet emits six quads.
     */
    private static final int   DISC_FACETS = 40;

    private TurntableTrackRenderer() {}

    /**
     * The event fires once per render stage, so every other stage returns at once and geometry is
     * drawn a single time per frame.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // An empty graph returns before lighting setup and before any buffer is requested.
        Set<TurntableTrackRecord> all = ClientTurntableTrackGraph.getAll();
        if (all.isEmpty()) return;

        // Set up the level lighting for this world pass.
        WorldStageLighting.setupLevel(level);

        // The camera position comes through PhotoCapture.cameraPosOr, with the event camera as the
        // fallback argument; both the distance cull and the pose translation use it.
        Vec3 camPos = PhotoCapture.cameraPosOr(event.getCamera().getPosition());
        // The fraction of the current tick lets anchors animate and tyres spin smoothly between
        // ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        RenderType type = RenderType.entityCutout(RAIL_TEXTURE);
        VertexConsumer cons = buffers.getBuffer(type);

        pose.pushPose();
        // Translating by the negated camera position lets every render method emit plain world
        // coordinates.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        // The matrix and pose are captured once after the translate and shared by all records, so
        // the render methods must not push or pop the stack.
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose last = pose.last();

        for (TurntableTrackRecord rec : all) {
            renderTurntable(level, rec, mat, last, cons, partialTick, camPos);
        }

        pose.popPose();
        // Flushes the rail batch now, before the wood pass requests a buffer of another render
        // type from the same source.
        buffers.endBatch(type);

        // Wood plank pass on the block atlas.
        boolean anyWooden = false;
        // The pass condition uses the style from ClientCoasterLayouts for the platform connection,
        // the same check renderTurntableWood makes per record; the scan stops at the first wooden
        // record.
        for (TurntableTrackRecord rec : all) {
            if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() == TrackStyle.WOODEN) {
                anyWooden = true;
                break;
            }
        }
        if (anyWooden) {
            TextureAtlas atlas = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
            // A render type on the block atlas location lets sprite-wrapped UVs land in the atlas
            // region of the plank texture.
            RenderType woodType = RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
            VertexConsumer woodBase = buffers.getBuffer(woodType);

            pose.pushPose();
            // The translate is repeated because the first pass popped its pose.
            pose.translate(-camPos.x, -camPos.y, -camPos.z);
            Matrix4f wmat = pose.last().pose();
            PoseStack.Pose wlast = pose.last();

            for (TurntableTrackRecord rec : all) {
                renderTurntableWood(level, rec, wmat, wlast, woodBase, atlas,
                        partialTick, camPos);
            }

            pose.popPose();
            buffers.endBatch(woodType);
        }
    }

    /**
     * Draws planks for one record only when its platform connection is wooden and its machine
     * block centre lies within DRAW_DIST; platformGeom gives it the same spline, frames and arc
     * table the rail pass used.
     */
    private static void renderTurntableWood(ClientLevel level, TurntableTrackRecord rec,
                                             Matrix4f mat, PoseStack.Pose pose,
                                             VertexConsumer woodBase,
                                             TextureAtlas atlas, float partialTick,
                                             Vec3 camPos) {
        if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() != TrackStyle.WOODEN) return;

        BlockPos machinePos = rec.machinePos();
        double dx = (machinePos.getX() + 0.5) - camPos.x;
        double dy = (machinePos.getY() + 0.5) - camPos.y;
        double dz = (machinePos.getZ() + 0.5) - camPos.z;
        // Squared distances avoid a square root: the limit is 192² = 36864, so a camera 200 blocks
        // away along x gives 40000 and the record is skipped.
        if (dx * dx + dy * dy + dz * dz > DRAW_DIST * DRAW_DIST) return;

        // Null means one of the platform anchors is not a TrackAnchorBlockEntity at this moment;
        // nothing is drawn for the record.
        PlatformGeom geom = platformGeom(level, rec, partialTick);
        if (geom == null) return;

        WoodType wood = ClientTrackGraph.getWood(rec.platformConn());
        // sprite.wrap remaps the 0–1 UVs that emitWoodenPlanks writes into this plank sprite's
        // region of the atlas.
        TextureAtlasSprite sprite = atlas.getSprite(wood.plankSprite());

        SplineRibbonMesh.emitWoodenPlanks(
                sprite.wrap(woodBase), mat, pose,
                geom.pA(), geom.mA(), geom.pB(), geom.mB(),
                geom.frames(), geom.arc(),
                geom.light(), rec.coasterType().gauge(),
                geom.capStart(), geom.capEnd());
    }

    /**
     * The per-record platform spline geometry shared by the rail pass and the
     * wood plank pass — resolved identically from the two endpoint anchors so
     * the planks sit on exactly the rail.
     */
    private record PlatformGeom(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                SplineFrame.Cache frames, SplineArcLength.LookupTable arc,
                                boolean capStart, boolean capEnd, int light) {}

    /**
     * Resolves both platform anchors, orders them so the spline runs forward, and builds the
     * tangents, frame cache, arc table, cap flags and one light value; returns null if either
     * anchor block entity is absent or of another type.
     */
    private static PlatformGeom platformGeom(ClientLevel level, TurntableTrackRecord rec,
                                              float partialTick) {
        if (!(level.getBlockEntity(rec.nearPlatform())
                instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(rec.farPlatform())
                instanceof TrackAnchorBlockEntity beB)) return null;

        // Animated points with partialTick keep a turning platform moving smoothly between ticks.
        Vector3f pA = TrackAnchorBlockEntity.splinePointAnimated(
                rec.nearPlatform(), beA, partialTick);
        Vector3f pB = TrackAnchorBlockEntity.splinePointAnimated(
                rec.farPlatform(), beB, partialTick);

        // World light at the spline midpoint.
        Vector3f litMid = new Vector3f(pA).add(pB).mul(0.5f);
        // One packed light value serves every vertex of the record; for pA (0,64,0) and pB
        // (4,64,0) the midpoint (2,64,0) gives the light of block (2,64,0).
        int light = LevelRenderer.getLightColor(level,
                BlockPos.containing(litMid.x, litMid.y, litMid.z));

        Quaternionf qA = beA.animatedOrientation(partialTick);
        Quaternionf qB = beB.animatedOrientation(partialTick);
        // Each anchor's scale multiplies the shared default tangent magnitude at its own end.
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();

        // If A's forward tangent points away from B, swap the endpoints so the
        // spline runs along A's forward direction.
        Vector3f pA2 = pA, pB2 = pB;
        Quaternionf qA2 = qA, qB2 = qB;
        float scaleA2 = scaleA, scaleB2 = scaleB;
        boolean swapped = false;
        Vector3f ab = new Vector3f(pB).sub(pA);
        // For example, with A's forward tangent (1,0,0) and pB − pA = (−3,0,0), the dot is −3, so
        // the spline starts at B instead.
        if (qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).dot(ab) < 0f) {
            Vector3f tp = pA2; pA2 = pB2; pB2 = tp;
            Quaternionf tq = qA2; qA2 = qB2; qB2 = tq;
            float ts = scaleA2; scaleA2 = scaleB2; scaleB2 = ts;
            swapped = true;
        }

        // The magnitude is taken from the ordered endpoints after any swap.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA2, pB2);
        Vector3f chord = new Vector3f(pB2).sub(pA2);
        // Flip each end tangent to point along the chord so arc length
        // increases with t.
        Vector3f fwdMa = qA2.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // The swap only orients the start against A's forward direction, so each end is still
        // checked separately: if an anchor's tangent maps to (−1,0,0) while the chord is (4,0,0),
        // it is negated to (1,0,0) before scaling.
        if (fwdMa.dot(chord) < 0f) fwdMa.negate();
        Vector3f mA = fwdMa.mul(mag * scaleA2);
        Vector3f fwdMb = qB2.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdMb.dot(chord) < 0f) fwdMb.negate();
        Vector3f mB = fwdMb.mul(mag * scaleB2);

        // Frames are sampled SAMPLES times from both end orientations; the frame cache and the arc
        // table must use the same ordered endpoints and tangents, or t values from one would not
        // match the other.
        SplineFrame.Cache frames = SplineFrame.build(pA2, mA, pB2, mB, qA2, qB2, SAMPLES);
        SplineArcLength.LookupTable arc = SplineArcLength.build(pA2, mA, pB2, mB);

        // An endpoint with at most one connection is an open track end and gets a cap; an endpoint
        // touching only this platform connection has a size of 1 and is capped.
        boolean degA = ClientTrackGraph.findConnectionsAt(rec.platformConn().a()).size() <= 1;
        boolean degB = ClientTrackGraph.findConnectionsAt(rec.platformConn().b()).size() <= 1;
        // The cap flags follow the swap, because capStart refers to the first ordered point pA2,
        // which is B after a swap.
        boolean capStart = swapped ? degB : degA;
        boolean capEnd   = swapped ? degA : degB;

        return new PlatformGeom(pA2, mA, pB2, mB, frames, arc, capStart, capEnd, light);
    }

    /**
     * Culls by distance, builds the shared platform geometry, then emits the rail ribbon, brake
     * run and turntable disc into the rail-texture batch.
     */
    private static void renderTurntable(ClientLevel level, TurntableTrackRecord rec,
                                         Matrix4f mat, PoseStack.Pose pose,
                                         VertexConsumer cons, float partialTick,
                                         Vec3 camPos) {
        BlockPos machinePos = rec.machinePos();
        double dx = (machinePos.getX() + 0.5) - camPos.x;
        double dy = (machinePos.getY() + 0.5) - camPos.y;
        double dz = (machinePos.getZ() + 0.5) - camPos.z;
        if (dx*dx + dy*dy + dz*dz > DRAW_DIST * DRAW_DIST) return;

        PlatformGeom geom = platformGeom(level, rec, partialTick);
        if (geom == null) return;
        Vector3f pA = geom.pA();
        Vector3f mA = geom.mA();
        Vector3f pB = geom.pB();
        Vector3f mB = geom.mB();
        SplineFrame.Cache frames = geom.frames();
        SplineArcLength.LookupTable arc = geom.arc();
        int light = geom.light();
        boolean capStart = geom.capStart(), capEnd = geom.capEnd();

        TrackGauge gauge = rec.coasterType().gauge();
        TrackStyle style = rec.coasterType().style();
        boolean wooden = style == TrackStyle.WOODEN;

        // ── Platform spline ribbon (same helpers as a regular section).
        //    Wooden skips the steel spine/ties — the plank pass draws those.
        float[] railColor = DyeColorTints.metallicFor(
                ClientTrackGraph.getColor(rec.platformConn()));
        // Brake and disc steel take the record's own colour, while the rail parts take the colour
        // stored for the platform connection.
        float[] steel = DyeColorTints.metallicFor(rec.color());

        SplineRibbonMesh.emitRails(cons, mat, pose, pA, mA, pB, mB,
                frames, arc, SAMPLES, railColor, light, gauge, style);
        // Rails are drawn for every style; the spine and ties only when the track is not wooden.
        if (!wooden) {
            SplineRibbonMesh.emitSpine(cons, mat, pose, pA, mA, pB, mB,
                    frames, arc, SAMPLES, railColor, light, gauge, style);
            SplineRibbonMesh.emitCrossTies(cons, mat, pose, pA, mA, pB, mB,
                    frames, arc, railColor, light, gauge, style);
        }
        // Caps are emitted only for the open ends found in platformGeom.
        if (capStart || capEnd) {
            SplineRibbonMesh.emitRailCaps(cons, mat, pose, pA, mA, pB, mB,
                    frames, railColor, light, gauge, style, capStart, capEnd);
            if (!wooden) {
                SplineRibbonMesh.emitSpineCaps(cons, mat, pose, pA, mA, pB, mB,
                        frames, railColor, light, gauge, style, capStart, capEnd);
            }
        }

        // ── Brake run ───────────────────────────────────────────────────────
        // Tyres turn only while the release position receives a redstone signal.
        boolean released = level.hasNeighborSignal(rec.releasePos());
        // Game time in ticks plus the partial tick gives a continuous clock for the tyre angle.
        double gameTime = (double) level.getGameTime() + partialTick;
        // Dividing by 20 ticks per second and multiplying by 6 turns the tyres at 6 radians per
        // second in the negative sense: at 40.5 ticks the angle is −12.15. With no signal, spin is
        // 0 and the tyres rest at a fixed angle.
        double spin = released ? -(gameTime / 20.0) * 6.0 : 0.0;
        emitBrakeRun(cons, mat, pose, pA, mA, pB, mB, frames, arc, steel, light, spin, gauge);

        // ── Turntable disc, centred on the near platform's tilt pivot ─────────
        if (level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beNear) {
            emitTurntableDisc(rec, beNear, pA, pB, mat, pose, cons, steel, light);
        }
    }

    /** Arc length between brake units. */
    private static final float WIDE_STEP = 1.5f;

    /**
     * Brake units every {@link #WIDE_STEP} of arc length along the spline: a
     * box hung below the spline with an axle and tyre on each side. Box and
     * axles use {@code rgba}; tyres use {@link #TYRE_COLOR} and are rotated by
     * {@code spin}.
     */
    private static void emitBrakeRun(VertexConsumer cons, Matrix4f mat,
                                      PoseStack.Pose pose, Vector3f pA, Vector3f mA,
                                      Vector3f pB, Vector3f mB,
                                      SplineFrame.Cache frames,
                                      SplineArcLength.LookupTable arc,
                                      float[] rgba, int light, double spin,
                                      TrackGauge gauge) {
        // Every brake dimension scales with the gauge's tube scale.
        float hs = gauge.tubeScale();
        float boxDrop  = 0.04f * hs;   // drop of the box centre below the spline
        float boxSize  = 0.18f * hs;   // box length along the tangent and height
        float boxHalfW = 0.06f * hs;   // box half-width across the track

        float total = arc.totalLength();
        // Starting at half a step centres the units on the spline: a total length of 5.0 gives
        // units at s = 0.75, 2.25 and 3.75, and a spline shorter than 0.75 gets none.
        for (float s = WIDE_STEP * 0.5f; s < total; s += WIDE_STEP) {
            // Converting arc length to t spaces the units evenly by distance rather than by spline
            // parameter.
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right   = f.right();
            Vector3f up      = f.up();
            Vector3f tangent = f.tangent();

            // Box centred boxDrop below the spline point.
            Vector3f mountCentre = new Vector3f(p).fma(-boxDrop, up);

            Vector3f[] corners = new Vector3f[8];
            for (int sw : new int[]{-1, 1}) {           // along tangent
                for (int sh : new int[]{-1, 1}) {       // height (down/up)
                    for (int sl : new int[]{-1, 1}) {   // across (left/right)
                        // Packs the three signs into an index from 0 to 7, with the tangent as bit
                        // 4, height as bit 2 and across as bit 1; sw=1, sh=−1, sl=1 gives 4+0+1 =
                        // 5.
                        int idx = ((sw + 1) >> 1) * 4 + ((sh + 1) >> 1) * 2 + ((sl + 1) >> 1);
                        corners[idx] = new Vector3f(mountCentre)
                                .fma(sw * boxSize * 0.5f, tangent)
                                .fma(sh * boxSize * 0.5f, up)
                                .fma(sl * boxHalfW,  right);
                    }
                }
            }
            SplineRibbonMesh.emitBoxFaces(cons, mat, pose, corners,
                    right, up, tangent, rgba, light);

            // Axle and tyre on each side of the box.
            for (float sideSign : new float[]{-1f, 1f}) {
                // Each axle runs from the box side at boxHalfW out to 0.13·hs with a radius of
                // boxDrop/2; at hs = 1 that spans 0.06 to 0.13 with a radius of 0.02.
                Vector3f axleA = new Vector3f(p)
                                .fma(-boxDrop, up)
                                .fma(sideSign * boxHalfW, right);
                Vector3f axleB = new Vector3f(p)
                                .fma(-boxDrop, up)
                                .fma(sideSign * 0.13f * hs, right);
                SplineRibbonMesh.emitCylinderBetween(cons, mat, pose, axleA, axleB,
                        boxDrop * 0.5f, rgba, light);
                // Tyre turns about the right axis.
                emitTyre(cons, mat, pose, new Vector3f(axleB),
                        right, tangent, up,
                        0.14f * hs, 0.08f * hs,
                        spin, TYRE_COLOR, light);
            }
        }
    }

    /** Faceted tyre with end caps around {@code axis}, rotated by {@code theta}. */
    private static void emitTyre(VertexConsumer cons, Matrix4f mat,
                                  PoseStack.Pose pose, Vector3f centre,
                                  Vector3f axis, Vector3f u, Vector3f v,
                                  float radius, float width, double theta,
                                  float[] rgb, int light) {
        // Both end rings are built with theta added to every angle, so the whole tyre, caps
        // included, turns as one body around the axis.
        int FACE = TYRE_FACETS;
        float halfW = width * 0.5f;
        Vector3f endA = new Vector3f(centre).fma(-halfW, axis);
        Vector3f endB = new Vector3f(centre).fma(+halfW, axis);
        Vector3f[] ringA = new Vector3f[FACE];
        Vector3f[] ringB = new Vector3f[FACE];
        for (int i = 0; i < FACE; i++) {
            // With 12 facets, i = 3 and theta = 0, the angle is π/2 and the point lies at the full
            // radius along v.
            double ang = 2.0 * Math.PI * i / FACE + theta;
            float cu = (float) Math.cos(ang) * radius;
            float cv = (float) Math.sin(ang) * radius;
            ringA[i] = new Vector3f(endA).fma(cu, u).fma(cv, v);
            ringB[i] = new Vector3f(endB).fma(cu, u).fma(cv, v);
        }
        for (int i = 0; i < FACE; i++) {
            int j = (i + 1) % FACE;
            // The normal uses the facet's mid-angle, so each side quad is flat-shaded and faces
            // outward from the axis.
            double angAvg = 2.0 * Math.PI * (i + 0.5) / FACE + theta;
            float nu = (float) Math.cos(angAvg), nv = (float) Math.sin(angAvg);
            float nx = nu * u.x + nv * v.x, ny = nu * u.y + nv * v.y, nz = nu * u.z + nv * v.z;
            tquad(cons, mat, pose, ringA[i], ringA[j], ringB[j], ringB[i],
                    nx, ny, nz, rgb, light);
        }
        // Each cap facet is a quad that repeats its centre vertex, giving a triangle. The two ends
        // list their ring points in opposite orders to match their opposite normals.
        for (int i = 0; i < FACE; i++) {
            int j = (i + 1) % FACE;
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgb, light);
            tvert(cons, mat, pose, ringA[j], -axis.x, -axis.y, -axis.z, rgb, light);
            tvert(cons, mat, pose, ringA[i], -axis.x, -axis.y, -axis.z, rgb, light);
            tvert(cons, mat, pose, endA, -axis.x, -axis.y, -axis.z, rgb, light);
            tvert(cons, mat, pose, endB, axis.x, axis.y, axis.z, rgb, light);
            tvert(cons, mat, pose, ringB[i], axis.x, axis.y, axis.z, rgb, light);
            tvert(cons, mat, pose, ringB[j], axis.x, axis.y, axis.z, rgb, light);
            tvert(cons, mat, pose, endB, axis.x, axis.y, axis.z, rgb, light);
        }
    }

    /**
     * Emits four vertices in the order given, all sharing one normal; callers pass the same point
     * twice to draw a triangle.
     */
    private static void tquad(VertexConsumer cons, Matrix4f mat,
                               PoseStack.Pose pose, Vector3f a, Vector3f b,
                               Vector3f c, Vector3f d,
                               float nx, float ny, float nz,
                               float[] rgb, int light) {
        tvert(cons, mat, pose, a, nx, ny, nz, rgb, light);
        tvert(cons, mat, pose, b, nx, ny, nz, rgb, light);
        tvert(cons, mat, pose, c, nx, ny, nz, rgb, light);
        tvert(cons, mat, pose, d, nx, ny, nz, rgb, light);
    }

    /**
     * Reads four colour entries, so every colour array passed down must hold alpha as its fourth
     * value.
     */
    private static void tvert(VertexConsumer cons, Matrix4f mat,
                               PoseStack.Pose pose, Vector3f p,
                               float nx, float ny, float nz,
                               float[] rgb, int light) {
        cons.addVertex(mat, p.x, p.y, p.z)
                .setColor(rgb[0], rgb[1], rgb[2], rgb[3])
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The turntable: a disc below the rail around the near platform's pivot, a
     * deck bar between the platform points, a transverse bar across it, a hub
     * to the top of the machine block and a ring of legs down to its base.
     * All in steel.
     */
    private static void emitTurntableDisc(TurntableTrackRecord rec,
                                           TrackAnchorBlockEntity beNear,
                                           Vector3f pA, Vector3f pB,
                                           Matrix4f mat, PoseStack.Pose pose,
                                           VertexConsumer cons, float[] steel, int light) {
        // The disc centres on the near anchor's tilt pivot, and its radius is half the record
        // length: a length of 6 gives a radius of 3.
        Vector3f pivot = beNear.getTiltPivot();
        float radius = rec.length() * 0.5f;
        // Disc height comes from the pivot, not from the spline points.
        float railY  = pivot.y;
        float discTopY = railY - DISC_DROP;

        emitDisc(cons, mat, pose, pivot.x, pivot.z, discTopY, DISC_THICK, radius, steel, light);

        // Deck bar between the platform points at disc-top height.
        Vector3f startTop = new Vector3f(pA.x, discTopY, pA.z);
        Vector3f endTop   = new Vector3f(pB.x, discTopY, pB.z);
        cyl(cons, mat, pose, startTop, endTop, DECK_R, steel, light);

        // Transverse bar across the disc, perpendicular to the platform direction.
        Vector3f dir = new Vector3f(pB).sub(pA);
        // Flattening to horizontal, then requiring a non-tiny length, prevents normalizing a zero
        // vector when the platform points are stacked vertically; in that case the transverse bar
        // is skipped.
        dir.y = 0f;
        if (dir.lengthSquared() > 1e-6f) {
            dir.normalize();
            // Up crossed with the direction gives the horizontal perpendicular; a direction of
            // (1,0,0) yields (0,0,−1).
            Vector3f perp = new Vector3f(0f, 1f, 0f).cross(dir, new Vector3f()).normalize();
            Vector3f pc = new Vector3f(pivot.x, discTopY, pivot.z);
            cyl(cons, mat, pose, new Vector3f(pc).fma(-radius, perp),
                new Vector3f(pc).fma(radius, perp), DECK_R, steel, light);
        }

        // Hub between the disc underside and the machine block top, then vertical legs.
        BlockPos cpos = rec.machinePos();
        // The hub reaches the top face of the machine block at y + 1, and the legs reach its base
        // at y.
        float ctrlTopY = cpos.getY() + 1.0f;
        float baseY    = cpos.getY();
        cyl(cons, mat, pose, new Vector3f(pivot.x, discTopY - DISC_THICK, pivot.z),
            new Vector3f(pivot.x, ctrlTopY, pivot.z), HUB_R, steel, light);

        // The legs sit on a ring at 82% of the disc radius, six of them at 60° steps; a radius of
        // 3 places them 2.46 from the pivot.
        float legRing = radius * 0.82f;
        for (int i = 0; i < LEG_COUNT; i++) {
            double ang = 2.0 * Math.PI * i / LEG_COUNT;
            float ox = (float) Math.cos(ang) * legRing;
            float oz = (float) Math.sin(ang) * legRing;
            Vector3f top  = new Vector3f(pivot.x + ox, discTopY - DISC_THICK, pivot.z + oz);
            Vector3f foot = new Vector3f(pivot.x + ox, baseY, pivot.z + oz);
            cyl(cons, mat, pose, top, foot, LEG_R, steel, light);
        }
    }

    /** Subdivided flat-topped cylinder disc (side + ±Y caps). */
    private static void emitDisc(VertexConsumer cons, Matrix4f mat,
                                  PoseStack.Pose pose, float cx, float cz,
                                  float topY, float thickness, float radius,
                                  float[] rgba, int light) {
        // Builds the top and bottom rim rings, then per facet emits the side and both caps; each
        // cap facet repeats its centre point to make a triangle.
        int FACE = DISC_FACETS;
        float botY = topY - thickness;
        Vector3f cTop = new Vector3f(cx, topY, cz);
        Vector3f cBot = new Vector3f(cx, botY, cz);
        Vector3f[] rt = new Vector3f[FACE];
        Vector3f[] rb = new Vector3f[FACE];
        for (int i = 0; i < FACE; i++) {
            double ang = 2.0 * Math.PI * i / FACE;
            float ox = (float) Math.cos(ang) * radius;
            float oz = (float) Math.sin(ang) * radius;
            rt[i] = new Vector3f(cx + ox, topY, cz + oz);
            rb[i] = new Vector3f(cx + ox, botY, cz + oz);
        }
        for (int i = 0; i < FACE; i++) {
            int j = (i + 1) % FACE;
            double angAvg = 2.0 * Math.PI * (i + 0.5) / FACE;
            float nx = (float) Math.cos(angAvg), nz = (float) Math.sin(angAvg);
            tquad(cons, mat, pose, rt[i], rt[j], rb[j], rb[i], nx, 0f, nz, rgba, light);
            // Every face is emitted a second time with reversed winding and a negated normal, so
            // the disc shows from both sides.
            tquad(cons, mat, pose, rb[i], rb[j], rt[j], rt[i], -nx, 0f, -nz, rgba, light);
            tquad(cons, mat, pose, cTop, rt[i], rt[j], cTop, 0f, 1f, 0f, rgba, light);
            tquad(cons, mat, pose, cTop, rt[j], rt[i], cTop, 0f, -1f, 0f, rgba, light);
            tquad(cons, mat, pose, cBot, rb[j], rb[i], cBot, 0f, -1f, 0f, rgba, light);
            tquad(cons, mat, pose, cBot, rb[i], rb[j], cBot, 0f, 1f, 0f, rgba, light);
        }
    }

    /** Capped cylinder between two points; skips degenerate spans. */
    private static void cyl(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                             Vector3f a, Vector3f b, float radius, float[] rgba, int light) {
        // Spans shorter than about 0.003 blocks are dropped, for example a deck bar whose platform
        // points share x and z, or legs whose top meets the machine base.
        if (a.distanceSquared(b) < 1e-5f) return;
        SplineRibbonMesh.emitCappedCylinder(cons, mat, pose, a, b, radius, rgba, light);
    }
}
