package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SegmentPower;
import com.privovo.mccoasters.track.TrackGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the visible <strong>brake tyres</strong> on brake segments: grey rubber wheels, one on each
 * side of the centreline, that spin while the segment is powered
 * ({@link com.privovo.mccoasters.track.SegmentPower#effectivePowered}).
 */
public final class BrakeTyreRenderer {

    private static final ResourceLocation TYRE_TEXTURE = MCCoasters.id("textures/track/rail.png");
    private static final int TYRE_FACETS = 12;
    private static final float[] TYRE_COLOR = {0.30f, 0.30f, 0.32f, 1f};

    private BrakeTyreRenderer() {}

    /**
     * Emits the tyres for every {@link AnchorSegmentType#BRAKE} span in {@code connections}, lit by each
     * connection's packed light. No-op (no batch opened) when nothing qualifies; otherwise ends its own
     * batch.
     */
    public static void renderAll(List<SplineRibbonRenderer.ConnectionGeom> connections,
                                 ClientLevel level, PoseStack pose, Vec3 camPos, float partialTick) {
        // This pre-scan keeps the tyre buffer from being fetched and flushed when there are no
        // brake spans.
        boolean any = false;
        for (SplineRibbonRenderer.ConnectionGeom g : connections) {
            if (g.outgoingSegmentType() == AnchorSegmentType.BRAKE) { any = true; break; }
        }
        if (!any) return;

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType tyreType = RenderType.entitySolid(TYRE_TEXTURE);
        VertexConsumer cons = buffers.getBuffer(tyreType);

        pose.pushPose();
        // Spline points are in world space, so shifting by -camPos makes them camera-relative. The
        // push/pop pair keeps the shift out of the caller's stack.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        PoseStack.Pose last = pose.last();
        Matrix4f mat = last.pose();

        for (SplineRibbonRenderer.ConnectionGeom g : connections) {
            if (g.outgoingSegmentType() != AnchorSegmentType.BRAKE) continue;
            renderOne(cons, mat, last, g, level, partialTick);
        }

        pose.popPose();
        // This flushes only the tyre batch now, before the caller draws more.
        buffers.endBatch(tyreType);
    }

    private static void renderOne(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                  SplineRibbonRenderer.ConnectionGeom g, ClientLevel level, float partialTick) {
        BlockPos outgoingPos = g.outgoingPos();
        // A missing anchor block entity at the outgoing end skips this span.
        if (!(level.getBlockEntity(outgoingPos) instanceof TrackAnchorBlockEntity be)) return;

        // The coaster's gauge scales tyre size and offset.
        CoasterType type = ClientCoasterLayouts.typeOf(g.connection());
        float hs = type.gauge().tubeScale();
        float brakeY = TrackGeometry.hardwareBrakeY(type);
        double theta = 0.0;
        if (SegmentPower.effectivePowered(level, outgoingPos)) {
            // Spin only when powered: time-based so it is smooth between block-entity syncs.
            double gameTimeSec = ((double) level.getGameTime() + partialTick) / 20.0;
            float spinSign = -1f;          // reversed anchors spin the other way
            if (be.isReverse()) spinSign = -spinSign;
            theta = spinSign * gameTimeSec * 6.0;
        }
        float total = g.arc().totalLength();
        int packedLight = g.packedLight();
        // Tyres every 1.5 blocks of arc length, starting 0.75 blocks in.
        for (float s = 0.75f; s < total; s += 1.5f) {
            // Arc length must become the spline parameter first, because equal steps in t are not
            // equal distances.
            float t = SplineArcLength.tAtLength(g.arc(), s);
            Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
            SplineFrame.Frame f = SplineFrame.at(g.frameCache(), t);
            Vector3f right = f.right();
            Vector3f up = f.up();
            Vector3f tan = f.tangent();
            // Two tyres straddling the centreline, one per side.
            for (int sideSign : new int[] {-1, 1}) {
                // Each centre is raised by brakeY along up and moved 0.13·hs to each side. The
                // tyre itself is 0.14·hs in radius and 0.08·hs wide.
                Vector3f centre = new Vector3f(p).fma(brakeY, up).fma(sideSign * 0.13f * hs, right);
                // Passing right as the axis and tangent/up as the wheel plane makes the tyre roll
                // along the track.
                emitTyre(cons, mat, pose, centre, right, tan, up,
                        0.14f * hs, 0.08f * hs, theta, packedLight);
            }
        }
    }

    /**
     * Emits one brake tyre: a {@link #TYRE_FACETS}-sided cylinder of the given {@code radius} and
     * {@code width} about {@code axis} through {@code centre}, plus two end caps. {@code u}/{@code v}
     * span the wheel plane and {@code theta} rotates the facets about the axis.
     */
    private static void emitTyre(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                 Vector3f centre, Vector3f axis, Vector3f u, Vector3f v,
                                 float radius, float width, double theta, int packedLight) {
        float halfW = width * 0.5f;
        Vector3f endA = new Vector3f(centre).fma(-halfW, axis);
        Vector3f endB = new Vector3f(centre).fma( halfW, axis);
        Vector3f[] ringA = new Vector3f[TYRE_FACETS];
        Vector3f[] ringB = new Vector3f[TYRE_FACETS];
        for (int i = 0; i < TYRE_FACETS; i++) {
            // Adding theta to every ring angle turns the whole tyre about its axis.
            double ang = 2.0 * Math.PI * i / TYRE_FACETS + theta;
            float cu = (float) Math.cos(ang) * radius;
            float cv = (float) Math.sin(ang) * radius;
            ringA[i] = new Vector3f(endA).fma(cu, u).fma(cv, v);
            ringB[i] = new Vector3f(endB).fma(cu, u).fma(cv, v);
        }
        // Outer cylinder (per-quad facet normal).
        for (int i = 0; i < TYRE_FACETS; i++) {
            // The index wraps, so the last facet joins back to the first.
            int j = (i + 1) % TYRE_FACETS;
            // The normal uses the facet's mid-angle (i + 0.5), so it points radially out through
            // the middle of that facet.
            double angAvg = 2.0 * Math.PI * (i + 0.5) / TYRE_FACETS + theta;
            float nu = (float) Math.cos(angAvg);
            float nv = (float) Math.sin(angAvg);
            float nx = nu * u.x + nv * v.x;
            float ny = nu * u.y + nv * v.y;
            float nz = nu * u.z + nv * v.z;
            quad(cons, mat, pose, ringA[i], ringA[j], ringB[j], ringB[i], nx, ny, nz, packedLight);
        }
        // End caps: one triangle per facet (emitted as a degenerate quad) with an axial normal.
        for (int i = 0; i < TYRE_FACETS; i++) {
            int j = (i + 1) % TYRE_FACETS;
            // Cap A lists its ring points in the opposite order from cap B, so each cap faces its
            // own normal's side. The centre is repeated to fill the fourth vertex.
            vertex(cons, mat, pose, endA,      0.5f, 0.5f, -axis.x, -axis.y, -axis.z, packedLight);
            vertex(cons, mat, pose, ringA[j],  1.0f, 0.0f, -axis.x, -axis.y, -axis.z, packedLight);
            vertex(cons, mat, pose, ringA[i],  0.0f, 0.0f, -axis.x, -axis.y, -axis.z, packedLight);
            vertex(cons, mat, pose, endA,      0.5f, 1.0f, -axis.x, -axis.y, -axis.z, packedLight);
            vertex(cons, mat, pose, endB,      0.5f, 0.5f,  axis.x,  axis.y,  axis.z, packedLight);
            vertex(cons, mat, pose, ringB[i],  0.0f, 0.0f,  axis.x,  axis.y,  axis.z, packedLight);
            vertex(cons, mat, pose, ringB[j],  1.0f, 0.0f,  axis.x,  axis.y,  axis.z, packedLight);
            vertex(cons, mat, pose, endB,      0.5f, 1.0f,  axis.x,  axis.y,  axis.z, packedLight);
        }
    }

    private static void quad(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float nx, float ny, float nz, int packedLight) {
        vertex(cons, mat, pose, a, 0f, 0f, nx, ny, nz, packedLight);
        vertex(cons, mat, pose, b, 1f, 0f, nx, ny, nz, packedLight);
        vertex(cons, mat, pose, c, 1f, 1f, nx, ny, nz, packedLight);
        vertex(cons, mat, pose, d, 0f, 1f, nx, ny, nz, packedLight);
    }

    private static void vertex(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                               Vector3f v, float u, float w, float nx, float ny, float nz, int packedLight) {
        cons.addVertex(mat, v.x, v.y, v.z)
            .setColor(TYRE_COLOR[0], TYRE_COLOR[1], TYRE_COLOR[2], TYRE_COLOR[3])
            .setUv(u, w)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }
}
