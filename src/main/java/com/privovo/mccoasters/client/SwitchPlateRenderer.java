package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.SwitchGeometry;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.TrackConnection;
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
 * Client-side sliding-plate switch renderer. Each loaded {@link SwitchRecord} contributes:
 *
 * <ul>
 *   <li>Per leg (entry → each exit): the leg's rails following its spline, offset by the current
 *       slide. Steel legs also get the spine and cross ties; wooden legs emit a plank bed in a
 *       separate pass instead.</li>
 *   <li>Base: a fixed subframe with footings, a carriage that slides along the slide axis, and
 *       two pistons linking the frame to the carriage.</li>
 * </ul>
 *
 * Plate dimensions come from {@link SwitchGeometry}.
 */
public final class SwitchPlateRenderer {

    private static final ResourceLocation RAIL_TEXTURE = MCCoasters.id("textures/track/rail.png");

    /**
     * The same sample count builds the frames and tessellates the rails.
     */
    private static final int SAMPLES = 16;
    private static final double DRAW_DIST = 192.0;

    /** Vertical layer within the plate frame (entry-anchor-relative, Y). */
    private static final float CARRIAGE_Y = -0.28f;
    private static final float FRAME_Y = -0.46f;
    private static final float PISTON_Y = -0.37f;
    private static final float FOOTING_BOTTOM = -1.45f;

    /** Cylinder radius by frame-tube role. */
    private static final float FRAME_R = 0.060f;
    private static final float FOOTING_R = 0.090f;
    private static final float CROSSBEAM_R = 0.060f;
    private static final float CARRIAGE_EDGE_R = 0.050f;
    private static final float PISTON_HOUSING_R = 0.110f;
    private static final float PISTON_ROD_R = 0.050f;

    /** Piston housing length along the slide axis (back → at the rod). */
    private static final float PISTON_HOUSING_LEN = 0.85f;

    private SwitchPlateRenderer() {}

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs only after translucent blocks, and only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Set<SwitchRecord> all = ClientSwitchGraph.getAll();
        if (all.isEmpty()) return;

        WorldStageLighting.setupLevel(level);
        Vec3 camPos = PhotoCapture.cameraPosOr(event.getCamera().getPosition());
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // ===== Steel pass: leg rails, base metal, all in one shared rail.png batch. =====
        RenderType type = RenderType.entityCutout(RAIL_TEXTURE);
        VertexConsumer cons = buffers.getBuffer(type);
        pose.pushPose();
        // Translating by the negated camera position turns the world-space vertices emitted below
        // into camera-relative ones.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose last = pose.last();
        for (SwitchRecord rec : all) renderSwitch(level, rec, mat, last, cons, partialTick, camPos);
        pose.popPose();
        // Flush the rail.png batch before the wood pass opens its own block-atlas batch.
        buffers.endBatch(type);

        // ===== Wood pass: wooden-leg planks on the block atlas (own batch). =====
        boolean anyWooden = false;
        // The scan checks each switch's leg-A and leg-B styles to decide whether to open the wood batch.
        // Per-leg filtering happens in emitLegWood.
        for (SwitchRecord rec : all) {
            if (ClientCoasterLayouts.typeOf(rec.connA()).style() == TrackStyle.WOODEN
                    || ClientCoasterLayouts.typeOf(rec.connB()).style() == TrackStyle.WOODEN) {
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
            for (SwitchRecord rec : all)
                renderSwitchWood(level, rec, wmat, wlast, woodBase, atlas, partialTick, camPos);
            pose.popPose();
            buffers.endBatch(woodType);
        }
    }

    // =========================================================================

    private static void renderSwitch(ClientLevel level, SwitchRecord rec, Matrix4f mat, PoseStack.Pose pose, VertexConsumer cons, float partialTick, Vec3 camPos) {
        Slide s = slideFor(level, rec, partialTick, camPos);
        if (s == null) return;
        emitLegSteel(level, rec.connA(), s.aTrans(), rec.entry(), s.gauge(), mat, pose, cons, s.light());
        emitLegSteel(level, rec.connB(), s.bTrans(), rec.entry(), s.gauge(), mat, pose, cons, s.light());
        emitBase(level, rec, s.slideUnit(), s.aTrans(), s.gauge(), mat, pose, cons, s.light());
    }

    private static void renderSwitchWood(ClientLevel level, SwitchRecord rec, Matrix4f mat, PoseStack.Pose pose, VertexConsumer woodBase, TextureAtlas atlas, float partialTick, Vec3 camPos) {
        // Recomputed rather than cached. Both passes use the same level time and partial tick, so
        // they get the same slide.
        Slide s = slideFor(level, rec, partialTick, camPos);
        if (s == null) return;
        emitLegWood(level, rec.connA(), s.aTrans(), rec.entry(), s.gauge(), mat, pose, woodBase, atlas, s.light());
        emitLegWood(level, rec.connB(), s.bTrans(), rec.entry(), s.gauge(), mat, pose, woodBase, atlas, s.light());
    }

    /** Shared per-switch state both passes compute identically. */
    private record Slide(TrackGauge gauge, Vector3f slideUnit, Vector3f aTrans, Vector3f bTrans, int light) {}

    /** Resolves the slide state for one switch, or null when anything load-bearing is missing/culled. */
    private static Slide slideFor(ClientLevel level, SwitchRecord rec, float partialTick, Vec3 camPos) {
        BlockPos e = rec.entry();
        double dx = e.getX() + 0.5 - camPos.x;
        double dy = e.getY() + 0.5 - camPos.y;
        double dz = e.getZ() + 0.5 - camPos.z;
        // Cull by squared distance from the entry block's centre, so no square root is needed. 192
        // blocks gives a limit of 36864, and a culled switch is skipped by both passes.
        if (dx * dx + dy * dy + dz * dz > DRAW_DIST * DRAW_DIST) return null;

        // Both exit anchors must be loaded, or neither pass draws this switch.
        if (!(level.getBlockEntity(rec.exitA()) instanceof TrackAnchorBlockEntity beXa)) return null;
        if (!(level.getBlockEntity(rec.exitB()) instanceof TrackAnchorBlockEntity beXb)) return null;

        // Light is sampled once at the entry block and used for the whole switch.
        int light = LevelRenderer.getLightColor(level, rec.entry());
        float progress = computeProgress(rec, level, partialTick);
        // The gauge comes from leg A and is used for both legs and the base.
        TrackGauge gauge = ClientCoasterLayouts.typeOf(rec.connA()).gauge();

        // Slide axis: from leg-A exit toward leg-B exit, horizontal.
        Vector3f slideUnit = new Vector3f(TrackAnchorBlockEntity.splinePoint(rec.exitB(), beXb))
                .sub(TrackAnchorBlockEntity.splinePoint(rec.exitA(), beXa));
        // Zeroing Y keeps the slide horizontal even when the exits sit at different heights.
        slideUnit.y = 0f;
        // Exits at the same X/Z give no slide direction, so the whole switch is skipped.
        if (slideUnit.lengthSquared() < 1e-6f) return null;
        slideUnit.normalize();

        float d = SwitchGeometry.slideCells(gauge, rec.latA(), rec.latB());
        // Leg A is offset by progress*d along the slide axis, leg B by (progress-1)*d.
        Vector3f aTrans = new Vector3f(slideUnit).mul(progress * d);
        Vector3f bTrans = new Vector3f(slideUnit).mul((progress - 1f) * d);
        return new Slide(gauge, slideUnit, aTrans, bTrans, light);
    }

    private static float computeProgress(SwitchRecord rec, ClientLevel level, float partialTick) {
        // Game time plus partial tick lets the slide interpolate smoothly between ticks.
        return SwitchMachineBlock.slideProgress(rec, level.getGameTime(), partialTick);
    }

    // =========================================================================

    /** One leg's spline geometry + cap state, computed identically by both material passes. */
    private record LegGeom(
            Vector3f a, Vector3f mA, Vector3f b, Vector3f mB,
            SplineFrame.Cache frames, SplineArcLength.LookupTable arc, float[] rgba,
            TrackStyle style, boolean capStart, boolean capEnd
    ) {}

    /**
     * Resolves one leg's geometry from its anchors, with both endpoints shifted by {@code trans}.
     * Endpoints are swapped when needed so A's tangent points toward B. Returns null when an
     * anchor BE is missing.
     *
     * <p>A shifted leg ({@code trans != 0}) caps both ends. A leg at rest caps only the ends no
     * other connection continues; the entry is shared by both legs, so it allows one more.
     */
    private static LegGeom legGeom(ClientLevel level, TrackConnection c, Vector3f trans, BlockPos entryPos) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;

        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();

        // Ensure A is the endpoint whose tangent points roughly toward B.
        Vector3f ab = new Vector3f(pB).sub(pA);
        boolean swapped = false;
        // If A's tangent faces away from B, swap position, orientation and tangent scale together,
        // so A is the end whose tangent leads toward B.
        if (qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).dot(ab) < 0) {
            Vector3f tp = pA; pA = pB; pB = tp;
            Quaternionf tq = qA; qA = qB; qB = tq;
            float ts = scaleA; scaleA = scaleB; scaleB = ts;
            swapped = true;
        }

        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f chord = new Vector3f(pB).sub(pA);

        Vector3f fwdMa = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Flip each tangent to point along the chord. Opposed tangents would make the Hermite
        // curve double back on itself.
        if (fwdMa.dot(chord) < 0) fwdMa.negate();
        Vector3f mA = fwdMa.mul(mag * scaleA);

        Vector3f fwdMb = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdMb.dot(chord) < 0) fwdMb.negate();
        Vector3f mB = fwdMb.mul(mag * scaleB);

        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, SAMPLES);
        SplineArcLength.LookupTable arc = SplineArcLength.build(pA, mA, pB, mB);

        // The shift is applied after the frames and arc-length table are built from the unshifted
        // points. A pure translation leaves tangents, orientations and arc length unchanged.
        Vector3f a = new Vector3f(pA).add(trans);
        Vector3f b = new Vector3f(pB).add(trans);

        float[] rgba = DyeColorTints.metallicFor(ClientTrackGraph.getColor(c));
        TrackStyle style = ClientCoasterLayouts.typeOf(c).style();

        boolean capEnd;
        boolean capStart;
        // A squared threshold of 1e-6 means any shift over 0.001 blocks counts as shifted, and
        // shifted legs are capped at both ends.
        if (trans.lengthSquared() > 1e-6f) {
            capEnd = true;
            capStart = true;
        } else {
            // At rest: cap only ends that no other connection continues.
            boolean degA = ClientTrackGraph.findConnectionsAt(c.a()).size()
                    <= (c.a().equals(entryPos) ? 2 : 1);
            boolean degB = ClientTrackGraph.findConnectionsAt(c.b()).size()
                    <= (c.b().equals(entryPos) ? 2 : 1);
            // Cap flags follow the possibly swapped order so they match the a and b endpoints
            // passed to the mesh.
            capStart = swapped ? degB : degA;
            capEnd = swapped ? degA : degB;
        }
        return new LegGeom(a, mA, b, mB, frames, arc, rgba, style, capStart, capEnd);
    }

    /**
     * Emits one leg's steel: the rails, plus spine and cross ties for non-wooden legs (wooden legs
     * get their planks in the wood pass), and end caps where required.
     */
    private static void emitLegSteel(ClientLevel level, TrackConnection c, Vector3f trans, BlockPos entryPos, TrackGauge gauge, Matrix4f mat, PoseStack.Pose pose, VertexConsumer cons, int light) {
        LegGeom g = legGeom(level, c, trans, entryPos);
        if (g == null) return;
        SplineRibbonMesh.emitRails(cons, mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.arc(), SAMPLES, g.rgba(), light, gauge, g.style());
        // Wooden legs get the plank bed instead of the spine and ties — emitted in the wood pass.
        boolean wooden = g.style() == TrackStyle.WOODEN;
        if (!wooden) {
            SplineRibbonMesh.emitSpine(cons, mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.arc(), SAMPLES, g.rgba(), light, gauge, g.style());
            SplineRibbonMesh.emitCrossTies(cons, mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.arc(), g.rgba(), light, gauge, g.style());
        }
        // Close the leg ends that are shifted or not continued by another connection.
        if (g.capStart() || g.capEnd()) {
            SplineRibbonMesh.emitRailCaps(cons, mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.rgba(), light, gauge, g.style(), g.capStart(), g.capEnd());
            // Wooden legs have no spine, so they get no spine caps. Their plank ends are capped in
            // the wood pass.
            if (!wooden)
                SplineRibbonMesh.emitSpineCaps(cons, mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.rgba(), light, gauge, g.style(), g.capStart(), g.capEnd());
        }
    }

    /** Emits a wooden leg's plank bed with its wood type's plank sprite; does nothing for other styles. */
    private static void emitLegWood(ClientLevel level, TrackConnection c, Vector3f trans, BlockPos entryPos, TrackGauge gauge, Matrix4f mat, PoseStack.Pose pose, VertexConsumer woodBase, TextureAtlas atlas, int light) {
        LegGeom g = legGeom(level, c, trans, entryPos);
        if (g == null || g.style() != TrackStyle.WOODEN) return;
        WoodType wood = ClientTrackGraph.getWood(c);
        // wrap remaps the mesh's UVs into this sprite's region of the block atlas.
        TextureAtlasSprite sprite = atlas.getSprite(wood.plankSprite());
        SplineRibbonMesh.emitWoodenPlanks(sprite.wrap(woodBase), mat, pose, g.a(), g.mA(), g.b(), g.mB(), g.frames(), g.arc(), light, gauge, g.capStart(), g.capEnd());
    }

    // =========================================================================

    /**
     * Emits the base: a fixed frame with footings, a carriage offset by {@code aTrans}, and two
     * pistons. Tube endpoints are laid out from the entry anchor along the forward axis toward
     * exit A and the horizontal slide axis.
     */
    private static void emitBase(ClientLevel level, SwitchRecord rec, Vector3f slideUnit, Vector3f aTrans, TrackGauge gauge, Matrix4f mat, PoseStack.Pose pose, VertexConsumer cons, int light) {
        if (!(level.getBlockEntity(rec.entry()) instanceof TrackAnchorBlockEntity beE)) return;
        if (!(level.getBlockEntity(rec.exitA()) instanceof TrackAnchorBlockEntity beXa)) return;

        Vector3f entryW = TrackAnchorBlockEntity.splinePoint(rec.entry(), beE);
        Vector3f d = slideUnit;
        // The forward axis runs from the entry toward exit A, flattened, with its component along
        // d removed. This keeps f perpendicular to the slide axis, so the (along, lateral) grid
        // stays square.
        Vector3f f = new Vector3f(TrackAnchorBlockEntity.splinePoint(rec.exitA(), beXa)).sub(entryW);
        f.y = 0f;
        // Subtract f's projection onto d.
        f.sub(new Vector3f(d).mul(f.dot(d)));
        if (f.lengthSquared() > 1e-6f) f.normalize();
        else f.set(0f, 0f, -1f);

        // The whole base takes leg A's colour.
        float[] steel = DyeColorTints.metallicFor(ClientTrackGraph.getColor(rec.connA()));

        int len = SwitchGeometry.legLen(gauge, rec.length());
        int latMin = SwitchGeometry.plateLatMin(gauge, rec.latA(), rec.latB());
        int latMax = SwitchGeometry.plateLatMax(gauge, rec.latA(), rec.latB());
        int carLow = SwitchGeometry.carriageLow(gauge, rec.latA(), rec.latB());
        int carHigh = SwitchGeometry.carriageHigh(gauge, rec.latA(), rec.latB());

        // Every tube radius scales with the gauge, so the base keeps its proportions across
        // gauges.
        float ts = gauge.tubeScale();
        float frameR = FRAME_R * ts, footingR = FOOTING_R * ts, crossR = CROSSBEAM_R * ts,
                edgeR = CARRIAGE_EDGE_R * ts, housingR = PISTON_HOUSING_R * ts, rodR = PISTON_ROD_R * ts;

        // Fixed frame: side rails at the plate edges + transverse ribs.
        for (int dd : new int[]{latMin, latMax}) {
            cyl(cons, mat, pose, pt(entryW, f, d, 0f, dd, FRAME_Y), pt(entryW, f, d, len, dd, FRAME_Y), frameR, steel, light);
        }
        for (int df : new int[]{0, len}) {
            cyl(cons, mat, pose, pt(entryW, f, d, df, latMin, FRAME_Y), pt(entryW, f, d, df, latMax, FRAME_Y), frameR, steel, light);
        }
        // Footings from the frame down (read as posts under the base).
        for (int dd : new int[]{latMin, latMax}) {
            // Footings sit at both ends and the midpoint of each side rail. They run from FRAME_Y
            // down to FOOTING_BOTTOM, about 0.99 blocks.
            for (float df : new float[]{0f, len * 0.5f, len}) {
                cyl(cons, mat, pose, pt(entryW, f, d, df, dd, FRAME_Y), pt(entryW, f, d, df, dd, FOOTING_BOTTOM), footingR, steel, light);
            }
        }

        // Carriage: transverse rungs + two edge beams, all offset by aTrans.
        for (int df = 0; df <= len; df++) {
            cyl(cons, mat, pose,
                    pt(entryW, f, d, df, carLow, CARRIAGE_Y).add(aTrans),
                    pt(entryW, f, d, df, carHigh, CARRIAGE_Y).add(aTrans),
                    crossR, steel, light);
        }
        for (int edge : new int[]{carLow, carHigh}) {
            cyl(cons, mat, pose,
                    pt(entryW, f, d, 0f, edge, CARRIAGE_Y).add(aTrans),
                    pt(entryW, f, d, len, edge, CARRIAGE_Y).add(aTrans),
                    edgeR, steel, light);
        }

        // Two pistons on the latMin edge: fixed housing, rod reaching the moving carriage.
        for (float df : new float[]{len * 0.25f, len * 0.75f}) {
            // The housing runs from PISTON_HOUSING_LEN outside latMin back to latMin. It is fixed
            // and never takes aTrans.
            Vector3f housingBack = pt(entryW, f, d, df, latMin - PISTON_HOUSING_LEN, PISTON_Y);
            Vector3f housingFront = pt(entryW, f, d, df, latMin, PISTON_Y);
            cyl(cons, mat, pose, housingBack, housingFront, housingR, steel, light);
            // Only the rod's far end moves with the carriage, so the rod lengthens and shortens as
            // the switch slides. When it would collapse to zero length, cyl drops it.
            Vector3f rodEnd = pt(entryW, f, d, df, carLow, PISTON_Y).add(aTrans);
            cyl(cons, mat, pose, housingFront, rodEnd, rodR, steel, light);
        }
    }

    /** Single capped cylinder with a degenerate-length guard. */
    private static void cyl(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose, Vector3f a, Vector3f b, float radius, float[] rgba, int light) {
        // A squared threshold of 1e-4 skips tubes shorter than 0.01 blocks.
        if (a.distanceSquared(b) < 1e-4f) return;
        SplineRibbonMesh.emitCappedCylinder(cons, mat, pose, a, b, radius, rgba, light);
    }

    /** Builds an entry-anchor-relative (along, lateral, dy) position pre-translated to world space. */
    private static Vector3f pt(Vector3f entryW, Vector3f f, Vector3f d, float df, float dd, float dy) {
        // Example: df = 2, dd = -1, dy = -0.46 gives entry + 2·f - 1·d, lowered 0.46 blocks.
        return new Vector3f(entryW).fma(df, f).fma(dd, d).add(0f, dy, 0f);
    }
}
