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
import com.privovo.mccoasters.track.TrackStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the lift-hill chain drive as a moving chain of cylinder rollers inside a U-shaped channel along the lift
 * segments. Water-style tracks get a belt conveyor with rollers instead.
 *
 * <p>The channel floor + walls are emitted via {@link SplineRibbonMesh#emitFlatPlateAlongSpline}, so the
 * channel follows the spline's frame. The rollers scroll along arc-length at the anchor's target speed while the
 * segment is powered.
 */
public final class LiftChainRenderer {

    private static final ResourceLocation CHAIN_TEXTURE =
            MCCoasters.id("textures/track/rail.png");

    // Plain dark-metal look. Top of U is open.
    private static final float[] CHANNEL_COLOR = {0.12f, 0.12f, 0.13f, 1f};
    private static final float[] ROLLER_COLOR  = {0.60f, 0.60f, 0.64f, 1f};
    /** Pin colour: darker than the rollers so the links read apart. */
    private static final float[] PIN_COLOR     = {0.30f, 0.30f, 0.33f, 1f};

    /** Distance between adjacent element centres along arc-length at 1× gauge. */
    private static final float CHAIN_STEP   = 0.052f;
    /** Chain "links": alternate between full cylindrical rollers and thin pin cylinders so the
     *  chain reads as a real roller chain rather than a capsule. */
    private static final float ROLLER_R     = 0.038f;
    private static final float PIN_R        = 0.024f;
    private static final float ROLLER_LEN   = 0.092f;
    /** Upper limit on chain elements per segment. */
    private static final int   CHAIN_MAX_ELEMENTS = 320;

    // U-channel geometry at 1× gauge, scaled by the tube scale.
    private static final float TROUGH_HALF_W = 0.052f;
    private static final float WALL_THK      = 0.028f;
    private static final float FLOOR_THK     = 0.022f;

    /**
     * Holds only static methods.
     */
    private LiftChainRenderer() {}

    /**
     * Walks {@code connections} looking for lift-hill outgoing segments and emits a chain run for each.
     * No-op when no lift segment is present. Uses the main buffer source and flushes its batch at the end.
     */
    public static void renderAll(
            List<SplineRibbonRenderer.ConnectionGeom> connections,
            ClientLevel level,
            PoseStack pose,
            Vec3 camPos,
            float partialTick) {
        // Count how many lift segments touch each anchor. Endpoints with degree ≤ 1 in the lift set
        // are chain ends and get a wall to seal the U.
        boolean any = false;
        // Exits before any buffer is fetched or flushed when there is no lift segment.
        for (SplineRibbonRenderer.ConnectionGeom g : connections) {
            if (g.outgoingSegmentType() == AnchorSegmentType.LIFT_HILL) { any = true; break; }
        }
        if (!any) return;
        Map<BlockPos, Integer> liftEndpointCount = new HashMap<>();
        for (SplineRibbonRenderer.ConnectionGeom g : connections) {
            if (g.outgoingSegmentType() != AnchorSegmentType.LIFT_HILL) continue;
            liftEndpointCount.merge(g.connection().a(), 1, Integer::sum);
            liftEndpointCount.merge(g.connection().b(), 1, Integer::sum);
        }

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType chainType = RenderType.entitySolid(CHAIN_TEXTURE);
        VertexConsumer cons = buffers.getBuffer(chainType);

        pose.pushPose();
        // Geometry is built in world coordinates, so this shift makes it camera-relative. The
        // matrix captured below holds this translation for every segment until popPose.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        PoseStack.Pose last = pose.last();
        Matrix4f mat = last.pose();

        for (SplineRibbonRenderer.ConnectionGeom g : connections) {
            if (g.outgoingSegmentType() != AnchorSegmentType.LIFT_HILL) continue;
            renderOne(cons, mat, last, g, level, partialTick, liftEndpointCount);
        }

        pose.popPose();
        // All segments share one RenderType, so a single flush sends the whole batch.
        buffers.endBatch(chainType);
    }

    private static void renderOne(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                  SplineRibbonRenderer.ConnectionGeom g,
                                  ClientLevel level,
                                  float partialTick,
                                  Map<BlockPos, Integer> liftEndpointCount) {
        // Power and speed come from the segment's outgoing anchor.
        BlockPos outgoingPos = g.outgoingPos();
        // Without an anchor block entity at the outgoing end, nothing is drawn for the segment,
        // not even the channel.
        if (!(level.getBlockEntity(outgoingPos) instanceof TrackAnchorBlockEntity be)) return;
        boolean powered  = SegmentPower.effectivePowered(level, outgoingPos);
        // An unpowered segment still draws its rollers, frozen at phase 0.
        float   scrollSpeed = powered ? be.getTargetSpeed() : 0f;
        // Reversed segments drive the chain the other way.
        if (be.isReverse()) scrollSpeed = -scrollSpeed;

        // Water tracks use a belt conveyor instead of the chain.
        CoasterType type = ClientCoasterLayouts.typeOf(g.connection());
        // The water branch returns before any chain geometry is drawn. The conveyor receives only
        // the powered flag, not the speed or direction.
        if (type.style() == TrackStyle.WATER) {
            renderConveyor(cons, mat, pose, g, type, powered, level, partialTick);
            return;
        }

        float   hs       = type.gauge().tubeScale();
        float   sign     = TrackGeometry.hardwareDir(type);
        float   y0       = TrackGeometry.liftChainY(type);
        float   total    = g.arc().totalLength();
        int     light    = g.packedLight();

        // ── Channel floor + walls, following the spline ────────────────────────────────────────
        emitChannel(cons, mat, pose, g, y0, sign, hs, total, light);

        // ── Wall caps at any segment endpoint that isn't also a lift→lift junction ────
        // If the endpoint is shared with another lift segment (degree ≥ 2 within lift segments),
        // we skip the cap — the chain visually continues through the shared anchor.
        boolean capT0 = liftEndpointCount.getOrDefault(outgoingPos, 0) <= 1;
        boolean capT1 = liftEndpointCount.getOrDefault(g.connection().other(outgoingPos), 0) <= 1;
        if (capT0) emitEndCap(cons, mat, pose, g, 0f, y0, sign, hs, light);
        if (capT1) emitEndCap(cons, mat, pose, g, 1f, y0, sign, hs, light);

        // ── Rollers ────────────────────────────────────────────────────────────────────────────────
        // Full cylindrical rollers alternating with thinner pin cylinders, laid across the track along
        // the frame's right axis. The phase wraps over one roller+pin period so the pattern scrolls.
        float   step         = CHAIN_STEP * hs;
        // The step grows so at most CHAIN_MAX_ELEMENTS elements fit on a long segment. For
        // example, at hs = 1 and a length of 20, the base step of 0.052 would give about 385
        // elements, so the step becomes 20 / 320 = 0.0625.
        if (total / step > CHAIN_MAX_ELEMENTS) step = total / CHAIN_MAX_ELEMENTS;
        // A period of two steps covers one roller and one pin. When the phase wraps, every element
        // shifts by an even number of slots, so rollers and pins never swap places.
        float   period       = 2f * step;
        // Game time is in ticks, at 20 per second. Adding partialTick keeps the scroll smooth
        // between ticks, so scrollSpeed is treated as arc length per second.
        double  gtSec        = ((double) level.getGameTime() + partialTick) / 20.0;
        double  phaseD       = (gtSec * scrollSpeed) % period;
        // Java's % keeps the sign of the dividend, so a reversed (negative) speed gives a negative
        // remainder. Adding one period maps it into [0, period), e.g. -0.03 with period 0.104
        // becomes 0.074.
        float   phase        = (float) (phaseD < 0 ? phaseD + period : phaseD);
        float   rollerHalf   = ROLLER_R * hs;
        float   pinHalf      = PIN_R * hs;
        float   rollerHalfLen = ROLLER_LEN * hs * 0.5f;

        // Starts at the lowest m with s ≥ 0. Since phase is in [0, 2·step), m starts at -1 or 0,
        // so elements fill the segment from its start. The loop ends once s passes the segment
        // length.
        for (int m = (int) Math.ceil((0f - phase) / step); ; m++) {
            float s = phase + m * step;
            if (s > total) break;
            float t = SplineArcLength.tAtLength(g.arc(), s);
            Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
            SplineFrame.Frame f = SplineFrame.at(g.frameCache(), t);
            Vector3f centre = new Vector3f(p).fma(y0, f.up());
            // Double modulo keeps the parity right for m = -1, where m % 2 is -1. Parity is tied
            // to m rather than loop order, so elements keep their type as the chain scrolls.
            boolean isRoller = ((m % 2) + 2) % 2 == 0;
            float r = isRoller ? rollerHalf : pinHalf;
            float[] tint = isRoller ? ROLLER_COLOR : PIN_COLOR;
            Vector3f a = new Vector3f(centre).fma(-rollerHalfLen, f.right());
            Vector3f b = new Vector3f(centre).fma( rollerHalfLen, f.right());
            SplineRibbonMesh.emitCylinderBetween(cons, mat, pose, a, b, r, tint, light);
        }
    }

    // ── Water conveyor (lift variant) ──────────────────────────────────────────────────────────────────
    // A flat belt plate with rollers across it; the rollers scroll at a fixed rate while powered.
    private static final float[] BELT_COLOR        = {0.09f, 0.09f, 0.10f, 1f};
    private static final float[] CONVEYOR_ROLLER   = {0.22f, 0.22f, 0.24f, 1f};

    private static void renderConveyor(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                       SplineRibbonRenderer.ConnectionGeom g, CoasterType type,
                                       boolean powered, ClientLevel level, float partialTick) {
        float hs   = type.gauge().tubeScale();
        // The belt is narrower than the water channel by 0.06·hs but never less than 0.10
        // half-width.
        float halfW = Math.max(0.10f, TrackGeometry.waterChannelHalfWidth(type.gauge()) - 0.06f * hs);
        float total = g.arc().totalLength();
        int   light = g.packedLight();
        // Roughly one sample per 0.4 of length, with at least 6, e.g. a length of 10 gives 25
        // samples.
        int samples = Math.max(6, Math.round(total / 0.4f));

        float beltY = -0.28f;
        SplineRibbonMesh.emitFlatPlateAlongSpline(cons, mat, pose, g.pA(), g.mA(), g.pB(), g.mB(),
                g.frameCache(), g.arc(), samples, 0f, beltY, halfW, 0.020f * hs, BELT_COLOR, light);

        float rollerR  = 0.05f * hs;
        float rollerY  = -0.20f;
        float spacing  = 0.22f * hs;
        double gtSec   = ((double) level.getGameTime() + partialTick) / 20.0;
        // The fixed rate of 1.5 and non-negative game time keep the phase in [0, spacing). An
        // unpowered belt stays at phase 0.
        float phase    = powered ? (float) ((gtSec * 1.5) % spacing) : 0f;
        // The first roller sits half a spacing in. A segment no longer than that gets a belt with
        // no rollers.
        for (float s = phase + spacing * 0.5f; s < total; s += spacing) {
            float t = SplineArcLength.tAtLength(g.arc(), s);
            Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
            SplineFrame.Frame f = SplineFrame.at(g.frameCache(), t);
            Vector3f centre = new Vector3f(p).fma(rollerY, f.up());
            Vector3f a = new Vector3f(centre).fma(-halfW, f.right());
            Vector3f b = new Vector3f(centre).fma( halfW, f.right());
            SplineRibbonMesh.emitCylinderBetween(cons, mat, pose, a, b, rollerR, CONVEYOR_ROLLER, light);
        }
    }

    /** Emits the channel as three plates along the spline: a floor below the rollers and two walls
     *  on either side of the trough along the frame's right axis. */
    private static void emitChannel(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                    SplineRibbonRenderer.ConnectionGeom g,
                                    float y0, float sign, float hs, float total, int light) {
        int samples = Math.max(6, Math.round(total / 0.4f));
        float hW     = TROUGH_HALF_W * hs;
        float wThk   = WALL_THK    * hs;
        float fThk   = FLOOR_THK   * hs;
        float rh     = ROLLER_R    * hs;

        // Walls hug the roller: top edge just above the roller, bottom edge just below the floor.
        float wTopY   = rh + 0.012f * hs;
        float wBotY   = rh + fThk + 0.012f * hs;
        float halfH   = 0.5f * (wTopY + wBotY);
        // Offsets relative to the chain line are multiplied by sign so the channel flips along
        // with the hardware direction.
        float midY    = 0.5f * (wTopY - wBotY);   // wall centre relative to the chain centreline, applied as y0 + sign*midY

        // ── Floor ────────────────────────────────────────────────────────────────────────────────
        // Floor centre sits a hair below the rollers' lowest extent.
        float floorY  = -(rh + 0.004f * hs + 0.5f * fThk);
        // At hs = 1, 0.052 + 0.028 = 0.080.
        float floorHalfW = hW + wThk; // floor extends under the walls
        SplineRibbonMesh.emitFlatPlateAlongSpline(cons, mat, pose,
                g.pA(), g.mA(), g.pB(), g.mB(),
                g.frameCache(), g.arc(),
                samples, /*sideOffset*/ 0f, y0 + sign * floorY,
                floorHalfW, /*halfHeight*/ 0.5f * fThk,
                CHANNEL_COLOR, light);

        // ── Walls ────────────────────────────────────────────────────────────────────────────────
        float sideOff = hW + 0.5f * wThk;
        for (float side : new float[] {-1f, 1f}) {
            SplineRibbonMesh.emitFlatPlateAlongSpline(cons, mat, pose,
                    g.pA(), g.mA(), g.pB(), g.mB(),
                    g.frameCache(), g.arc(),
                    samples, side * sideOff, y0 + sign * midY,
                    0.5f * wThk, halfH,
                    CHANNEL_COLOR, light);
        }
    }

    /** Closes the U-channel with a single wall slab at the chain end. {@code t} ∈ {0, 1}
     *  picks the spline endpoint. The wall spans the full {@code 2*(hW + wThk)} width and the
     *  wall height, and is shifted inward by half its thickness so it stays within the segment. */
    private static void emitEndCap(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                   SplineRibbonRenderer.ConnectionGeom g,
                                   float t, float y0, float sign, float hs, int light) {
        // These dimensions must match emitChannel, otherwise the cap will not line up with the
        // floor and walls.
        float hW     = TROUGH_HALF_W * hs;
        float wThk   = WALL_THK    * hs;
        float fThk   = FLOOR_THK   * hs;
        float rh     = ROLLER_R    * hs;
        float wTopY  = rh + 0.012f * hs;
        float wBotY  = rh + fThk + 0.012f * hs;
        float halfH  = 0.5f * (wTopY + wBotY);
        float midY   = 0.5f * (wTopY - wBotY);
        float halfW  = hW + wThk;
        Vector3f p = CubicHermiteSpline.position(g.pA(), g.mA(), g.pB(), g.mB(), t);
        SplineFrame.Frame f = SplineFrame.at(g.frameCache(), t);
        Vector3f rt = f.right();
        Vector3f up = f.up();
        Vector3f tan = f.tangent();
        // t = 0 moves the cap forward along the tangent and t = 1 moves it back, keeping the slab
        // inside the segment.
        float inward = (t < 0.5f) ? +1f : -1f;
        // Cap centre offset from the spline endpoint along the tangent, towards the segment interior.
        Vector3f capCenter = new Vector3f(p)
                .fma(y0 + sign * midY, up)
                .fma(inward * 0.5f * wThk, tan);
        // Eight box corners, indexed by the sign along tangent (×4), up (×2) and right (×1).
        Vector3f[] vs = new Vector3f[8];
        for (int sw : new int[] {-1, +1}) for (int sh : new int[] {-1, +1}) for (int sl : new int[] {-1, +1}) {
            // (s+1)>>1 maps -1 to 0 and +1 to 1, e.g. tangent +1, up -1, right +1 gives index 4 +
            // 0 + 1 = 5.
            vs[((sw+1)>>1)*4 + ((sh+1)>>1)*2 + ((sl+1)>>1)] = new Vector3f(capCenter)
                    .fma(sw * 0.5f * wThk, tan)
                    .fma(sh * halfH, up)
                    .fma(sl * halfW, rt);
        }
        SplineRibbonMesh.emitBoxFaces(cons, mat, pose, vs, rt, up, tan, CHANNEL_COLOR, light);
    }
}
