package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.WoodenSupportMask;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural mesh for a carved wooden-support column: four corner posts, bottom/middle/top
 * cross-plate rings, and diagonal X-bracing planks on each side. Geometry is authored in vanilla
 * 0-16 voxel units; when the mask carves anything, every part is clipped to the carved height band.
 */
public final class WoodenSupportMesh {
    private WoodenSupportMesh() {}

    /** An axis-aligned box in vanilla 0-16 voxel units. */
    private record Box(float x0, float y0, float z0, float x1, float y1, float z1) {}

    /**
     * A slanted plank (in 0-16 units): {@code p0/p1} is the centerline, {@code normal} the face
     * normal; the quad is offset +/-{@code halfW} along the in-plane perpendicular.
     */
    private record Diag(Vector3f p0, Vector3f p1, Vector3f normal, float halfW) {}

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final List<Box> BOXES = new ArrayList<>();
    private static final List<Diag> DIAGS = new ArrayList<>();

    static {
        // Corner posts (2x16x2).
        post(0, 0); post(14, 0); post(0, 14); post(14, 14);
        // Cross-plate rings at the bottom / middle / top levels; the middle ring's cross-bar runs
        // along Z, the others along X.
        ringLevel(1, true);
        // Rings are 2 units tall, at 1-3, 8-10 and 14-16, so the top ring is flush with the block
        // top.
        ringLevel(8, false);
        ringLevel(14, true);
        // X-bracing on all four sides; the second plank of each pair sits 0.6 further in so the
        // crossing planks don't overlap in one plane.
        faceX(1f); faceX(15f);
        faceZ(1f); faceZ(15f);
    }

    private static void post(float x, float z) {
        // Corners at 0 and 14 put the posts in the outer 2 units of each edge.
        BOXES.add(new Box(x, 0, z, x + 2, 16, z + 2));
    }

    private static void ringLevel(int y, boolean xCross) {
        float y1 = y + 2;
        // Perimeter bars between the corner posts.
        BOXES.add(new Box(2, y, 0, 14, y1, 2));   // north
        BOXES.add(new Box(2, y, 14, 14, y1, 16)); // south
        BOXES.add(new Box(0, y, 2, 2, y1, 14));   // west
        BOXES.add(new Box(14, y, 2, 16, y1, 14)); // east
        // Cross-bar through the middle, along X or along Z.
        if (xCross) BOXES.add(new Box(2, y, 7, 14, y1, 9));
        else BOXES.add(new Box(7, y, 2, 9, y1, 14));
    }

    /**
     * X-bracing in the XY plane at {@code z = zc}: one plank rising from bottom-left to top-right and
     * one from bottom-right to top-left, the latter 0.6 further along +Z.
     */
    private static void faceX(float zc) {
        Vector3f n = new Vector3f(0, 0, 1);
        // Centerline from (2,1) to (14,15). A halfW of 1 makes the plank 2 units wide.
        DIAGS.add(new Diag(new Vector3f(2, 1, zc), new Vector3f(14, 15, zc), n, 1f));
        DIAGS.add(new Diag(new Vector3f(14, 1, zc + 0.6f), new Vector3f(2, 15, zc + 0.6f), n, 1f));
    }

    /** The counterpart of {@link #faceX} in the YZ plane at {@code x = xc}, normal +X. */
    private static void faceZ(float xc) {
        Vector3f n = new Vector3f(1, 0, 0);
        DIAGS.add(new Diag(new Vector3f(xc, 1, 2), new Vector3f(xc, 15, 14), n, 1f));
        DIAGS.add(new Diag(new Vector3f(xc + 0.6f, 1, 14), new Vector3f(xc + 0.6f, 15, 2), n, 1f));
    }

    /**
     * Emit the column into {@code pose}'s matrix, scaled from 0-16 units to one block. A mask carving
     * nothing renders the plain full-height column; otherwise each box is sliced per mask column and
     * clipped to that column's band, and each plank is clipped to the band over the columns it crosses.
     */
    public static void emit(PoseStack.Pose pose, VertexConsumer cons, TextureAtlasSprite sprite, byte[] mask, int light) {
        Matrix4f m = pose.pose();
        // With no carving, every box is emitted whole and planks skip clipping.
        boolean anyCut = WoodenSupportMask.anyCut(mask);
        for (Box b : BOXES) {
            if (!anyCut) { emitBox(m, cons, sprite, light, b); continue; }
            clipAndEmitBox(m, cons, sprite, light, b, mask);
        }
        for (Diag d : DIAGS) {
            Diag clipped = anyCut ? clipDiag(d, mask) : d;
            if (clipped != null) emitDiag(m, cons, sprite, light, clipped);
        }
    }

    /**
     * Slice one box on the 8x8 mask grid and clip each piece to that column's kept height band;
     * empty pieces are skipped.
     */
    private static void clipAndEmitBox(Matrix4f m, VertexConsumer cons, TextureAtlasSprite sprite, int light, Box b, byte[] mask) {
        // An 8x8 grid over 16 units gives columns 2 units wide. For example, a box spanning x 2-14
        // covers columns floor(1)=1 through ceil(7)-1=6.
        int g = 8;
        float col = 16f / g;
        int cx0 = (int) Math.floor(b.x0 / col), cx1 = (int) Math.ceil(b.x1 / col) - 1;
        int cz0 = (int) Math.floor(b.z0 / col), cz1 = (int) Math.ceil(b.z1 / col) - 1;
        for (int cz = Math.max(0, cz0); cz <= Math.min(g - 1, cz1); cz++) {
            for (int cx = Math.max(0, cx0); cx <= Math.min(g - 1, cx1); cx++) {
                int c = cz * g + cx;
                float lo = WoodenSupportMask.loAt(mask, c), hi = WoodenSupportMask.hiAt(mask, c);
                float x0 = Math.max(b.x0, cx * col), x1 = Math.min(b.x1, (cx + 1) * col);
                float z0 = Math.max(b.z0, cz * col), z1 = Math.min(b.z1, (cz + 1) * col);
                // lo/hi are read as heights in 0-16 units. A column whose band misses the box
                // yields y1 <= y0.
                float y0 = Math.max(b.y0, lo), y1 = Math.min(b.y1, hi);
                // Drops slivers and empty bands, so no zero-area faces are emitted.
                if (x1 - x0 <= 1e-4 || z1 - z0 <= 1e-4 || y1 - y0 <= 1e-4) continue;
                emitBox(m, cons, sprite, light, new Box(x0, y0, z0, x1, y1, z1));
            }
        }
    }

    /**
     * Clip a diagonal to the carved band over the columns it crosses. Planks entirely inside the
     * band pass whole; planks entirely outside it, or with an empty band, are dropped (returns null);
     * straddling planks are cut at the band's lower and upper edges along their own line.
     */
    private static Diag clipDiag(Diag d, byte[] mask) {
        int[] band = bandOverColumns(d, mask);
        float bandLo = band[0], bandHi = band[1];
        if (bandHi <= bandLo) return null;
        float ylo = Math.min(d.p0.y, d.p1.y), yhi = Math.max(d.p0.y, d.p1.y);
        // The 0.01 slack lets a plank ending exactly on a band edge pass whole.
        if (ylo >= bandLo - 0.01f && yhi <= bandHi + 0.01f) return d;
        if (ylo >= bandHi - 0.01f || yhi <= bandLo + 0.01f) return null;
        // dy below is always positive. A flat plank (ylo == yhi) has already returned through one
        // of the two checks above.
        Vector3f low = d.p0.y <= d.p1.y ? d.p0 : d.p1;
        Vector3f high = d.p0.y <= d.p1.y ? d.p1 : d.p0;
        float dy = high.y - low.y;
        Vector3f a = new Vector3f(low), b = new Vector3f(high);
        // Cut at the lerp fraction. For example, low y=1, high y=15 and bandLo=8 give (8-1)/14 =
        // 0.5, the midpoint.
        if (low.y < bandLo) a = new Vector3f(low).lerp(high, (bandLo - low.y) / dy);
        if (high.y > bandHi) b = new Vector3f(low).lerp(high, (bandHi - low.y) / dy);
        return new Diag(a, b, d.normal, d.halfW);
    }

    /** The band (max lo / min hi) over every column the plank's footprint crosses. */
    private static int[] bandOverColumns(Diag d, byte[] mask) {
        int g = 8;
        float col = 16f / g;
        // Starts as the full 0-16 band; each crossed column can only narrow it.
        int maxLo = 0, minHi = 16;
        // Columns come from the centerline's x/z range only, with floor on both ends. An endpoint
        // at x=14 therefore counts column 7.
        int cx0 = (int) Math.floor(Math.min(d.p0.x, d.p1.x) / col), cx1 = (int) Math.floor(Math.max(d.p0.x, d.p1.x) / col);
        int cz0 = (int) Math.floor(Math.min(d.p0.z, d.p1.z) / col), cz1 = (int) Math.floor(Math.max(d.p0.z, d.p1.z) / col);
        for (int cz = Math.max(0, cz0); cz <= Math.min(g - 1, cz1); cz++)
            for (int cx = Math.max(0, cx0); cx <= Math.min(g - 1, cx1); cx++) {
                int c = cz * g + cx;
                maxLo = Math.max(maxLo, WoodenSupportMask.loAt(mask, c));
                minHi = Math.min(minHi, WoodenSupportMask.hiAt(mask, c));
            }
        return new int[]{maxLo, minHi};
    }

    /** Atlas U/V for a 0-16 texel extent, clamped to the sprite. */
    private static float u(TextureAtlasSprite s, float px) { return s.getU(Math.min(1f, px / 16f)); }
    /**
     * The fraction is capped at 1, so a face wider than 16 units stretches rather than running
     * past the sprite.
     */
    private static float v(TextureAtlasSprite s, float px) { return s.getV(Math.min(1f, px / 16f)); }

    private static void emitBox(Matrix4f m, VertexConsumer c, TextureAtlasSprite s, int light, Box b) {
        float x0 = b.x0 / 16f, y0 = b.y0 / 16f, z0 = b.z0 / 16f;
        float x1 = b.x1 / 16f, y1 = b.y1 / 16f, z1 = b.z1 / 16f;
        // Extents stay in 0-16 units so UVs map one texel per unit. For example, a 2-wide face
        // samples 2/16 of the sprite.
        float wx = b.x1 - b.x0, wy = b.y1 - b.y0, wz = b.z1 - b.z0;
        // Each face is a quad in its axis plane, textured one texel per voxel unit across the face's
        // two in-plane extents.
        quad(m, c, s, light, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, wx, wz); // bottom
        quad(m, c, s, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, wx, wz);   // top
        quad(m, c, s, light, 0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, wx, wy); // north
        quad(m, c, s, light, 0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, wx, wy);  // south
        quad(m, c, s, light, -1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, wz, wy); // west
        quad(m, c, s, light, 1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, wz, wy);  // east
    }

    private static void quad(Matrix4f m, VertexConsumer c, TextureAtlasSprite s, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float uw, float vh) {
        // Every face samples from the sprite's u0/v0 corner, whatever the box's position in the
        // block.
        float u0 = s.getU0(), v0 = s.getV0(), u1 = u(s, uw), v1 = v(s, vh);
        vertex(m, c, light, nx, ny, nz, ax, ay, az, u0, v0);
        vertex(m, c, light, nx, ny, nz, bx, by, bz, u0, v1);
        vertex(m, c, light, nx, ny, nz, cx, cy, cz, u1, v1);
        vertex(m, c, light, nx, ny, nz, dx, dy, dz, u1, v0);
    }

    /** A slanted plank: a quad a/b (at p0) and e/f (at p1), emitted double-sided so it shows from
     * either side. */
    private static void emitDiag(Matrix4f m, VertexConsumer c, TextureAtlasSprite s, int light, Diag d) {
        Vector3f dir = new Vector3f(d.p1).sub(d.p0);                 // p0 -> p1 along the plank
        // For the faceX plank, (12,14,0) x (0,0,1) = (14,-12,0), which normalises to the in-plane
        // offset direction.
        Vector3f perp = new Vector3f(dir).cross(d.normal).normalize(); // in-plane, perpendicular to the plank
        // The offset is applied in 0-16 units, then divided into block units.
        Vector3f a = new Vector3f(d.p0).fma(-d.halfW, perp).div(16f);
        Vector3f b = new Vector3f(d.p0).fma(d.halfW, perp).div(16f);
        Vector3f e = new Vector3f(d.p1).fma(d.halfW, perp).div(16f);
        Vector3f f = new Vector3f(d.p1).fma(-d.halfW, perp).div(16f);
        Vector3f n = d.normal;
        // U spans half the sprite, V the full sprite.
        float u0 = s.getU0(), v0 = s.getV0(), u1 = s.getU(0.5f), v1 = s.getV(1.0f);
        vertex(m, c, light, n.x, n.y, n.z, a.x, a.y, a.z, u0, v0);
        vertex(m, c, light, n.x, n.y, n.z, b.x, b.y, b.z, u0, v1);
        vertex(m, c, light, n.x, n.y, n.z, e.x, e.y, e.z, u1, v1);
        vertex(m, c, light, n.x, n.y, n.z, f.x, f.y, f.z, u1, v0);
        // The back face repeats the vertices in reverse order with the normal negated, so it faces
        // the other way.
        vertex(m, c, light, -n.x, -n.y, -n.z, f.x, f.y, f.z, u1, v0);
        vertex(m, c, light, -n.x, -n.y, -n.z, e.x, e.y, e.z, u1, v1);
        vertex(m, c, light, -n.x, -n.y, -n.z, b.x, b.y, b.z, u0, v1);
        vertex(m, c, light, -n.x, -n.y, -n.z, a.x, a.y, a.z, u0, v0);
    }

    private static void vertex(Matrix4f m, VertexConsumer c, int light, float nx, float ny, float nz,
                               float x, float y, float z, float u, float v) {
        // White vertex colour and no overlay leave the sprite's colours unchanged.
        c.addVertex(m, x, y, z).setColor(0xFF, 0xFF, 0xFF, 0xFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }
}
