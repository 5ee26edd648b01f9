package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackStyle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Baked vertex buffers for one track span: the rails, and optionally a second buffer
 * with the spine, cross-ties, water coaster trough and LSM/brake hardware.
 *
 * Vertices are stored relative to the span's start point, which {@link #origin()}
 * returns; callers include the translation to it in the model-view matrix they draw with.
 */
public final class TrackMesh implements AutoCloseable {

    /**
     * The origin is copied in the constructor and again in origin(), so no caller can move a baked
     * mesh by mutating a vector.
     */
    private final Vector3f origin;
    /** The rails (plus end caps when requested). */
    private final VertexBuffer rails;
    /** Spine, cross-ties, trough and hardware. Null when hasTies is false. */
    private final VertexBuffer ties;
    /** Whether the ties buffer was baked. */
    private final boolean hasTies;

    private TrackMesh(Vector3f origin, VertexBuffer rails, VertexBuffer ties, boolean hasTies) {
        this.origin = new Vector3f(origin);
        this.rails = rails;
        this.ties = ties;
        this.hasTies = hasTies;
    }

    public Vector3f origin() { return new Vector3f(origin); }

    /** Bakes a span without a water coaster trough. */
    public static TrackMesh build(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                  SplineFrame.Cache frameCache, SplineArcLength.LookupTable arc,
                                  int samples, float[] railColor, float[] tieTint, int packedLight,
                                  AnchorSegmentType outgoingSegmentType,
                                  float[] lsmFinColor, CoasterType type,
                                  boolean capStart, boolean capEnd,
                                  LightRamp lightRamp) {
        // A span built through this overload never gets a trough or aprons, because all three
        // flume flags are false.
        return build(pA, mA, pB, mB, frameCache, arc, samples, railColor, tieTint, packedLight,
            outgoingSegmentType, lsmFinColor, type, capStart, capEnd, false, false, false, lightRamp);
    }

    /**
     * Bakes a span. Baked lighting is sampled from {@code lightRamp} along the segment
     * while the buffers are built.
     */
    public static TrackMesh build(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                  SplineFrame.Cache frameCache, SplineArcLength.LookupTable arc,
                                  int samples, float[] railColor, float[] tieTint, int packedLight,
                                  AnchorSegmentType outgoingSegmentType,
                                  float[] lsmFinColor, CoasterType type,
                                  boolean capStart, boolean capEnd,
                                  boolean flume, boolean flumeCapStart, boolean flumeCapEnd,
                                  LightRamp lightRamp) {
        // The light scope uses the same start-relative coordinates the vertices are emitted in.
        BakedLightScope.begin(BakedLightScope.alongSegment(
            new Vector3f(0f, 0f, 0f), new Vector3f(pB).sub(pA), lightRamp));
        // end() runs even when baking throws, so the light scope never outlives this build.
        try {
            return buildInner(pA, mA, pB, mB, frameCache, arc, samples, railColor, tieTint,
                packedLight, outgoingSegmentType, lsmFinColor, type, capStart, capEnd,
                flume, flumeCapStart, flumeCapEnd);
        } finally { BakedLightScope.end(); }
    }

    private static TrackMesh buildInner(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                  SplineFrame.Cache frameCache, SplineArcLength.LookupTable arc,
                                  int samples, float[] railColor, float[] tieTint, int packedLight,
                                  AnchorSegmentType outgoingSegmentType,
                                  float[] lsmFinColor, CoasterType type,
                                  boolean capStart, boolean capEnd,
                                  boolean flume, boolean flumeCapStart, boolean flumeCapEnd) {
        TrackGauge gauge = type.gauge();
        TrackStyle style = type.style();
        Vector3f origin = new Vector3f(pA);
        Vector3f pALocal = new Vector3f(0f, 0f, 0f);
        // Only positions are shifted into start-relative space. The tangents mA and mB are
        // directions and stay as given. For example, pA (10, 64, 5) and pB (14, 66, 5) give
        // pBLocal (4, 2, 0).
        Vector3f pBLocal = new Vector3f(pB).sub(pA);

        /* Emit with identity transforms so the vertices land in the buffer exactly as
         * computed, relative to pA. */
        Matrix4f identity = new Matrix4f();
        // The identity pose keeps normals untransformed as well as positions.
        PoseStack.Pose identityPose = new PoseStack().last();

        /* Rails, plus their end caps when requested. */
        VertexBuffer railsBuf = bakeBuffer(cons -> {
            SplineRibbonMesh.emitRails(cons, identity, identityPose, pALocal, mA, pBLocal, mB,
                frameCache, arc, samples, railColor, packedLight, gauge, style);
            if (capStart || capEnd) {
                SplineRibbonMesh.emitRailCaps(cons, identity, identityPose, pALocal, mA, pBLocal, mB,
                    frameCache, railColor, packedLight, gauge, style, capStart, capEnd);
            }
        });

        /* Wooden track has no spine or cross-ties, so it only gets this buffer when the
         * segment carries LSM or brake hardware. Spans shorter than 0.5 get none. */
        boolean wooden = style == TrackStyle.WOODEN;
        boolean hasHardware = outgoingSegmentType == AnchorSegmentType.LSM_LAUNCH
            || outgoingSegmentType == AnchorSegmentType.BRAKE;
        VertexBuffer tiesBuf = null;
        boolean hasTies = false;
        // A second buffer is baked only for spans at least 0.5 long, and never for wooden track
        // without hardware. The rails buffer is attempted for every span.
        if (arc.totalLength() >= 0.5f && (!wooden || hasHardware)) {
            tiesBuf = bakeBuffer(cons -> {
                /* Spine, cross-ties and water coaster trough for non-wooden styles. */
                if (!wooden) {
                    SplineRibbonMesh.emitSpine(cons, identity, identityPose, pALocal, mA, pBLocal, mB,
                        frameCache, arc, samples, tieTint, packedLight, gauge, style);
                    /* On a lift hill the cross-ties leave out the lift channel. */
                    float tieMaskHalfW = outgoingSegmentType == AnchorSegmentType.LIFT_HILL
                        ? TrackGeometry.liftChannelHalfWidth(type) : 0f;
                    SplineRibbonMesh.emitCrossTies(cons, identity, identityPose, pALocal, mA, pBLocal, mB,
                        frameCache, arc, tieTint, packedLight, gauge, style, tieMaskHalfW);
                    /* Water coaster trough, with an apron at each flagged end. */
                    if (flume && style == TrackStyle.WATER_COASTER) {
                        SplineRibbonMesh.emitWaterCoasterTrough(cons, identity, identityPose,
                            pALocal, mA, pBLocal, mB, frameCache, arc, samples, tieTint, packedLight,
                            gauge);
                        if (flumeCapStart) {
                            // The start apron uses the frame at t = 0 with direction -1. The end
                            // apron uses the frame at t = 1 with direction +1.
                            SplineRibbonMesh.emitWaterCoasterApron(cons, identity, identityPose,
                                pALocal, SplineFrame.at(frameCache, 0f), -1f, -4f, gauge,
                                tieTint, packedLight);
                        }
                        if (flumeCapEnd) {
                            SplineRibbonMesh.emitWaterCoasterApron(cons, identity, identityPose,
                                pBLocal, SplineFrame.at(frameCache, 1f), 1f, arc.totalLength(), gauge,
                                tieTint, packedLight);
                        }
                    }
                }

                /* LSM fins and brake mounts, placed relative to the type's hardware mount
                 * height and direction. */
                float hs = gauge.tubeScale();
                float spineTop = TrackGeometry.hardwareMountY(type);
                float hwDir = TrackGeometry.hardwareDir(type);
                boolean waterStyle = style == TrackStyle.WATER;
                // On WATER style, LSM segments get no plate or fins at all. Brake hardware is
                // still baked there.
                if (outgoingSegmentType == AnchorSegmentType.LSM_LAUNCH && !waterStyle) {
                    /* Mounting plate just off the spine, running the length of the span. */
                    float plateHalfH = 0.03f;
                    // The plate centre sits its half-height plus a 0.01 gap away from the mount
                    // height, on the hardware side. With hwDir = 1 that is spineTop + 0.04.
                    float plateY = spineTop + hwDir * (plateHalfH + 0.01f);
                    SplineRibbonMesh.emitFlatPlateAlongSpline(cons, identity, identityPose,
                        pALocal, mA, pBLocal, mB, frameCache, arc, samples,
                        plateY, 0.1f * hs, plateHalfH, tieTint, packedLight);
                    /* A row of fins on each side of the plate; shorter when the hardware
                     * points downward. */
                    float finH = 0.3f * hs * (hwDir < 0f ? 0.55f : 1f);
                    float finY = plateY + hwDir * (plateHalfH + finH * 0.5f);
                    for (float sideSign : new float[]{-1f, 1f}) {
                        SplineRibbonMesh.emitFinSeries(cons, identity, identityPose,
                            pALocal, mA, pBLocal, mB, frameCache, arc,
                            /* alongSpacing */ 0.3f * hs, /* slab */ 0.22f * hs, finH,
                            /* thickness */ 0.04f, finY, /* offsetFromCenter */ 0.04f, sideSign,
                            lsmFinColor, packedLight);
                    }
                } else if (outgoingSegmentType == AnchorSegmentType.BRAKE) {
                    /* Brake mounts and axles. */
                    bakeBrakeMountsAndAxles(cons, identity, identityPose, pALocal, mA, pBLocal, mB,
                        frameCache, arc, tieTint, packedLight, hs,
                        TrackGeometry.hardwareBrakeY(type));
                }

                /* Spine end caps. */
                if (!wooden && (capStart || capEnd)) {
                    SplineRibbonMesh.emitSpineCaps(cons, identity, identityPose,
                        pALocal, mA, pBLocal, mB, frameCache, tieTint, packedLight, gauge, style,
                        capStart, capEnd);
                }
            });
            // bakeBuffer returns null when nothing was emitted. In that case hasTies stays false
            // and drawTies skips the span.
            hasTies = tiesBuf != null;
        }

        return new TrackMesh(origin, railsBuf, tiesBuf, hasTies);
    }

    /** Brake mount boxes every 1.5 along the span, each with a short axle on either side. */
    private static void bakeBrakeMountsAndAxles(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                                    Vector3f pFrom, Vector3f mFrom, Vector3f pTo, Vector3f mTo,
                                                    SplineFrame.Cache frames,
                                                    SplineArcLength.LookupTable arc, float[] rgba, int packedLight, float hs,
                                                    float mountY) {
        float total = arc.totalLength();
        float spacing = 1.5f;
        // The first mount is half a spacing in, then one every 1.5. A span of 4.0 gets mounts at
        // 0.75, 2.25 and 3.75. Spans shorter than 0.75 get none.
        for (float s = spacing * 0.5f; s < total; s += spacing) {
            float t = SplineArcLength.tAtLength(arc, s);
            Vector3f p = CubicHermiteSpline
                .position(pFrom, mFrom, pTo, mTo, t);
            SplineFrame.Frame f = SplineFrame.at(frames, t);
            Vector3f right = f.right(), up = f.up(), tan = f.tangent();
            /* Mount box centered mountY above the spline point. */
            Vector3f mountCentre = new Vector3f(p).fma(mountY, up);
            Vector3f[] mountCorners = new Vector3f[8];
            for (int sw : new int[]{-1, 1})
                for (int sh : new int[]{-1, 1})
                    for (int sl : new int[]{-1, 1})
                        mountCorners[(sw + 1 >> 1) * 4 + (sh + 1 >> 1) * 2 + (sl + 1 >> 1)] =
                            new Vector3f(mountCentre)
                                .fma(sw * 0.18f * 0.5f * hs, tan)
                                .fma(sh * 0.18f * 0.5f * hs, up)
                                .fma(sl * 0.06f * hs, right);
            SplineRibbonMesh.emitBoxFaces(cons, matrix, pose, mountCorners,
                right, up, tan, rgba, packedLight);
            /* Axles: a thin cylinder on each side, from the mount's outer face out to the
             * tyre centre. */
            for (float sideSign : new float[]{-1f, 1f}) {
                // The mount is 0.12 × hs wide across the track, so its outer face is at ±0.06 ×
                // hs. The axle runs from there out to ±0.13 × hs.
                float mountOuterX = sideSign * 0.06f * hs;
                float tyreCentreX = sideSign * 0.13f * hs;
                Vector3f axleA = new Vector3f(p).fma(mountY, up).fma(mountOuterX, right);
                Vector3f axleB = new Vector3f(p).fma(mountY, up).fma(tyreCentreX, right);
                SplineRibbonMesh.emitCylinderBetween(cons, matrix, pose, axleA, axleB, 0.02f * hs,
                    rgba, packedLight);
            }
        }
    }

    /** Bakes whatever {@code emit} writes into a static QUADS / NEW_ENTITY vertex buffer.
     * Returns null when nothing was emitted. */
    private static VertexBuffer bakeBuffer(Consumer<VertexConsumer> emit) {
        // The builder grows from 2048 bytes as needed. The byte buffer is closed only after the
        // mesh is uploaded, on every path, including the early null return.
        ByteBufferBuilder byteBuffer = new ByteBufferBuilder(2048);
        try {
            BufferBuilder builder =
                new BufferBuilder(byteBuffer,
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.NEW_ENTITY);
            emit.accept(builder);
            MeshData mesh = builder.build();
            // build() yields null when no vertices were written, and no GPU buffer is created in
            // that case.
            if (mesh == null) return null;

            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            try {
                vbo.bind();
                vbo.upload(mesh);
            } finally {
                // Unbinding in finally leaves no buffer bound even if the upload throws.
                VertexBuffer.unbind();
            }
            return vbo;
        } finally {
            byteBuffer.close();
        }
    }

    /** Draws the rails. modelView must already include the translation to this mesh's
     * origin. */
    public void drawRails(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // rails is null when the rails emitted no vertices.
        if (rails == null) return;
        rails.bind();
        rails.drawWithShader(modelView, projection, shader);
        VertexBuffer.unbind();
    }

    /** Draws the ties buffer with the same contract as {@link #drawRails}; a no-op when
     * none was baked. */
    public void drawTies(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // hasTies is true exactly when the ties buffer is non-null.
        if (!hasTies) return;
        ties.bind();
        ties.drawWithShader(modelView, projection, shader);
        VertexBuffer.unbind();
    }

    public boolean hasTies() {
        return hasTies;
    }

    @Override
    public void close() {
        // Each buffer is checked separately, since either one may never have been baked.
        if (rails != null) rails.close();
        if (ties != null) ties.close();
    }
}
