/*
 * Draws a client-side preview while the player holds the element placer in the main hand. In
 * capture mode it draws a pulsing box on the picked start anchor and a box on any other anchor
 * under the crosshair. Otherwise, with an element or blueprint selected and the crosshair on a
 * track anchor that passes the placement check, it generates the element, draws its links as
 * sampled Hermite splines plus a node box at each generated anchor, and publishes the anchor count
 * and steel cost. Each branch pushes a camera-relative pose, writes line vertices into the shared
 * line buffer, pops the pose and flushes the batch.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.item.ElementPlacerItem;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.survival.TrackCost;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.element.AnchorSpec;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.ElementParam;
import com.privovo.mccoasters.track.element.ElementPlacement;
import com.privovo.mccoasters.track.element.ElementResult;
import com.privovo.mccoasters.track.element.EntryFrame;
import com.privovo.mccoasters.track.element.TrackElement;
import com.privovo.mccoasters.track.element.TrackElements;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side preview for the element placer: when the player looks at a track anchor with
 * an element selected, draw the element's splines from that anchor with the current piece id
 * and parameters applied, plus a node box at every anchor the element would give. The
 * element is re-generated here every frame.
 *
 * <p>Nothing is persisted (the ghost is renderer-only). The overlay is skipped when the
 * placement is invalid according to {@link ElementPlacement}.
 */
public final class ElementGhostRenderer {

    /** Cyan used for the spline ghost and the node boxes. */
    private static final float[] LINE = {0.25f, 1.0f, 0.85f, 0.9f};

    // Capture-mode cues: the picked start glows amber, the hovered end prospect
    // shows green. Full alpha here; the render loop pulses the start's alpha.
    private static final float[] CAPTURE_START = {1.0f, 0.72f, 0.15f, 1.0f};
    private static final float[] CAPTURE_HOVER = {0.35f, 1.0f, 0.35f, 0.85f};

    /**
     * Number of straight segments per spline, so each link is sampled at t = 0.1, 0.2 … 1.0 and
     * drawn as 10 lines.
     */
    private static final int SUB = 10;
    /**
     * Half-extent of a node box, so each node box is 0.24 blocks wide and centred on the anchor
     * point.
     */
    private static final double NODE = 0.12;
    /**
     * Padding so a cell box sits just outside the block faces, for example 1.04 wide instead of 1.
     */
    private static final double CELL_PAD = 0.02;

    /**
     * Only static methods are used; no instances are made.
     */
    private ElementGhostRenderer() {}

    /**
     * Fires for every render stage, but only the after-translucent stage draws, so the overlay is
     * drawn once per frame on top of translucent blocks.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // With no player or level, for example outside a world, there is nothing to draw.
        if (player == null || level == null) return;
        if (!(player.getMainHandItem().getItem() instanceof ElementPlacerItem)) return;
        // Cleared every frame; only a valid preview sets it again below.
        ClientElementPlacerState.clearPreviewCost();

        // Capture mode takes over the overlay: the amber/green cell cues instead of the spline.
        if (ClientElementPlacerState.isCapturing()) {
            renderCaptureCue(event, mc, level);
            return;
        }

        // Without a chosen element or blueprint there is no ghost, and the preview cost stays
        // cleared.
        if (!ClientElementPlacerState.hasSelection()) return;

        // Only a block hit can give a ghost; a miss or an entity hit leaves the overlay empty.
        if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = bhr.getBlockPos();
            if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
                // The entry frame comes from the anchor: its spline point, and its orientation
                // applied to the local tangent and normal axes to give forward and up.
                Vector3f entryPos = TrackAnchorBlockEntity.splinePoint(pos, be);
                Quaternionf entryQ = be.getOrientation();
                Vector3f fwd = entryQ.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
                Vector3f up = entryQ.transform(new Vector3f(WrenchRotation.LOCAL_NORMAL));

                // Only connections touching this anchor are passed on, so the placement check sees
                // what already leaves the entry.
                List<TrackConnection> connsAtAnchor = new ArrayList<>();
                for (TrackConnection conn : ClientTrackGraph.getAll()) {
                    if (conn.touches(pos)) connsAtAnchor.add(conn);
                }
                ElementPlacement.Verdict verdict = ElementPlacement.evaluate(
                        pos, fwd, entryPos, connsAtAnchor,
                        nb -> {
                            BlockEntity nbe = level.getBlockEntity(nb);
                            return nbe instanceof TrackAnchorBlockEntity tbe
                                    ? TrackAnchorBlockEntity.splinePoint(nb, tbe) : null;
                        });
                if (verdict != ElementPlacement.Verdict.OK) return;  // invalid entry — no ghost

                String id = ClientElementPlacerState.elementId();
                ElementResult res;
                // A null id is not treated as a blueprint and falls through to the element lookup.
                // The prefix is three characters, so substring(3) leaves the blueprint key.
                if (id != null && id.startsWith("bp:")) {
                    // Blueprint ghost: the element is re-derived from the client's blueprint
                    // library; an unknown blueprint draws nothing.
                    Blueprint bp = ClientBlueprintLibrary.get(id.substring(3));
                    if (bp == null) return;
                    res = bp.instantiate(entryPos, entryQ);
                } else {
                    TrackElement el = TrackElements.byId(id).orElse(null);
                    if (el == null) return;
                    // Sanitize every parameter, falling back to its default when missing.
                    float[] raw = ClientElementPlacerState.params();
                    List<ElementParam> ps = el.params();
                    float[] args = new float[ps.size()];
                    // Each parameter is sanitized, whether it came from state or its default. For
                    // example, with three parameters and two stored values, the third uses its
                    // default; stored values beyond the parameter count are ignored.
                    for (int i = 0; i < args.length; i++) {
                        args[i] = ps.get(i).sanitize(i < raw.length ? raw[i] : ps.get(i).def());
                    }
                    res = el.generate(new EntryFrame(entryPos, fwd, up), args);
                }

                int n = res.anchors().size();
                if (n == 0) return;  // nothing to draw
                Vector3f[] pts = new Vector3f[n];
                Quaternionf[] qs = new Quaternionf[n];
                float[] sc = new float[n];
                for (int i = 0; i < n; i++) {
                    AnchorSpec a = res.anchors().get(i);
                    Vector3f wp = a.worldPoint();
                    // The point is snapped to the block containing it, as a placed anchor would
                    // be.
                    BlockPos cell = BlockPos.containing(wp.x, wp.y, wp.z);
                    Quaternionf aq = a.orientation();
                    Vector3f cc = new Vector3f(cell.getX() + 0.5f, cell.getY() + 0.5f, cell.getZ() + 0.5f);
                    // The offset from the cell centre is moved into the anchor's local frame by
                    // the conjugate rotation, clamped there, then rotated back. For example, a
                    // point at (10.9, 64.5, 3.5) lies in cell (10, 64, 3) with centre (10.5, 64.5,
                    // 3.5), giving a world offset of (0.4, 0, 0) before clamping.
                    Vector3f lo = new Quaternionf(aq).conjugate()
                            .transform(new Vector3f(wp).sub(cc));
                    lo = TrackAnchorBlockEntity.clampLocalOffset(lo, aq);
                    pts[i] = new Vector3f(cc).add(aq.transform(new Vector3f(lo)));  // = clamped worldPoint
                    qs[i] = aq;
                    sc[i] = a.tangentScale();
                }

                Camera cam = event.getCamera();
                Vec3 camPos = cam.getPosition();
                PoseStack pose = event.getPoseStack();
                pose.pushPose();
                // Translating by the negated camera position lets vertices below use world
                // coordinates while ending up camera-relative.
                pose.translate(-camPos.x, -camPos.y, -camPos.z);

                MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
                VertexConsumer cons = buffers.getBuffer(RenderType.lines());
                Matrix4f mat = pose.last().pose();
                // The matrix transforms vertex positions and the pose entry transforms normals;
                // both come from the translated top of the stack.
                PoseStack.Pose last = pose.last();

                // The entry anchor's own tangent scale is used whenever a link end refers to the
                // entry.
                float entryScale = be.getTangentMagnitudeScale();
                // Tally the steel pieces each drawn link would cost.
                int previewPieces = 0;
                // A negative link index stands for the entry anchor itself; any other index picks
                // a generated anchor. Each link both draws a spline and adds its piece count, so
                // the drawn ghost and the cost cover the same links.
                for (int[] link : res.effectiveLinks()) {
                    Vector3f pA = link[0] < 0 ? entryPos : pts[link[0]];
                    Quaternionf qA = link[0] < 0 ? entryQ : qs[link[0]];
                    float sA = link[0] < 0 ? entryScale : sc[link[0]];
                    Vector3f pB = link[1] < 0 ? entryPos : pts[link[1]];
                    Quaternionf qB = link[1] < 0 ? entryQ : qs[link[1]];
                    float sB = link[1] < 0 ? entryScale : sc[link[1]];
                    drawSpline(cons, mat, last, pA, qA, sA, pB, qB, sB);
                    previewPieces += TrackCost.linkPieces(pA, qA, sA, pB, qB, sB,
                            Config.survivalMetresPerSteelPiece);
                }
                // The piece count is only trusted with an integrated server; otherwise
                // the cost is reported as unknown (-1).
                boolean trackPriceTrusted = mc.hasSingleplayerServer();
                // The anchor count is always published, while the cost is -1 whenever no
                // integrated server is running.
                ClientElementPlacerState.setPreviewCost(n, trackPriceTrusted ? previewPieces : -1);

                // Node boxes mark only the generated anchors, not the entry anchor being aimed at.
                for (int i = 0; i < n; i++) drawNode(cons, mat, last, pts[i]);

                // Positions were already transformed by the matrix when added, so popping before
                // the flush does not move them.
                pose.popPose();
                buffers.endBatch(RenderType.lines());
                return;
            }
        }
    }

    /**
     * Capture-mode cues: a pulsing amber box on the picked start anchor and, while the
     * player looks at a different anchor, a green box on that end prospect.
     */
    private static void renderCaptureCue(RenderLevelStageEvent event, Minecraft mc, ClientLevel level) {
        BlockPos start = ClientElementPlacerState.captureStart();
        BlockPos hovered = null;
        // An end prospect exists only when the crosshair is on a block that holds a track anchor.
        if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                && level.getBlockEntity(bhr.getBlockPos()) instanceof TrackAnchorBlockEntity) {
            hovered = bhr.getBlockPos();
        }
        // Nothing to draw when neither a start has been picked nor an anchor is hovered.
        if (start == null && hovered == null) return;

        Vec3 camPos = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-camPos.x, -camPos.y, -camPos.z);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer cons = buffers.getBuffer(RenderType.lines());
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose last = pose.last();

        if (start != null) {
            // Amber pulsing with a 40-tick (~2 s) period.
            float phase = (float) (level.getGameTime() % 40 + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 40.0f;
            float alpha = 0.55f + 0.45f * (float) Math.abs(Math.sin(phase * Math.PI));
            float[] col = {CAPTURE_START[0], CAPTURE_START[1], CAPTURE_START[2], alpha};
            drawCellBox(cons, mat, last, start, col);
        }
        // When the hovered anchor is the picked start, only the amber box is drawn. With no start,
        // equals(null) is false, so a hovered anchor still gets the green box.
        if (hovered != null && !hovered.equals(start)) {
            drawCellBox(cons, mat, last, hovered, CAPTURE_HOVER);
        }

        pose.popPose();
        buffers.endBatch(RenderType.lines());
    }

    /** A thin box slightly larger than the anchor's cell. */
    private static void drawCellBox(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                    BlockPos cell, float[] col) {
        // For cell (0, 0, 0) the box spans -0.02 to 1.02 on each axis.
        double x0 = cell.getX() - CELL_PAD, y0 = cell.getY() - CELL_PAD, z0 = cell.getZ() - CELL_PAD;
        double x1 = cell.getX() + 1 + CELL_PAD, y1 = cell.getY() + 1 + CELL_PAD, z1 = cell.getZ() + 1 + CELL_PAD;
        drawBox(cons, mat, pose, x0, y0, z0, x1, y1, z1, col);
    }

    /** Cubic Hermite span P_start→P_end, with both tangents turned to follow the chord. */
    private static void drawSpline(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                   Vector3f pStart, Quaternionf qStart, float sStart,
                                   Vector3f pEnd, Quaternionf qEnd, float sEnd) {
        // Both tangents are flipped when needed to point along the chord, so the curve heads from
        // start to end whichever way each anchor faces.
        Vector3f chord = new Vector3f(pEnd).sub(pStart);
        // A shared base magnitude is taken from the two end points, then each end scales it by its
        // own anchor factor.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pStart, pEnd);

        Vector3f fStart = qStart.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fStart.dot(chord) < 0) fStart.negate();
        Vector3f fEnd = qEnd.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fEnd.dot(chord) < 0) fEnd.negate();

        // Tangent magnitudes are scaled per anchor.
        Vector3f mStart = fStart.mul(mag * sStart);
        Vector3f mEnd = fEnd.mul(mag * sEnd);

        // The first sample is the start point itself; each step draws a line from the previous
        // sample to the new one, ending exactly at t = 1.
        Vec3 prev = new Vec3(pStart.x, pStart.y, pStart.z);
        for (int k = 1; k <= SUB; k++) {
            float t = k / (float) SUB;
            Vector3f p = CubicHermiteSpline.position(pStart, mStart, pEnd, mEnd, t);
            Vec3 cur = new Vec3(p.x, p.y, p.z);
            line(cons, mat, pose, prev, cur);
            prev = cur;
        }
    }

    /**
     * Node boxes always use the cyan line colour.
     */
    private static void drawNode(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose, Vector3f p) {
        drawBox(cons, mat, pose, p.x - NODE, p.y - NODE, p.z - NODE, p.x + NODE, p.y + NODE, p.z + NODE, LINE);
    }

    /** Axis-aligned box as 12 line edges. */
    private static void drawBox(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                double x0, double y0, double z0, double x1, double y1, double z1,
                                float[] col) {
        // Corner names give x, y, z in order, with 1 meaning the max bound; c101 is (x1, y0, z1).
        Vec3 c000 = new Vec3(x0, y0, z0), c100 = new Vec3(x1, y0, z0);
        Vec3 c010 = new Vec3(x0, y1, z0), c110 = new Vec3(x1, y1, z0);
        Vec3 c001 = new Vec3(x0, y0, z1), c101 = new Vec3(x1, y0, z1);
        Vec3 c011 = new Vec3(x0, y1, z1), c111 = new Vec3(x1, y1, z1);
        // The first four edges form the bottom ring at y0, the next four the top ring at y1, and
        // the last four the verticals joining them.
        line(cons, mat, pose, c000, c100, col); line(cons, mat, pose, c100, c101, col);
        line(cons, mat, pose, c101, c001, col); line(cons, mat, pose, c001, c000, col);
        line(cons, mat, pose, c010, c110, col); line(cons, mat, pose, c110, c111, col);
        line(cons, mat, pose, c111, c011, col); line(cons, mat, pose, c011, c010, col);
        line(cons, mat, pose, c000, c010, col); line(cons, mat, pose, c100, c110, col);
        line(cons, mat, pose, c101, c111, col); line(cons, mat, pose, c001, c011, col);
    }

    /**
     * Spline segments use the default cyan colour.
     */
    private static void line(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose, Vec3 a, Vec3 b) {
        line(cons, mat, pose, a, b, LINE);
    }

    private static void line(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose, Vec3 a, Vec3 b,
                             float[] col) {
        // The lines render type takes each line's unit direction as its normal. A zero-length line
        // would divide by zero, so it falls back to +X.
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nx = len > 0 ? (float) (dx / len) : 1.0f, ny = len > 0 ? (float) (dy / len) : 0.0f,
                nz = len > 0 ? (float) (dz / len) : 0.0f;
        cons.addVertex(mat, (float) a.x, (float) a.y, (float) a.z).setColor(col[0], col[1], col[2], col[3]).setNormal(pose, nx, ny, nz);
        cons.addVertex(mat, (float) b.x, (float) b.y, (float) b.z).setColor(col[0], col[1], col[2], col[3]).setNormal(pose, nx, ny, nz);
    }
}
