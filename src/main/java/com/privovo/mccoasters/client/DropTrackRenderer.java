/*
 * Draws every client-side drop-track record once per frame, after translucent blocks. A steel pass
 * emits each platform's spline track with its launch plate and fin rows, and a scissor lift
 * between the machine and the platform. A second pass over the block atlas runs only when some
 * platform is wooden, and adds plank geometry. Both passes translate the pose by the negated
 * camera position, so world coordinates can be emitted directly. A record is skipped when its near
 * platform is farther than DRAW_DIST or when either platform position lacks a
 * TrackAnchorBlockEntity. platformGeom supplies the shared spline geometry for both passes.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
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
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DropTrackRenderer {

    private static final ResourceLocation RAIL_TEXTURE = MCCoasters.id("textures/track/rail.png");

    /**
     * Sample count passed to frame building and to the rail, spine and plate tessellation of each
     * platform spline.
     */
    private static final int SAMPLES = 16;

    /**
     * Compared as a square against the squared distance from the camera to the near platform's
     * block centre, so no square root is taken.
     */
    private static final double DRAW_DIST = 192.0;

    /**
     * Fin colours: the light set is used while the block below farBottom receives a redstone
     * signal, the dark set otherwise.
     */
    private static final float[] LSM_FIN_POWERED = {0.92f, 0.92f, 0.94f, 1.0f};
    private static final float[] LSM_FIN_UNPOWERED = {0.30f, 0.30f, 0.32f, 1.0f};

    /**
     * Fraction of the near-to-far horizontal span where the two scissor columns stand, so they sit
     * at 18% and 82% of the way across.
     */
    private static final float INSET = 0.18f;
    /**
     * Lift dimensions below are base values: the half width is multiplied by the gauge's
     * widthScale, and every radius by its tubeScale.
     */
    private static final float SCISSOR_HALF_W = 0.32f;
    private static final float ARM_R = 0.05f;
    private static final float PIVOT_R = 0.04f;
    private static final float FRAME_R = 0.055f;
    private static final float PISTON_HOUSING_R = 0.085f;
    private static final float PISTON_ROD_R = 0.045f;
    private static final float PISTON_HOUSING_LEN = 0.6f;

    private DropTrackRenderer() {}

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; without this filter the geometry would be emitted
        // once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Set<DropTrackRecord> all = ClientDropTrackGraph.getAll();
        if (all.isEmpty()) return;

        WorldStageLighting.setupLevel(level);

        // Whatever position this returns is used both for the translation and for distance
        // culling, so the two stay consistent.
        Vec3 camPos = PhotoCapture.cameraPosOr(event.getCamera().getPosition());
        // Fed to splinePointAnimated so platform points move smoothly between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        /*
         * First pass: platform rails, spine and lift mechanism, all drawn with the rail texture
         * through a single VertexConsumer.
         */
        RenderType type = RenderType.entityCutout(RAIL_TEXTURE);
        VertexConsumer cons = buffers.getBuffer(type);

        pose.pushPose();
        // With the camera at the origin, the vertices below can be written in world coordinates.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose last = pose.last();

        for (DropTrackRecord rec : all) {
            renderDropTrack(level, rec, mat, last, cons, partialTick, camPos);
        }

        pose.popPose();
        // Flushes the steel geometry before the wooden pass asks the buffer source for a different
        // render type.
        buffers.endBatch(type);

        // Scans first so the block atlas and wood buffer are only touched when at least one
        // platform is wooden.
        boolean anyWooden = false;
        for (DropTrackRecord rec : all) {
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
            for (DropTrackRecord rec : all) {
                renderDropTrackWood(level, rec, wmat, wlast, woodBase, atlas, partialTick, camPos);
            }
            pose.popPose();
            buffers.endBatch(woodType);
        }
    }

    private static void renderDropTrack(ClientLevel level,
                                        DropTrackRecord rec,
                                        Matrix4f mat,
                                        PoseStack.Pose pose,
                                        VertexConsumer cons,
                                        float partialTick,
                                        Vec3 camPos) {
        BlockPos a = rec.nearPlatform();
        double dx = a.getX() + 0.5 - camPos.x;
        double dy = a.getY() + 0.5 - camPos.y;
        double dz = a.getZ() + 0.5 - camPos.z;
        // Cull by distance to the near platform only; a far platform can still be drawn while out
        // of range as long as the near one is within range.
        if (dx * dx + dy * dy + dz * dz > DRAW_DIST * DRAW_DIST) return;

        // Both ends must be anchors, because their animated spline points and orientations drive
        // all geometry.
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beA)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beB)) return;

        Vector3f pAlit = TrackAnchorBlockEntity.splinePointAnimated(
                rec.nearPlatform(), beA, partialTick);
        Vector3f pBlit = TrackAnchorBlockEntity.splinePointAnimated(
                rec.farPlatform(), beB, partialTick);
        // A single light value, sampled at the block containing the midpoint of the two animated
        // platform points, lights the whole record.
        Vector3f litMid = new Vector3f(pAlit).add(pBlit).mul(0.5f);
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(litMid.x, litMid.y, litMid.z));

        // Powered state is read from the block under farBottom and only changes the fin colour.
        boolean launchPowered = level.hasNeighborSignal(rec.farBottom().below(1));
        TrackGauge gauge = rec.coasterType().gauge();

        emitPlatform(level, rec.platformConn(), beA, beB, launchPowered, gauge, partialTick, mat, pose, cons, light);
        emitMechanism(rec, beA, beB, gauge, partialTick, mat, pose, cons, light);
    }

    private static void renderDropTrackWood(ClientLevel level,
                                            DropTrackRecord rec,
                                            Matrix4f mat,
                                            PoseStack.Pose pose,
                                            VertexConsumer woodBase,
                                            TextureAtlas atlas,
                                            float partialTick,
                                            Vec3 camPos) {
        // Checked per record because the caller only knows that some record is wooden, not which
        // one.
        if (ClientCoasterLayouts.typeOf(rec.platformConn()).style() != TrackStyle.WOODEN) return;
        BlockPos a = rec.nearPlatform();
        double dx = a.getX() + 0.5 - camPos.x;
        double dy = a.getY() + 0.5 - camPos.y;
        double dz = a.getZ() + 0.5 - camPos.z;
        if (dx * dx + dy * dy + dz * dz > DRAW_DIST * DRAW_DIST) return;
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beA)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beB)) return;

        Vector3f pAlit = TrackAnchorBlockEntity.splinePointAnimated(
                rec.nearPlatform(), beA, partialTick);
        Vector3f pBlit = TrackAnchorBlockEntity.splinePointAnimated(
                rec.farPlatform(), beB, partialTick);
        Vector3f litMid = new Vector3f(pAlit).add(pBlit).mul(0.5f);
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(litMid.x, litMid.y, litMid.z));
        TrackGauge gauge = rec.coasterType().gauge();

        PlatGeom g = platformGeom(level, rec.platformConn(), beA, beB, partialTick);
        if (g == null) return;

        WoodType wood = ClientTrackGraph.getWood(rec.platformConn());
        // The plank sprite is looked up in the block atlas, and wrap remaps the mesh's UVs into
        // that sprite's atlas region.
        TextureAtlasSprite sprite = atlas.getSprite(wood.plankSprite());
        SplineRibbonMesh.emitWoodenPlanks(sprite.wrap(woodBase), mat, pose,
                g.pA(), g.mA(), g.pB(), g.mB(), g.frames(), g.arc(), light, gauge, g.capStart(), g.capEnd());
    }

    /**
     * Builds a scissor lift from the machine's block centre height up to the near platform's
     * animated height, inside a horizontal frame spanning both platforms. It uses k stages,
     * computed as round(maxHeight / 3) clamped to 2..6: maxHeight 10 gives 3 stages, and 30 gives
     * 6. Each stage has two crossing arms on each side, pivot rods join the sides at all k + 1
     * levels, and two pistons rise at the centre.
     */
    private static void emitMechanism(DropTrackRecord rec,
                                      TrackAnchorBlockEntity beNear,
                                      TrackAnchorBlockEntity beFar,
                                      TrackGauge gauge,
                                      float partialTick,
                                      Matrix4f mat,
                                      PoseStack.Pose pose,
                                      VertexConsumer cons,
                                      int light) {
        Vector3f a = TrackAnchorBlockEntity.splinePointAnimated(
                rec.nearPlatform(), beNear, partialTick);
        Vector3f b = TrackAnchorBlockEntity.splinePointAnimated(
                rec.farPlatform(), beFar, partialTick);
        float platY = a.y;
        float baseY = rec.machinePos().getY() + 0.5f;
        float[] steel = DyeColorTints.metallicFor(rec.color());
        float halfW = SCISSOR_HALF_W * gauge.widthScale();
        float ts = gauge.tubeScale();
        float armR = ARM_R * ts;
        float pivotR = PIVOT_R * ts;
        float frameR = FRAME_R * ts;
        float housingR = PISTON_HOUSING_R * ts;
        float rodR = PISTON_ROD_R * ts;
        Vector3f f = new Vector3f(b).sub(a);
        f.y = 0;
        // Platforms stacked straight above each other give no horizontal direction to build the
        // lift along, so nothing is drawn.
        if (f.lengthSquared() < 1e-6f) return;
        f.normalize();
        // Horizontal perpendicular of the unit forward vector, itself unit length; offsets of
        // ±halfW along it place the two sides of the lift.
        Vector3f r = new Vector3f(f.z, 0, -f.x);
        Vector3f sNear = lerpXZ(a, b, INSET);
        Vector3f sFar = lerpXZ(a, b, 1f - INSET);
        Vector3f centre = lerpXZ(a, b, 0.5f);
        int k = Math.max(2, Math.min(6, Math.round(rec.maxHeight() / 3f)));
        // For each side, stage i spans y0..y1 with one arm rising near-to-far and one far-to-near,
        // which forms the X of the scissor.
        for (float dr : new float[]{halfW, -halfW}) for (int i = 0; i < k; i++) {
            float y0 = Mth.lerp((float) i / k, baseY, platY);
            float y1 = Mth.lerp((float) (i + 1) / k, baseY, platY);
            cyl(cons, mat, pose, col(sNear, r, dr, y0), col(sFar, r, dr, y1), armR, steel, light);
            cyl(cons, mat, pose, col(sFar, r, dr, y0), col(sNear, r, dr, y1), armR, steel, light);
        }
        for (int i = 0; i <= k; i++) {
            float y = Mth.lerp((float) i / k, baseY, platY);
            cyl(cons, mat, pose, col(sNear, r, halfW, y), col(sNear, r, -halfW, y), pivotR, steel, light);
            cyl(cons, mat, pose, col(sFar, r, halfW, y), col(sFar, r, -halfW, y), pivotR, steel, light);
        }
        for (float y : new float[]{baseY, platY}) {
            cyl(cons, mat, pose, col(a, r, halfW, y), col(b, r, halfW, y), frameR, steel, light);
            cyl(cons, mat, pose, col(a, r, -halfW, y), col(b, r, -halfW, y), frameR, steel, light);
            cyl(cons, mat, pose, col(a, r, halfW, y), col(a, r, -halfW, y), frameR, steel, light);
            cyl(cons, mat, pose, col(b, r, halfW, y), col(b, r, -halfW, y), frameR, steel, light);
        }
        // Housing height is 40% of the lift height capped at 0.6: a 1-block lift gets a 0.4
        // housing, a 5-block lift gets 0.6. If the platform is below the base, the clamp to 0
        // collapses the housing, and cyl then skips it.
        float housingTopY = baseY + Math.min(PISTON_HOUSING_LEN, Math.max(0f, (platY - baseY) * 0.4f));
        for (float dr : new float[]{halfW * 0.5f, -halfW * 0.5f}) {
            cyl(cons, mat, pose, col(centre, r, dr, baseY), col(centre, r, dr, housingTopY), housingR, steel, light);
            cyl(cons, mat, pose, col(centre, r, dr, housingTopY), col(centre, r, dr, platY), rodR, steel, light);
        }
    }

    /**
     * Y is zeroed because col supplies the height later.
     */
    private static Vector3f lerpXZ(Vector3f a, Vector3f b, float t) {
        return new Vector3f(Mth.lerp(t, a.x, b.x), 0f, Mth.lerp(t, a.z, b.z));
    }

    /**
     * Offsets a base point sideways by dr along r and places it at height y.
     */
    private static Vector3f col(Vector3f base, Vector3f r, float dr, float y) {
        return new Vector3f(base.x + r.x * dr, y, base.z + r.z * dr);
    }

    private static void cyl(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                            Vector3f a, Vector3f b, float radius, float[] rgba, int light) {
        // Segments shorter than 0.01 have no usable axis direction and are dropped rather than
        // drawn.
        if (a.distanceSquared(b) < 1.0e-4f) return;
        SplineRibbonMesh.emitCappedCylinder(cons, mat, pose, a, b, radius, rgba, light);
    }

    /**
     * Platform spline in traversal order (possibly swapped relative to the connection's a/b), with
     * cached frames, an arc-length table, and whether each end gets a cap.
     */
    private record PlatGeom(Vector3f pA,
                            Vector3f mA,
                            Vector3f pB,
                            Vector3f mB,
                            SplineFrame.Cache frames,
                            SplineArcLength.LookupTable arc,
                            TrackStyle style,
                            boolean capStart,
                            boolean capEnd) {}

    /**
     * Builds the Hermite spline between the connection's two anchors. Ends are swapped when anchor
     * a's local tangent points away from b, so the curve starts at the anchor facing along it.
     * Each tangent's direction comes from its anchor's orientation, flipped if needed so it points
     * along the chord, and its length is the default magnitude times that anchor's scale. Cap
     * flags follow the swap, so they still refer to the correct physical end.
     */
    private static PlatGeom platformGeom(ClientLevel level,
                                         TrackConnection c,
                                         TrackAnchorBlockEntity beA,
                                         TrackAnchorBlockEntity beB,
                                         float partialTick) {
        Vector3f pA = TrackAnchorBlockEntity.splinePointAnimated(
                c.a(), anchor(level, c.a(), beA, beB), partialTick);
        Vector3f pB = TrackAnchorBlockEntity.splinePointAnimated(
                c.b(), anchor(level, c.b(), beA, beB), partialTick);

        TrackAnchorBlockEntity bA = anchor(level, c.a(), beA, beB);
        TrackAnchorBlockEntity bB = anchor(level, c.b(), beA, beB);
        Quaternionf qA = bA.getOrientation();
        Quaternionf qB = bB.getOrientation();
        float scaleA = bA.getTangentMagnitudeScale();
        float scaleB = bB.getTangentMagnitudeScale();

        Vector3f ab = new Vector3f(pB).sub(pA);
        boolean swapped = false;
        if (qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).dot(ab) < 0.0f) {
            Vector3f tp = pA; pA = pB; pB = tp;
            Quaternionf tq = qA; qA = qB; qB = tq;
            float ts = scaleA; scaleA = scaleB; scaleB = ts;
            swapped = true;
        }

        // Tangent length is computed after the swap from the final pA and pB.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdMa = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Without this flip an anchor facing backwards would bend the curve into a loop at that
        // end.
        if (fwdMa.dot(chord) < 0.0f) fwdMa.negate();
        Vector3f mA = fwdMa.mul(mag * scaleA);
        Vector3f fwdMb = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdMb.dot(chord) < 0.0f) fwdMb.negate();
        Vector3f mB = fwdMb.mul(mag * scaleB);

        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, SAMPLES);
        SplineArcLength.LookupTable arc = SplineArcLength.build(pA, mA, pB, mB);
        TrackStyle style = ClientCoasterLayouts.typeOf(c).style();

        // An endpoint with at most one connection, this one, is a free end and gets an end cap.
        boolean degA = ClientTrackGraph.findConnectionsAt(c.a()).size() <= 1;
        boolean degB = ClientTrackGraph.findConnectionsAt(c.b()).size() <= 1;
        boolean capStart = swapped ? degB : degA;
        boolean capEnd = swapped ? degA : degB;

        return new PlatGeom(pA, mA, pB, mB, frames, arc, style, capStart, capEnd);
    }

    /**
     * Emits the steel parts of a platform. Wooden styles get only rails and rail caps here, since
     * their planks come from the second pass. Other styles also get spine, cross ties and spine
     * caps. Then a flat plate and two rows of launch fins sit above the spine.
     */
    private static void emitPlatform(ClientLevel level,
                                     TrackConnection c,
                                     TrackAnchorBlockEntity beA,
                                     TrackAnchorBlockEntity beB,
                                     boolean launchPowered,
                                     TrackGauge gauge,
                                     float partialTick,
                                     Matrix4f mat,
                                     PoseStack.Pose pose,
                                     VertexConsumer cons,
                                     int light) {
        PlatGeom geom = platformGeom(level, c, beA, beB, partialTick);
        // Only then is the geometry used.
        if (geom == null) return;
        Vector3f pA = geom.pA();
        Vector3f mA = geom.mA();
        Vector3f pB = geom.pB();
        Vector3f mB = geom.mB();
        SplineFrame.Cache frames = geom.frames();
        SplineArcLength.LookupTable arc = geom.arc();
        TrackStyle style = geom.style();
        boolean wooden = style == TrackStyle.WOODEN;
        boolean capStart = geom.capStart();
        boolean capEnd = geom.capEnd();

        // The colour comes from the track graph's colour for this connection, whereas the lift
        // uses the record's own colour.
        float[] rgba = DyeColorTints.metallicFor(ClientTrackGraph.getColor(c));

        SplineRibbonMesh.emitRails(cons, mat, pose,
                pA, mA, pB, mB, frames, arc, SAMPLES, rgba, light, gauge, style);
        if (!wooden) {
            SplineRibbonMesh.emitSpine(cons, mat, pose,
                    pA, mA, pB, mB, frames, arc, SAMPLES, rgba, light, gauge, style);
            SplineRibbonMesh.emitCrossTies(cons, mat, pose,
                    pA, mA, pB, mB, frames, arc, rgba, light, gauge, style);
        }
        if (capStart || capEnd) {
            SplineRibbonMesh.emitRailCaps(cons, mat, pose,
                    pA, mA, pB, mB, frames, rgba, light, gauge, style, capStart, capEnd);
            if (!wooden) {
                SplineRibbonMesh.emitSpineCaps(cons, mat, pose,
                        pA, mA, pB, mB, frames, rgba, light, gauge, style, capStart, capEnd);
            }
        }

        float[] finColor = launchPowered ? LSM_FIN_POWERED : LSM_FIN_UNPOWERED;
        float hs = gauge.tubeScale();
        // Plate geometry is stacked on the spine: the plate centre sits 0.01 above the spine top
        // plus the plate's half height, so a thin gap separates them.
        float spineTop = TrackGeometry.spineOffsetY(gauge) + TrackGeometry.spineRadius(gauge);
        float plateHalfH = 0.03f;
        float plateY = spineTop + plateHalfH + 0.01f;

        SplineRibbonMesh.emitFlatPlateAlongSpline(cons, mat, pose,
                pA, mA, pB, mB, frames, arc, SAMPLES,
                plateY, 0.10f * hs, plateHalfH, rgba, light);

        float finH = 0.30f * hs;
        // The fin centre is half a fin height above the plate's top face, so each fin's base rests
        // on the plate.
        float finY = plateY + plateHalfH + finH * 0.5f;
        // One fin series is emitted for each side of the spline, mirrored by sideSign.
        for (float sideSign : new float[]{-1f, 1f}) {
            SplineRibbonMesh.emitFinSeries(cons, mat, pose,
                    pA, mA, pB, mB, frames, arc, 0.30f * hs, 0.22f * hs, finH, 0.04f, finY, 0.04f, sideSign, finColor, light);
        }
    }

    /**
     * Resolves the anchor entity for a connection endpoint, preferring the two already fetched.
     * Any other position is looked up in the level, and beA is returned when no anchor is found
     * there.
     */
    private static TrackAnchorBlockEntity anchor(ClientLevel level, BlockPos pos, TrackAnchorBlockEntity beA, TrackAnchorBlockEntity beB) {
        if (pos.equals(beA.getBlockPos())) return beA;
        if (pos.equals(beB.getBlockPos())) return beB;
        return (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) ? be : beA;
    }
}
