package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.PlankGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Extrusion helpers shared by the track / chain renderers.
 *
 * <ul>
 *   <li>{@link #emitBeam} — 12-sided round support tube + optional
 *       12-sided baseplate disks at either end.</li>
 *   <li>{@link #emitSlat} — single box slat (axis through its centre).</li>
 *   <li>{@link #emitPlank} — box extrusion between two points, tiled per
 *       block of length, oriented by the given roll.</li>
 *   <li>{@link #emitLadderRungs} — a row of small boxes running along the
 *       upward-facing side of a tube.</li>
 * </ul>
 *
 * <p>All methods take a {@link VertexConsumer}, a {@link Matrix4f} for
 * positions, and a {@link PoseStack.Pose} for normals, and stream vertices
 * directly.
 */
public final class SupportBeamMesh {
    /** Sides on the beam polygon. */
    public static final int RINGS = 12;

    /** Beam length per unit of V coordinate (texture tiling). */
    private static final float V_PER_METER = 2.0f;

    /**
     * Baseplate disk radius relative to the beam radius. Values &gt; 1 make
     * the disk stick out past the beam's cross-section.
     */
    private static final float BASEPLATE_RADIUS_MUL = 1.30f;
    /** Disk thickness, in blocks. */
    private static final float BASEPLATE_THICKNESS = 0.08f;

    /**
     * Static helpers only, so there are no instances.
     */
    private SupportBeamMesh() {}

    /**
     * Emit a 12-sided round support beam plus optional baseplate disks at
     * either end.
     *
     * @param baseplateANormal outward direction at end A. Disks are emitted
     *        at end A only when this is non-null.
     * @param baseplateBNormal outward direction at end B. Disks at end B
     *        only when non-null.
     */
    public static void emitBeam(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                Vector3f a, Vector3f b, float radius,
                                @Nullable Vector3f baseplateANormal, @Nullable Vector3f baseplateBNormal,
                                float[] rgba, int packedLight) {
        Vector3f tan = new Vector3f(b).sub(a);
        float length = tan.length();
        // Beams shorter than 1e-4 draw nothing, which also keeps the divide below away from zero.
        if (length < 1e-4f) return;
        tan.div(length);

        // The reference axis must not be parallel to tan, or the cross product collapses. World X
        // replaces world Y when the beam is within about 8 degrees of vertical (|tan.y| >= 0.99).
        Vector3f ref = Math.abs(tan.y) < 0.99f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        // right = ref x tan and up = tan x right give an orthonormal frame (right, up, tan). The
        // second normalize removes float drift.
        Vector3f right = new Vector3f(ref).cross(tan).normalize();
        Vector3f up = new Vector3f(tan).cross(right).normalize();

        // Pre-compute per-ring offset + outward normal.
        Vector3f[] offsets = new Vector3f[RINGS];
        Vector3f[] outwardNormals = new Vector3f[RINGS];
        for (int i = 0; i < RINGS; i++) {
            double angle = Math.PI * 2 * i / RINGS;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            offsets[i] = new Vector3f(right).mul(c * radius).add(new Vector3f(up).mul(s * radius));
            outwardNormals[i] = new Vector3f(right).mul(c).add(new Vector3f(up).mul(s));
        }

        // At 2 blocks of length per V unit, a 6-block beam gets V from 0 to 3 along the wall.
        float vMax = length / V_PER_METER;
        // rgba needs at least four entries, and only the first four are read.
        float r = rgba[0], g = rgba[1], blu = rgba[2], al = rgba[3];

        // ---------- Cylinder wall ----------
        for (int i = 0; i < RINGS; i++) {
            int j = (i + 1) % RINGS;
            Vector3f aI = new Vector3f(a).add(offsets[i]);
            Vector3f aJ = new Vector3f(a).add(offsets[j]);
            Vector3f bJ = new Vector3f(b).add(offsets[j]);
            Vector3f bI = new Vector3f(b).add(offsets[i]);
            // U runs from 0 to 1 once around the tube. For i = 11, u1 is 1 even though j wraps to
            // ring 0, so the last segment does not jump back to u = 0.
            float u0 = (float) i / RINGS;
            float u1 = (float) (i + 1) / RINGS;
            // Averaging the two corner normals gives the facet normal at the segment's middle
            // angle, (i + 0.5) * 30 degrees with 12 rings, so each wall quad is flat-shaded.
            Vector3f n = new Vector3f(outwardNormals[i]).add(outwardNormals[j]).normalize();
            quad(cons, matrix, pose, packedLight, r, g, blu, al, n,
                    aI, u0, 0,
                    aJ, u1, 0,
                    bJ, u1, vMax,
                    bI, u0, vMax);
        }

        // ---------- End caps (closed disks) ----------
        // End A's outward (away from beam) is -tan; end B's is +tan.
        Vector3f capNormalA = new Vector3f(tan).negate();
        // Both caps reuse the wall's ring offsets, so their rims meet the tube exactly. End A
        // pairs the unflipped order with -tan and end B pairs the flipped order with +tan, so each
        // cap faces away from the beam.
        emitCap(cons, matrix, pose, packedLight, r, g, blu, al, a, offsets, capNormalA, /*flipWinding*/ false);
        emitCap(cons, matrix, pose, packedLight, r, g, blu, al, b, offsets, tan, /*flipWinding*/ true);

        // ---------- Baseplate disks (12-sided, larger than beam) ----------
        float plateRadius = radius * BASEPLATE_RADIUS_MUL;
        if (baseplateANormal != null) {
            emitBaseplate(cons, matrix, pose, packedLight, r, g, blu, al,
                    a, baseplateANormal, plateRadius);
        }
        if (baseplateBNormal != null) {
            emitBaseplate(cons, matrix, pose, packedLight, r, g, blu, al,
                    b, baseplateBNormal, plateRadius);
        }
    }

    /**
     * Emit a single box slat around {@code centre} with the supplied basis.
     *
     * @param centre   centre of the slat.
     */
    public static void emitSlat(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                Vector3f centre, Vector3f right, Vector3f up, Vector3f tan,
                                float slatHalfWidth, float slatHalfHeight, float slatHalfLength,
                                float[] rgba, int packedLight) {
        // Build the 8 corners manually in world space.
        Vector3f[] verts = new Vector3f[8];
        for (int sw : new int[]{-1, 1}) {
            for (int sh : new int[]{-1, 1}) {
                for (int sl : new int[]{-1, 1}) {
                    // Index bits are 4 for +tan (sw), 2 for +up (sh) and 1 for +right (sl). For
                    // example, sw = +1, sh = -1, sl = +1 gives index 5.
                    int idx = ((sw + 1) >> 1) * 4 + ((sh + 1) >> 1) * 2 + ((sl + 1) >> 1);
                    verts[idx] = new Vector3f(centre)
                            .fma(sw * slatHalfLength, tan)
                            .fma(sh * slatHalfHeight, up)
                            .fma(sl * slatHalfWidth, right);
                }
            }
        }
        SplineRibbonMesh.emitBoxFaces(cons, matrix, pose, verts, right, up, tan, rgba, packedLight);
    }

    /**
     * Emit a single plank as an extruded box from {@code a} to {@code b}:
     * four double-sided side faces per tile (one tile per rounded block of
     * length) plus double-sided end caps. All tiles share one basis from
     * PlankGeometry for the whole span.
     *
     * <p>When {@code ladder} is true, a row of small boxes is laid across
     * the plank's +w face — same pattern as {@link #emitLadderRungs} on a
     * steel beam, but oriented along the plank frame.
     */
    public static void emitPlank(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 Vector3f a, Vector3f b,
                                 float halfWidth, float halfHeight, float rollDeg,
                                 float[] rgba, int packedLight, boolean ladder) {
        // Single basis for the full span from the endpoints and roll.
        Vec3 pa = new Vec3(a.x, a.y, a.z);
        Vec3 pb = new Vec3(b.x, b.y, b.z);
        Vec3[] basis = PlankGeometry.basis(pa, pb, rollDeg);
        // When PlankGeometry returns no basis, the whole plank is skipped, rungs included.
        if (basis == null) return;
        Vector3f u = v3(basis[0]);
        Vector3f w = v3(basis[1]);
        Vector3f axis = v3(basis[2]);
        float totalLen = new Vector3f(b).sub(a).length();

        float r = rgba[0], g = rgba[1], bl = rgba[2], al = rgba[3];

        // There is one tile per rounded block of length and never fewer than one: 3.4 gives 3
        // tiles, 2.5 gives 3, and 0.3 gives 1.
        int tiles = Math.max(1, Math.round(totalLen));
        for (int t = 0; t < tiles; t++) {
            // Tile boundaries are fractions of the whole span, so neighbouring tiles share the
            // same endpoint and leave no gaps.
            float sa = (float) t / tiles;
            float sb = (float) (t + 1) / tiles;
            Vector3f pAt = lerp(a, b, sa);
            Vector3f pBt = lerp(a, b, sb);

            // 8 corners at the tile endpoints.
            Vector3f a_tl = corner(pAt, -1, +1, u, w, halfWidth, halfHeight);
            Vector3f a_tr = corner(pAt, +1, +1, u, w, halfWidth, halfHeight);
            Vector3f a_br = corner(pAt, +1, -1, u, w, halfWidth, halfHeight);
            Vector3f a_bl = corner(pAt, -1, -1, u, w, halfWidth, halfHeight);
            Vector3f b_tl = corner(pBt, -1, +1, u, w, halfWidth, halfHeight);
            Vector3f b_tr = corner(pBt, +1, +1, u, w, halfWidth, halfHeight);
            Vector3f b_br = corner(pBt, +1, -1, u, w, halfWidth, halfHeight);
            Vector3f b_bl = corner(pBt, -1, -1, u, w, halfWidth, halfHeight);

            Vector3f nTop = new Vector3f(w);
            Vector3f nBot = new Vector3f(w).negate();
            Vector3f nPosU = new Vector3f(u);
            Vector3f nNegU = new Vector3f(u).negate();

            // Each side walks the cross-section corners in the order tl, tr, br, bl and pairs the
            // face with the normal of the side it lies on. sideFace adds the back face.
            sideFace(cons, matrix, pose, packedLight, r, g, bl, al, nTop,  a_tl, a_tr, b_tr, b_tl);
            sideFace(cons, matrix, pose, packedLight, r, g, bl, al, nPosU, a_tr, a_br, b_br, b_tr);
            sideFace(cons, matrix, pose, packedLight, r, g, bl, al, nBot,  a_br, a_bl, b_bl, b_br);
            sideFace(cons, matrix, pose, packedLight, r, g, bl, al, nNegU, a_bl, a_tl, b_tl, b_bl);
        }

        // End caps at the plank endpoints, with the full-span basis.
        Vector3f nAxPlus = new Vector3f(axis);
        Vector3f nAxMinus = new Vector3f(axis).negate();
        // End caps face away from the span, -axis at a and +axis at b, and capQuad makes each one
        // double-sided.
        capQuad(cons, matrix, pose, packedLight, r, g, bl, al, nAxMinus, a, u, w, halfWidth, halfHeight);
        capQuad(cons, matrix, pose, packedLight, r, g, bl, al, nAxPlus,  b, u, w, halfWidth, halfHeight);

        if (ladder) {
            // Rungs use the same full-span frame as the plank.
            emitPlankRungs(cons, matrix, pose, a, b,
                    u, w, axis, halfWidth, halfHeight,
                    rgba, packedLight);
        }
    }

    /** Place small rungs across the plank's +w face. */
    private static void emitPlankRungs(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                       Vector3f a, Vector3f b,
                                       Vector3f u, Vector3f w, Vector3f axis,
                                       float halfWidth, float halfHeight,
                                       float[] rgba, int packedLight) {
        float totalLen = new Vector3f(b).sub(a).length();
        // Spans under 0.6 get no rungs.
        if (totalLen < 0.6f) return; // too short for rungs

        float r = rgba[0], g = rgba[1], bl = rgba[2], al = rgba[3];
        float rungHalfSize = halfWidth * 0.30f;
        float rungHalfThick = rungHalfSize;      // along w
        float rungHalfDeep = rungHalfSize;       // along axis
        // Rung centres sit halfHeight + rungHalfThick out along w, so each rung's lower face is
        // 0.005 above the plank's top face instead of sharing its plane.
        float surfaceOffset = halfHeight + rungHalfThick + 0.005f;
        float spacing = 0.5f;

        // Rungs span the plank's full width along u, while their thickness and depth are each 0.3
        // of halfWidth.
        Vector3f uAxis = new Vector3f(u).mul(halfWidth);
        Vector3f wAxis = new Vector3f(w).mul(rungHalfThick);
        Vector3f tanAxis = new Vector3f(axis).mul(rungHalfDeep);

        // Rungs start 0.25 from each end and are spaced 0.5 apart, so a 2-block plank gets rungs
        // at 0.25, 0.75, 1.25 and 1.75. The 1e-3 slack keeps the last rung when it lands exactly
        // on totalLen - 0.25.
        for (float t = 0.25f; t <= totalLen - 0.25f + 1e-3f; t += spacing) {
            Vector3f centre = new Vector3f(a)
                    .fma(t, axis)
                    .fma(surfaceOffset, w);

            Vector3f p000 = new Vector3f(centre).sub(uAxis).sub(wAxis).sub(tanAxis);
            Vector3f p100 = new Vector3f(centre).add(uAxis).sub(wAxis).sub(tanAxis);
            Vector3f p010 = new Vector3f(centre).sub(uAxis).add(wAxis).sub(tanAxis);
            Vector3f p110 = new Vector3f(centre).add(uAxis).add(wAxis).sub(tanAxis);
            Vector3f p001 = new Vector3f(centre).sub(uAxis).sub(wAxis).add(tanAxis);
            Vector3f p101 = new Vector3f(centre).add(uAxis).sub(wAxis).add(tanAxis);
            Vector3f p011 = new Vector3f(centre).sub(uAxis).add(wAxis).add(tanAxis);
            Vector3f p111 = new Vector3f(centre).add(uAxis).add(wAxis).add(tanAxis);

            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p100, p101, p111, p110);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p000, p010, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p010, p110, p111, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p101, p100, p000);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p101, p111, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p100, p000, p010, p110);
        }
    }

    private static Vector3f v3(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Local-frame corner offset: {@code p + (su * halfWidth) * u +
     * (sw * halfHeight) * w}. {@code su, sw} ∈ {-1, +1}; the corner is one
     * of the four corners of the cross-section at {@code p}.
     */
    private static Vector3f corner(Vector3f p, int su, int sw, Vector3f u, Vector3f w,
                                   float halfWidth, float halfHeight) {
        return new Vector3f(p).fma(su * halfWidth, u).fma(sw * halfHeight, w);
    }

    private static Vector3f lerp(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).lerp(b, t);
    }

    /** Side face emitted with both front and back winding. */
    private static void sideFace(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 int packedLight, float r, float g, float bl, float al,
                                 Vector3f n, Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3) {
        quad(cons, matrix, pose, packedLight, r, g, bl, al, n,
                v0, 0, 0, v1, 1, 0, v2, 1, 1, v3, 0, 1);
        // The back face reverses the vertex order and negates the normal, so the side shows from
        // both directions.
        Vector3f nN = new Vector3f(n).negate();
        quad(cons, matrix, pose, packedLight, r, g, bl, al, nN,
                v3, 0, 1, v2, 1, 1, v1, 1, 0, v0, 0, 0);
    }

    /** End-cap quad (front + back face of a single rectangle). */
    private static void capQuad(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                int packedLight, float r, float g, float bl, float al,
                                Vector3f n, Vector3f p, Vector3f u, Vector3f w,
                                float halfWidth, float halfHeight) {
        Vector3f tl = corner(p, -1, +1, u, w, halfWidth, halfHeight);
        Vector3f tr = corner(p, +1, +1, u, w, halfWidth, halfHeight);
        Vector3f br = corner(p, +1, -1, u, w, halfWidth, halfHeight);
        Vector3f blc = corner(p, -1, -1, u, w, halfWidth, halfHeight);
        quad(cons, matrix, pose, packedLight, r, g, bl, al, n,
                tl, 0, 0, tr, 1, 0, br, 1, 1, blc, 0, 1);
        Vector3f nN = new Vector3f(n).negate();
        quad(cons, matrix, pose, packedLight, r, g, bl, al, nN,
                blc, 0, 0, br, 1, 0, tr, 1, 1, tl, 0, 1);
    }

    /**
     * Emit a fan-triangulated end cap at the beam's open end.
     *
     * @param flipWinding selects the vertex order of each fan triangle so
     *                    the cap faces outward at either end.
     */
    private static void emitCap(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                int packedLight, float r, float g, float blue, float al,
                                Vector3f centre, Vector3f[] offsets, Vector3f normal, boolean flipWinding) {
        for (int i = 0; i < RINGS; i++) {
            int j = (i + 1) % RINGS;
            Vector3f vi = new Vector3f(centre).add(offsets[i]);
            Vector3f vj = new Vector3f(centre).add(offsets[j]);
            // Simple planar projection for cap UVs.
            double thetaI = Math.PI * 2 * i / RINGS;
            double thetaJ = Math.PI * 2 * j / RINGS;
            float uI = 0.5f + 0.5f * (float) Math.cos(thetaI);
            float vI = 0.5f + 0.5f * (float) Math.sin(thetaI);
            float uJ = 0.5f + 0.5f * (float) Math.cos(thetaJ);
            float vJ = 0.5f + 0.5f * (float) Math.sin(thetaJ);
            if (flipWinding) {
                // Each fan triangle goes through quad with vj repeated as the fourth vertex,
                // giving a zero-area quad that draws one triangle. The other branch swaps vi and
                // vj, which flips the side the triangle faces.
                quad(cons, matrix, pose, packedLight, r, g, blue, al, normal,
                        centre, 0.5f, 0.5f,
                        vi,     uI, vI,
                        vj,     uJ, vJ,
                        vj,     uJ, vJ);
            } else {
                quad(cons, matrix, pose, packedLight, r, g, blue, al, normal,
                        centre, 0.5f, 0.5f,
                        vj,     uJ, vJ,
                        vi,     uI, vI,
                        vi,     uI, vI);
            }
        }
    }

    /**
     * 12-sided disk baseplate at one end of the beam, oriented by
     * {@code outwardNormal}. The disk is {@link #BASEPLATE_THICKNESS} thick,
     * centred at {@code centre}, with radius {@code plateRadius}.
     *
     * <p>Layout: outer face, inner face, and a 12-segment side wall, each
     * ring segment emitted as three quads.
     */
    private static void emitBaseplate(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                      int packedLight, float r, float g, float blu, float al,
                                      Vector3f centre, Vector3f outwardNormal, float plateRadius) {
        // Build an orthonormal basis around the outward normal.
        Vector3f n = new Vector3f(outwardNormal).normalize();
        // This uses the same reference-axis choice as emitBeam, here built around the plate
        // normal.
        Vector3f ref = Math.abs(n.y) < 0.99f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f right = new Vector3f(ref).cross(n).normalize();
        Vector3f up = new Vector3f(n).cross(right).normalize();

        // Two plane origins: inner face is the centre pushed along -n,
        // outer face is the centre pushed along +n. The disk straddles
        // the beam's end plane.
        Vector3f inner = new Vector3f(centre).add(new Vector3f(n).mul(-BASEPLATE_THICKNESS / 2f));
        Vector3f outer = new Vector3f(centre).add(new Vector3f(n).mul(BASEPLATE_THICKNESS / 2f));

        // Pre-compute the 12-ring polygon (same shape as the beam's cap ring,
        // just at a different size).
        Vector3f[] ringOffsets = new Vector3f[RINGS];
        for (int i = 0; i < RINGS; i++) {
            double angle = Math.PI * 2 * i / RINGS;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            // The plate radius is 1.3 times the beam radius, so a 0.1 beam gets a 0.13 plate.
            ringOffsets[i] = new Vector3f(right).mul(c * plateRadius)
                    .add(new Vector3f(up).mul(s * plateRadius));
        }

        // Outer cap faces along n, inner cap along -n.
        Vector3f outerNormal = new Vector3f(n);
        Vector3f innerNormal = new Vector3f(n).negate();

        for (int i = 0; i < RINGS; i++) {
            int j = (i + 1) % RINGS;
            double thetaI = Math.PI * 2 * i / RINGS;
            double thetaJ = Math.PI * 2 * j / RINGS;
            float uI = 0.5f + 0.5f * (float) Math.cos(thetaI);
            float vI = 0.5f + 0.5f * (float) Math.sin(thetaI);
            float uJ = 0.5f + 0.5f * (float) Math.cos(thetaJ);
            float vJ = 0.5f + 0.5f * (float) Math.sin(thetaJ);

            // The outer and inner caps below pad each fan triangle to a quad by repeating the last
            // vertex, as emitCap does. The inner cap lists iJ before iI, so it winds opposite to
            // the outer cap.
            Vector3f oI = new Vector3f(outer).add(ringOffsets[i]);
            Vector3f oJ = new Vector3f(outer).add(ringOffsets[j]);
            Vector3f iI = new Vector3f(inner).add(ringOffsets[i]);
            Vector3f iJ = new Vector3f(inner).add(ringOffsets[j]);

            // Outer cap.
            quad(cons, matrix, pose, packedLight, r, g, blu, al, outerNormal,
                    outer, 0.5f, 0.5f,
                    oI, uI, vI,
                    oJ, uJ, vJ,
                    oJ, uJ, vJ);
            // Inner cap.
            quad(cons, matrix, pose, packedLight, r, g, blu, al, innerNormal,
                    inner, 0.5f, 0.5f,
                    iJ, uJ, vJ,
                    iI, uI, vI,
                    iI, uI, vI);
            // Side wall — radial normal computed from ring direction.
            Vector3f radial = new Vector3f(ringOffsets[i]).add(ringOffsets[j]).normalize();
            // The side wall is emitted only once, with a normal pointing between ring points i and
            // j. Unlike sideFace and faceBoth, it has no back face.
            quad(cons, matrix, pose, packedLight, r, g, blu, al, radial,
                    iI, 0, 0, iJ, 1, 0, oJ, 1, 1, oI, 0, 1);
        }
    }

    /**
     * Emit a row of small boxes along the beam's upward-facing side,
     * reading as ladder rungs. Rungs are 0.125 tall and deep, spaced
     * 0.5 blocks apart.
     */
    public static void emitLadderRungs(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                       Vector3f a, Vector3f b, float beamRadius,
                                       float[] rgba, int packedLight) {
        // Up axis is world vertical projected perpendicular to the beam.
        Vector3f axis = new Vector3f(b).sub(a);
        float totalLen = axis.length();
        if (totalLen < 0.6f) return; // not enough length for ladder visuals
        axis.div(totalLen);

        Vector3f worldUp = new Vector3f(0, 1, 0);
        float dot = worldUp.dot(axis);
        // Removing the axis component of world up gives the direction closest to vertical that is
        // perpendicular to the beam. Its length is sqrt(1 - dot^2).
        Vector3f rawUp = new Vector3f(worldUp).sub(new Vector3f(axis).mul(dot));
        float rawLen = rawUp.length();
        Vector3f up;
        Vector3f right;
        // rawLen under 0.05 means the beam is within roughly 3 degrees of vertical, where the
        // projected up is too short to normalize reliably.
        if (rawLen < 0.05f) {
            // Beam is nearly vertical — fall back to a fixed reference frame.
            Vector3f ref = Math.abs(axis.x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
            right = new Vector3f(ref).cross(axis).normalize();
            up = new Vector3f(axis).cross(right).normalize();
        } else {
            rawUp.div(rawLen);
            up = rawUp;
            // right = axis x up keeps (right, up, axis) orthonormal, with up as close to world up
            // as the beam allows.
            right = new Vector3f(axis).cross(up).normalize();
        }

        // The 1.44 factor makes each rung 2.88 beam radii wide, so it overhangs the tube: a radius
        // of 0.125 gives a rung 0.36 wide.
        float rungHalfWidth = beamRadius * 1.44f;     // along right
        float rungHalfHeight = 0.0625f;               // 2px slat, along up
        float rungHalfThick = 0.0625f;                // 2px slat, along axis
        // The rung centre is offset so that the rung's lower face clears the tube's top by 0.010.
        float subEdgeOffset = beamRadius + rungHalfHeight + 0.010f;
        float spacing = 0.5f;
        float startOffset = 0.25f;

        float r = rgba[0], g = rgba[1], bl = rgba[2], al = rgba[3];

        // The first rung is 0.25 from a, then one every 0.5 up to 0.25 before b. The 1e-3 slack
        // keeps the last one despite float rounding.
        for (float t = startOffset; t <= totalLen - startOffset + 1e-3f; t += spacing) {
            Vector3f centre = new Vector3f(a)
                    .add(new Vector3f(axis).mul(t))
                    .add(new Vector3f(up).mul(subEdgeOffset));

            Vector3f rightAxis = new Vector3f(right).mul(rungHalfWidth);
            Vector3f upAxis = new Vector3f(up).mul(rungHalfHeight);
            Vector3f tanAxis = new Vector3f(axis).mul(rungHalfThick);

            // 8 box corners around `centre`; digits give -/+ half along
            // right, up and axis.
            Vector3f p000 = new Vector3f(centre).sub(rightAxis).sub(upAxis).sub(tanAxis);
            Vector3f p100 = new Vector3f(centre).add(rightAxis).sub(upAxis).sub(tanAxis);
            Vector3f p010 = new Vector3f(centre).sub(rightAxis).add(upAxis).sub(tanAxis);
            Vector3f p110 = new Vector3f(centre).add(rightAxis).add(upAxis).sub(tanAxis);
            Vector3f p001 = new Vector3f(centre).sub(rightAxis).sub(upAxis).add(tanAxis);
            Vector3f p101 = new Vector3f(centre).add(rightAxis).sub(upAxis).add(tanAxis);
            Vector3f p011 = new Vector3f(centre).sub(rightAxis).add(upAxis).add(tanAxis);
            Vector3f p111 = new Vector3f(centre).add(rightAxis).add(upAxis).add(tanAxis);

            // Six faces, emitted on both sides.
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p100, p101, p111, p110);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p000, p010, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p010, p110, p111, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p101, p100, p000);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p001, p101, p111, p011);
            faceBoth(cons, matrix, pose, packedLight, r, g, bl, al, p100, p000, p010, p110);
        }
    }

    /** Emit a single quad with both forward and reverse winding. */
    private static void faceBoth(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose,
                                 int packedLight, float r, float g, float bl, float al,
                                 Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3) {
        // The normal comes from the first three corners, so they must not be collinear. The
        // reverse pass lists v0, v3, v2, v1 with the negated normal, so the face shows from both
        // sides.
        Vector3f nFwd = faceNormal(v0, v1, v2);
        quad(cons, matrix, pose, packedLight, r, g, bl, al, nFwd,
                v0, 0, 0, v1, 1, 0, v2, 1, 1, v3, 0, 1);
        Vector3f nRev = new Vector3f(nFwd).negate();
        quad(cons, matrix, pose, packedLight, r, g, bl, al, nRev,
                v0, 0, 0, v3, 1, 0, v2, 1, 1, v1, 0, 1);
    }

    private static Vector3f faceNormal(Vector3f v0, Vector3f v1, Vector3f v2) {
        Vector3f e1 = new Vector3f(v1).sub(v0);
        Vector3f e2 = new Vector3f(v2).sub(v0);
        return e1.cross(e2).normalize();
    }

    /**
     * Always emits exactly four vertices in the given order. Light is resolved per vertex from the
     * position before the matrix is applied, with packedLight passed along, and normals go through
     * pose.
     */
    private static void quad(VertexConsumer cons, Matrix4f matrix, PoseStack.Pose pose, int packedLight,
                             float r, float g, float blue, float al,
                             Vector3f n,
                             Vector3f v0, float u0, float w0,
                             Vector3f v1, float u1, float w1,
                             Vector3f v2, float u2, float w2,
                             Vector3f v3, float u3, float w3) {
        cons.addVertex(matrix, v0.x, v0.y, v0.z).setColor(r, g, blue, al).setUv(u0, w0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(BakedLightScope.resolve(v0.x, v0.y, v0.z, packedLight)).setNormal(pose, n.x, n.y, n.z);
        cons.addVertex(matrix, v1.x, v1.y, v1.z).setColor(r, g, blue, al).setUv(u1, w1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(BakedLightScope.resolve(v1.x, v1.y, v1.z, packedLight)).setNormal(pose, n.x, n.y, n.z);
        cons.addVertex(matrix, v2.x, v2.y, v2.z).setColor(r, g, blue, al).setUv(u2, w2).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(BakedLightScope.resolve(v2.x, v2.y, v2.z, packedLight)).setNormal(pose, n.x, n.y, n.z);
        cons.addVertex(matrix, v3.x, v3.y, v3.z).setColor(r, g, blue, al).setUv(u3, w3).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(BakedLightScope.resolve(v3.x, v3.y, v3.z, packedLight)).setNormal(pose, n.x, n.y, n.z);
    }
}
