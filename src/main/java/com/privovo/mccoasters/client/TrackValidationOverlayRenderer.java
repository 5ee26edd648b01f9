package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.TrackValidator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * While a coaster tool is held, outlines every anchor that {@link TrackValidator} flags: red for a
 * critical warning (excessive curvature), yellow for a hint (open end).
 */
public final class TrackValidationOverlayRenderer {

    /** Outline colours, RGBA. */
    private static final float[] CRITICAL = {1.0f, 0.2f, 0.2f, 1.0f};
    private static final float[] HINT = {1.0f, 0.85f, 0.2f, 1.0f};
    /** The scan samples every connection, so it is redone only this often (ticks). */
    private static final long RESCAN_TICKS = 10;

    /** The last scan's result, drawn every frame until the next scan replaces it. */
    private static Map<BlockPos, List<TrackValidator.Warning>> warnings = Map.of();
    /** Starts one interval back, so the first frame at game time 0 already scans. */
    private static long scannedAt = -RESCAN_TICKS;

    private TrackValidationOverlayRenderer() {}

    /**
     * Render-stage listener (registered by ClientSetup): rescans when due and draws the outlines
     * once the translucent blocks are drawn.
     */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; only one of them draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a coaster tool in hand nothing is scanned or drawn.
        if (level == null || !ClientHeldTool.anyCoasterToolHeld()) return;
        long now = level.getGameTime();
        // A game time behind the last scan means a new world or a time reset, so it scans at once
        // instead of waiting for the old interval to run out.
        if (now - scannedAt >= RESCAN_TICKS || now < scannedAt) {
            warnings = TrackValidator.scan(level, ClientTrackGraph.getAll());
            scannedAt = now;
        }
        if (warnings.isEmpty()) return;

        // Boxes are given in world space, so shifting by -cam makes them camera-relative.
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer cons = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose last = pose.last();
        for (Map.Entry<BlockPos, List<TrackValidator.Warning>> e : warnings.entrySet()) {
            // One critical warning turns the whole anchor red, even when it also has hints.
            boolean critical = e.getValue().stream().anyMatch(TrackValidator.Warning::isCritical);
            BlockPos p = e.getKey();
            // The box reaches 0.05 past each face of the anchor's block, so the lines sit just
            // outside its faces instead of on them.
            box(cons, last, p.getX() - 0.05f, p.getY() - 0.05f, p.getZ() - 0.05f, 1.1f, critical ? CRITICAL : HINT);
        }
        pose.popPose();
        // Flushes only the line batch now, before the caller draws more.
        buffers.endBatch(RenderType.lines());
    }

    /** A cube outline of edge {@code s} from corner {@code (x,y,z)}, as 12 line segments. */
    private static void box(VertexConsumer cons, PoseStack.Pose pose, float x, float y, float z, float s, float[] col) {
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < 4; i++) {
                // The four edges along axis a start at the corners spanned by the other two axes.
                float[] o = {x, y, z};
                o[(a + 1) % 3] += (i & 1) * s;
                o[(a + 2) % 3] += (i >> 1) * s;
                float[] t = o.clone();
                t[a] += s;
                line(cons, pose, o, t, a, col);
            }
        }
    }

    private static void line(VertexConsumer cons, PoseStack.Pose pose, float[] a, float[] b, int axis, float[] col) {
        Matrix4f mat = pose.pose();
        // Line vertices carry the line's direction as their normal; each edge runs along one axis.
        float nx = axis == 0 ? 1 : 0, ny = axis == 1 ? 1 : 0, nz = axis == 2 ? 1 : 0;
        cons.addVertex(mat, a[0], a[1], a[2]).setColor(col[0], col[1], col[2], col[3]).setNormal(pose, nx, ny, nz);
        cons.addVertex(mat, b[0], b[1], b[2]).setColor(col[0], col[1], col[2], col[3]).setNormal(pose, nx, ny, nz);
    }
}
