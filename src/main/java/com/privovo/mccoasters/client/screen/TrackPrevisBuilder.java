package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.client.SplineRibbonMesh;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds a config screen's 3D preview model for any track type by
 * running the same emit methods as the rendering pipeline into a capture
 * {@link VertexConsumer}.
 *
 * <p>The captured vertex stream is regrouped into quads of four vertices, so
 * this class never re-derives the emitted geometry. Each quad is shaded from
 * its face normal.</p>
 *
 * <p>The water surface is not emitted by the mesh code, so it is added here as
 * a hand-specified quad in the same modeled coordinates.</p>
 */
final class TrackPrevisBuilder {

    private TrackPrevisBuilder() {
    }

    private static final int SAMPLES = 16;
    private static final int LIGHT = LightTexture.FULL_BRIGHT;
    private static final int RAIL = 0xFFC0C6D2;
    private static final int SPINE = 0xFF9AA0AC;
    private static final int TIE = 0xFF828994;
    private static final int WOOD = 0xFF9A6B3F;
    private static final int TROUGH = 0xFF3A4048;
    private static final int WATER = 0x884A90C8;

    /**
     * One modeled quad: four corners (cell coords) plus the ARGB shade baked from
     * its face normal.
     */
    record PrevisQuad(int color, float[] xs, float[] ys, float[] zs) {}

    /**
     * @param inverted       include the 180-degree roll (inverted preview)
     * @param railYCell      rail height offset, in cells
     * @param alongZ         the piece runs along Z (north/south) rather than X (east/west)
     * @param lengthCells    piece length along the run axis, in cells
     */
    static List<PrevisQuad> build(CoasterType type, boolean inverted, float ox, float railYCell, float oz,
                                  boolean alongZ, int lengthCells) {
        TrackGauge gauge = type.gauge();
        TrackStyle style = type.style();

        float vm = 0.125f;
        // One cell is vm = 0.125 modeled units, so 8 cells give L = 1.0.
        float L = lengthCells * vm;                                  // local run axis is -Z
        Vector3f p0 = new Vector3f(0, 0, 0);
        Vector3f p1 = new Vector3f(0, 0, -L);
        // Both tangents point along -Z, so the Hermite curve is a straight segment from p0 to p1.
        float mag = CubicHermiteSpline.defaultTangentMagnitude(p0, p1);
        Vector3f m0 = new Vector3f(0, 0, -mag);
        Vector3f m1 = new Vector3f(0, 0, -mag);

        SplineArcLength.LookupTable arc = SplineArcLength.build(p0, m0, p1, m1);

        // Straight, unrolled frame; `inverted` rolls it 180 degrees about the
        // tangent so the same emitters place the parts upside-down.
        SplineFrame.Cache cache = SplineFrame.build(p0, m0, p1, m1, new Quaternionf(), new Quaternionf(), SAMPLES);
        if (inverted) {
            cache = SplineFrame.rolled180(cache);
        }
        // The lambdas below need an effectively final reference; cache may be reassigned above.
        SplineFrame.Cache fc = cache;

        Matrix4f mtx = new Matrix4f();
        // The identity matrix and fresh pose keep emitted vertices in modeled space for toCell to
        // map.
        PoseStack.Pose pose = new PoseStack().last();
        // Only positions are captured, so this rgba and LIGHT never reach the output. The base
        // color given to capture sets the shade instead.
        float[] rgba = {0.75f, 0.78f, 0.82f, 1f};

        List<PrevisQuad> out = new ArrayList<>();

        // ---- rail tubes (+ end caps) -- every type -------------------------------
        capture(out, RAIL, ox, oz, railYCell, vm, L, alongZ, c -> {
            SplineRibbonMesh.emitRails(c, mtx, pose, p0, m0, p1, m1, fc, arc,
                SAMPLES, rgba, LIGHT, gauge, style);
            SplineRibbonMesh.emitRailCaps(c, mtx, pose, p0, m0, p1, m1, fc, rgba,
                LIGHT, gauge, style, true, true);
        });

        // ---- supports ------------------------------------------------------------
        if (style == TrackStyle.WOODEN) {
            // Wooden style gets planks in place of both spine and cross-ties.
            capture(out, WOOD, ox, oz, railYCell, vm, L, alongZ, c ->
                SplineRibbonMesh.emitWoodenPlanks(c, mtx, pose, p0, m0, p1, m1, fc, arc,
                    LIGHT, gauge, true, true));
        } else {
            capture(out, style == TrackStyle.WATER ? TROUGH : SPINE, ox, oz, railYCell, vm, L, alongZ, c -> {
                SplineRibbonMesh.emitSpine(c, mtx, pose, p0, m0, p1, m1, fc, arc,
                    SAMPLES, rgba, LIGHT, gauge, style);
                SplineRibbonMesh.emitSpineCaps(c, mtx, pose, p0, m0, p1, m1, fc, rgba,
                    LIGHT, gauge, style, true, true);
            });
            capture(out, TIE, ox, oz, railYCell, vm, L, alongZ, c ->
                SplineRibbonMesh.emitCrossTies(c, mtx, pose, p0, m0, p1, m1, fc, arc, rgba,
                    LIGHT, gauge, style));

            // Water surface: a flat quad across the channel width at y = 0.
            if (style == TrackStyle.WATER) {
                // y = 0 in modeled space lands at railYCell in cells.
                float hw = TrackGeometry.waterChannelHalfWidth(gauge);
                // x = ±hw, z runs from 0 to -L along the piece.
                addLocalQuad(out, WATER, ox, oz, railYCell, vm, L, alongZ,
                    -hw, 0f, 0f,   hw, 0f, 0f,   hw, 0f, -L,   -hw, 0f, -L);
            }
        }
        return out;
    }

    /** Captures one emitter's vertices into shaded cell-coordinate quads. */
    private static void capture(List<PrevisQuad> out, int baseColor, float ox, float oz,
                                float railYCell, float vm, float L, boolean alongZ,
                                Consumer<VertexConsumer> emit) {
        Cap cap = new Cap();
        emit.accept(cap);
        List<float[]> v = cap.verts;
        // Consecutive vertices are taken four at a time as one quad. The emitters must write quads
        // in that order, and 1 to 3 trailing vertices are dropped.
        for (int i = 0; i + 3 < v.size(); i += 4) {
            float[] xs = new float[4], ys = new float[4], zs = new float[4];
            for (int k = 0; k < 4; k++) {
                float[] c = toCell(v.get(i + k)[0], v.get(i + k)[1], v.get(i + k)[2],
                    ox, oz, railYCell, vm, L, alongZ);
                xs[k] = c[0]; ys[k] = c[1]; zs[k] = c[2];
            }
            out.add(new PrevisQuad(shade(baseColor, xs, ys, zs), xs, ys, zs));
        }
    }

    /**
     * Maps a modeled local point (run axis at z in [-L, 0], side offsets x,
     * vertical y) into the config's cell coordinates.
     */
    private static float[] toCell(float lx, float ly, float lz, float ox, float oz,
                                  float railYCell, float vm, float L, boolean alongZ) {
        // The run becomes centered on the origin. With 8 cells (L = 1), lz = 0 maps to +4 cells
        // and lz = -1 maps to -4.
        float t = lz + L * 0.5f;                  // centers the run on the origin
        // Heights are relative to the rail: ly = 0.0625 is half a cell above railYCell.
        float ey = railYCell + ly / vm;
        // When the run lies along X, the modeled side offset lx becomes the negated cell z, so the
        // mapping is a rotation and keeps winding order.
        if (alongZ) {
            return new float[] {ox + lx / vm, ey, oz + t / vm};
        }
        return new float[] {ox + t / vm, ey, oz - lx / vm};
    }

    /** Adds one hand-specified modeled quad (through the same cell transform). */
    private static void addLocalQuad(List<PrevisQuad> out, int color, float ox, float oz,
                                     float railYCell, float vm, float L, boolean alongZ,
                                     float ax, float ay, float az, float bx, float by, float bz,
                                     float cx, float cy, float cz, float dx, float dy, float dz) {
        float[][] loc = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
        float[] xs = new float[4], ys = new float[4], zs = new float[4];
        for (int k = 0; k < 4; k++) {
            float[] c = toCell(loc[k][0], loc[k][1], loc[k][2], ox, oz, railYCell, vm, L, alongZ);
            xs[k] = c[0]; ys[k] = c[1]; zs[k] = c[2];
        }
        out.add(new PrevisQuad(shade(color, xs, ys, zs), xs, ys, zs));
    }

    /** Face-normal directional shading baked to an ARGB color. */
    private static int shade(int argb, float[] xs, float[] ys, float[] zs) {
        // The normal comes from the first three corners, so its sign follows winding order. A
        // degenerate quad yields a zero normal, which falls into the first branch and gets 0.55.
        float ux = xs[1] - xs[0], uy = ys[1] - ys[0], uz = zs[1] - zs[0];
        float wx = xs[2] - xs[0], wy = ys[2] - ys[0], wz = zs[2] - zs[0];
        float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        float f;
        // Shading uses cell axes, so up-faces get 1.0, down-faces 0.55, X-faces 0.80 and Z-faces
        // 0.68. Rotating the run axis changes which sides get 0.80 versus 0.68.
        if (ay >= ax && ay >= az) {
            f = ny > 0 ? 1.0f : 0.55f;
        } else if (ax >= az) {
            f = 0.80f;
        } else {
            f = 0.68f;
        }
        // Alpha is kept unscaled. Each channel is multiplied by at most 1.0, so it stays within
        // its byte; for example, 192 * 0.55 rounds to 106.
        int a = (argb >>> 24) & 0xFF;
        int r = Math.round(((argb >> 16) & 0xFF) * f);
        int g = Math.round(((argb >> 8) & 0xFF) * f);
        int b = Math.round((argb & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Records vertex positions in stream order; all other channels are ignored. */
    private static final class Cap implements VertexConsumer {
        final List<float[]> verts = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            verts.add(new float[] {x, y, z});
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
