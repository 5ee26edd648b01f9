package com.privovo.mccoasters.block;

import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.ObbAabb;
import com.privovo.mccoasters.track.PlankGeometry;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.WrenchRotation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-column cut mask for a {@link WoodenSupportBlock}.
 *
 * <p>The block is divided into a {@link #GRID}×{@link #GRID} grid of columns in XZ. Each column
 * stores {@code 2} bytes in 16ths of a block: {@code lo} (bottom of the solid range) and {@code hi}
 * (top of the solid range). Full columns are {@code (0, 16)}; columns with {@code hi <= lo} are
 * empty and not rendered.</p>
 *
 * <p>Track connections lower {@code hi} to the track's up-plane, offset downward by a clearance that
 * grows with how sharply the track bends and twists. Wooden planks cut each column by the plank's
 * plane, lowering {@code hi} or raising {@code lo} depending on which way the plane faces.</p>
 */
public final class WoodenSupportMask {

    private WoodenSupportMask() {}

    /** Columns per axis within one block. */
    public static final int GRID = 8;

    /** Voxels per column in Y (16ths). */
    public static final byte FULL = 16;

    /** Cut clearance (blocks) below the track plane on straight track. */
    private static final double CLEARANCE_MIN = 0.13;
    /** Cut clearance (blocks) below the track plane once the turn rate reaches {@link #BEND_RATE_FULL}. */
    private static final double CLEARANCE_MAX = 0.16;

    /**
     * Turn (bend plus twist, radians) per block of arc length at which the cut clearance reaches
     * {@link #CLEARANCE_MAX}.
     */
    private static final double BEND_RATE_FULL = 0.26;

    /**
     * Maximum horizontal distance from a column center to the nearest track sample for that track
     * to cut the column.
     */
    private static final double HORIZ_GATE = 0.75;

    /** Mask bytes per block entity: {@code 2 * GRID * GRID}. */
    public static final int MASK_LEN = 2 * GRID * GRID;

    // ---- column accessors (two bytes per column) ----
    public static int loAt(byte[] mask, int c) {
        // Column c keeps lo at byte 2c and hi at byte 2c+1. The bytes are read unsigned.
        return mask[2 * c] & 0xFF;
    }
    public static int hiAt(byte[] mask, int c) {
        return mask[2 * c + 1] & 0xFF;
    }

    /** Fully solid mask (fresh placement; matches a whole-block static support). */
    public static byte[] newFull() {
        // MASK_LEN is 2 * 8 * 8 = 128 bytes. Every column starts as (0, 16).
        byte[] m = new byte[MASK_LEN];
        for (int c = 0; c < GRID * GRID; c++) {
            m[2 * c] = 0;
            m[2 * c + 1] = FULL;
        }
        return m;
    }

    /** True iff any column differs from a full {@code (0, 16)} column. */
    public static boolean anyCut(byte[] mask) {
        for (int c = 0; c < GRID * GRID; c++) {
            if (loAt(mask, c) != 0 || hiAt(mask, c) != FULL) return true;
        }
        return false;
    }

    /**
     * Recomputes the cut mask for the support at {@code cell}: start solid, then let every track
     * connection and every wooden support plank cut the columns they reach. Columns not touched by
     * any source stay fully solid.
     */
    public static byte[] compute(ServerLevel level, BlockPos cell) {
        // Every source below only lowers hi or raises lo. The bands only shrink, so the order of
        // connections and planks does not change the result.
        byte[] out = newFull();
        AABB cellBox = new AABB(cell);

        TrackGraph graph = TrackGraph.get(level);
        // With no track graph, only planks cut.
        if (graph != null) {
            for (TrackConnection conn : graph.getAll()) {
                applyConnection(level, conn, cell, cellBox, out);
            }
        }

        SupportGraph sg = SupportGraph.get(level);
        for (SupportBeam beam : sg.getAll()) {
            if (!beam.isWooden()) continue;
            applyPlank(level, sg, beam, cell, cellBox, out);
        }
        return out;
    }

    // ---- profile builders ----

    private static void applyConnection(ServerLevel level, TrackConnection conn, BlockPos cell, AABB cellBox, byte[] out) {
        // Both ends must be loaded track anchors. Otherwise the curve cannot be built and this
        // connection cuts nothing.
        if (!(level.getBlockEntity(conn.a()) instanceof TrackAnchorBlockEntity beA)
                || !(level.getBlockEntity(conn.b()) instanceof TrackAnchorBlockEntity beB)) return;

        Vector3f pA = TrackAnchorBlockEntity.splinePoint(conn.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(conn.b(), beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        // Tangents: orientation-forward, flipped to point at the peer, scaled by each anchor's
        // tangent magnitude scale.
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Both tangents are flipped to point from A toward B, so the Hermite curve runs between
        // the anchors instead of doubling back.
        if (fwdA.dot(chord) < 0.0F) fwdA.negate();
        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0.0F) fwdB.negate();
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f mA = new Vector3f(fwdA).mul(mag * scaleA);
        Vector3f mB = new Vector3f(fwdB).mul(mag * scaleB);

        // A cubic lies inside the hull of its Bézier control points. A cell outside this inflated
        // box skips sampling entirely.
        AABB curveBox = controlBox(pA, mA, pB, mB).inflate(0.66);
        if (!curveBox.intersects(cellBox)) return;

        // Sample density: 12 samples per block of chord length, clamped to 32..256.
        int samples = Mth.clamp((int) Math.ceil(pA.distance(pB) * 12.0F), 32, 256);
        SplineFrame.Cache frames = SplineFrame.build(pA, mA, pB, mB, qA, qB, samples);

        int cx = cell.getX();
        int cy = cell.getY();
        int cz = cell.getZ();
        // Cache per-sample position, up and tangent for the column loop.
        var pos = new Vector3f[samples + 1];
        var up = new Vector3f[samples + 1];
        var tan = new Vector3f[samples + 1];
        for (int i = 0; i <= samples; i++) {
            float t = (float) i / samples;
            pos[i] = CubicHermiteSpline.position(pA, mA, pB, mB, t);
            SplineFrame.Frame fr = SplineFrame.at(frames, t);
            // Unit vectors make the dot products in angleBetween true cosines and keep the
            // clearance in blocks.
            up[i] = new Vector3f(fr.up()).normalize();
            tan[i] = new Vector3f(fr.tangent()).normalize();
        }
        double[] clearance = bendClearance(pos, tan, up);

        double gate2 = HORIZ_GATE * HORIZ_GATE;
        for (int colZ = 0; colZ < GRID; colZ++) {
            for (int colX = 0; colX < GRID; colX++) {
                double colCx = cx + (colX + 0.5) / GRID;
                double colCz = cz + (colZ + 0.5) / GRID;
                // The nearest sample is found by XZ distance only. Height is handled by
                // planeCutoff16 clamping to 0..16.
                int near = nearestSampleXZ(pos, colCx, colCz);
                double ddx = pos[near].x - colCx;
                double ddz = pos[near].z - colCz;
                // The gate is compared squared, 0.75² = 0.5625, so no square root is needed.
                if (ddx * ddx + ddz * ddz > gate2) continue; // too far from the track horizontally

                int cut16 = planeCutoff16(pos[near], up[near], colCx, colCz, cy, clearance[near]);
                int c = colZ * GRID + colX;
                // Only hi is lowered here. With several connections the lowest cut wins.
                if (cut16 < hiAt(out, c)) {
                    out[2 * c + 1] = (byte) cut16;
                }
            }
        }
    }

    private static void applyPlank(ServerLevel level, SupportGraph sg, SupportBeam beam, BlockPos cell, AABB cellBox, byte[] out) {
        SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, sg, beam);
        if (seg == null) return;
        Vec3 a = seg.a();
        Vec3 b = seg.b();
        Vec3[] basis = PlankGeometry.basis(a, b, beam.roll());
        if (basis == null) return;
        Vec3 u = basis[0];
        Vec3 upv = basis[1];   // plank's up normal
        Vec3 axis = basis[2];
        float[] he = PlankGeometry.halfExtents(beam.thickness());
        double halfW = he[0];
        double halfH = he[1];
        double halfL = a.distanceTo(b) * 0.5;
        Vec3 center = a.add(b).scale(0.5);

        // This is a cheap broad-phase box before the exact oriented-box test. The margin covers
        // the plank's thickness around its centerline.
        AABB segBox = new AABB(a.x, a.y, a.z, b.x, b.y, b.z).inflate(Math.max(halfW, halfH) + 0.1);
        if (!segBox.intersects(cellBox)) return;

        // Only a plank that really overlaps the cell cuts it, and then it cuts all 64 columns.
        var hit = ObbAabb.intersect(center, u, upv, axis, halfW, halfH, halfL, cellBox);
        if (hit == null) return;

        // Cut every column by the plane through the plank center with normal upv.
        // Fully cleared columns (lo = 16, hi = 0) render nothing.
        int cy = cell.getY();
        for (int colZ = 0; colZ < GRID; colZ++) {
            for (int colX = 0; colX < GRID; colX++) {
                double colCx = cell.getX() + (colX + 0.5) / GRID;
                double colCz = cell.getZ() + (colZ + 0.5) / GRID;
                cutBandByPlane(out, colZ * GRID + colX, center, upv, colCx, colCz, cy);
            }
        }
    }

    /**
     * Cuts a column's Y band by a plane through {@code p} with normal {@code up}, evaluated at the column
     * center ({@code colX},{@code colZ}). If the normal points up, {@code hi} is lowered to the plane; if
     * it points down, {@code lo} is raised to it. Cuts only ever shrink the band, so several planes and
     * tracks combine correctly. A near-vertical plane clears the whole column when the column center lies
     * on its normal side.
     */
    private static void cutBandByPlane(byte[] out, int c, Vec3 p, Vec3 up, double colX, double colZ, int cy) {
        // Below |up.y| 0.25, dividing by up.y would throw yCut far outside the cell, so the plane
        // is treated as vertical instead. yCut solves up·(q − p) = 0 for y at the column center.
        if (Math.abs(up.y) > 0.25) { // plane changes Y over the cell: cut the absolute 16th
            double yCut = p.y - ((colX - p.x) * up.x + (colZ - p.z) * up.z) / up.y;
            // The cut rounds to the nearest 16th. For example, yCut − cy = 0.40 gives 6.4, which
            // rounds to 6.
            int cut16 = Mth.clamp((int) Math.round((yCut - cy) * FULL), 0, FULL);
            if (up.y > 0.0) { // normal side is +Y: clear above the cut
                if (cut16 < hiAt(out, c)) out[2 * c + 1] = (byte) cut16;
            } else { // normal side is -Y: clear below the cut
                if (cut16 > loAt(out, c)) out[2 * c] = (byte) cut16;
            }
            return;
        }
        double side = up.x * (colX - p.x) + up.z * (colZ - p.z);
        if (side > 0.0) { // column center on the normal side → empty column
            // lo 16 with hi 0 encodes an empty column, because hi <= lo.
            out[2 * c] = FULL;
            out[2 * c + 1] = 0;
        }
    }

    // ---- geometry helpers ----

    /**
     * Per-sample cut clearance: total turn (tangent bend plus up-axis twist) per unit arclength,
     * ramped against {@link #BEND_RATE_FULL}. Straights keep {@link #CLEARANCE_MIN}; the sharpest
     * turns reach {@link #CLEARANCE_MAX}.
     */
    private static double[] bendClearance(Vector3f[] pos, Vector3f[] tan, Vector3f[] up) {
        int n = pos.length;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            // Each sample uses its two neighbours. End samples clamp to themselves, giving a
            // one-sided difference.
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            double turn = angleBetween(tan[a], tan[b]) + angleBetween(up[a], up[b]);
            // The 0.001 floor avoids dividing by zero when neighbouring samples coincide.
            double arc = Math.max(0.001, pos[a].distance(pos[b]));
            double f = Mth.clamp((turn / arc) / BEND_RATE_FULL, 0.0, 1.0);
            // For example, a turn of 0.026 rad over an arc of 0.2 is 0.13 rad per block, so f =
            // 0.5 and the clearance is 0.145. At 0.26 rad per block or more it reaches 0.16.
            out[i] = CLEARANCE_MIN + (CLEARANCE_MAX - CLEARANCE_MIN) * f;
        }
        return out;
    }

    private static double angleBetween(Vector3f a, Vector3f b) {
        // Rounding can push a dot product of unit vectors just past ±1. The clamp keeps acos from
        // returning NaN.
        return Math.acos(Mth.clamp(a.dot(b), -1f, 1f));
    }

    private static int nearestSampleXZ(Vector3f[] pos, double x, double z) {
        // A linear scan where ties keep the earliest sample. pos always holds at least 33 entries.
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < pos.length; i++) {
            double dx = pos[i].x - x;
            double dz = pos[i].z - z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Height (0…16, cell-local) at the column center of the plane through {@code p} with normal {@code u},
     * shifted {@code clearance} against the normal.
     */
    private static int planeCutoff16(Vector3f p, Vector3f u, double colX, double colZ, int cy, double clearance) {
        if (Math.abs(u.y) > 0.25f) {
            // The plane is shifted against its normal by the clearance, u·(q − p) = −clearance,
            // and solved for y.
            double qy = p.y + (-clearance - u.x * (colX - p.x) - u.z * (colZ - p.z)) / u.y;
            double local = (qy - cy) * FULL;
            // Floor rounds down, so the cut never sits above the shifted plane. For example, 0.53
            // blocks gives 8.48, which becomes 8.
            return Mth.clamp((int) Math.floor(local), 0, FULL);
        }
        // Plane roughly vertical over the cell: keep the whole column or clear it outright.
        double side = u.x * (colX - p.x) + u.z * (colZ - p.z) + clearance;
        return side > 0.0 ? 0 : FULL;
    }

    /** Control-point AABB of a cubic Hermite curve (endpoints + inner control points). */
    private static AABB controlBox(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB) {
        // Tangent over three converts the Hermite form to Bézier control points.
        Vector3f c1 = new Vector3f(pA).add(new Vector3f(mA).mul(1.0F / 3.0F));
        Vector3f c2 = new Vector3f(pB).sub(new Vector3f(mB).mul(1.0F / 3.0F));
        double minX = Math.min(Math.min(pA.x, pB.x), Math.min(c1.x, c2.x));
        double minY = Math.min(Math.min(pA.y, pB.y), Math.min(c1.y, c2.y));
        double minZ = Math.min(Math.min(pA.z, pB.z), Math.min(c1.z, c2.z));
        double maxX = Math.max(Math.max(pA.x, pB.x), Math.max(c1.x, c2.x));
        double maxY = Math.max(Math.max(pA.y, pB.y), Math.max(c1.y, c2.y));
        double maxZ = Math.max(Math.max(pA.z, pB.z), Math.max(c1.z, c2.z));
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Recomputes masks for supports that may intersect the curve of {@code conn}. Server-only. */
    public static void refreshNearConnection(ServerLevel level, TrackConnection conn) {
        // This repeats the curve setup in applyConnection so the refresh box matches the box
        // compute tests. Change both together.
        if (!(level.getBlockEntity(conn.a()) instanceof TrackAnchorBlockEntity beA)
                || !(level.getBlockEntity(conn.b()) instanceof TrackAnchorBlockEntity beB)) return;
        Vector3f pA = TrackAnchorBlockEntity.splinePoint(conn.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(conn.b(), beB);
        Quaternionf qA = beA.getOrientation();
        Quaternionf qB = beB.getOrientation();
        float scaleA = beA.getTangentMagnitudeScale();
        float scaleB = beB.getTangentMagnitudeScale();
        Vector3f chord = new Vector3f(pB).sub(pA);
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdA.dot(chord) < 0.0F) fwdA.negate();
        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0.0F) fwdB.negate();
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f mA = new Vector3f(fwdA).mul(mag * scaleA);
        Vector3f mB = new Vector3f(fwdB).mul(mag * scaleB);
        AABB curveBox = controlBox(pA, mA, pB, mB).inflate(0.66);
        refreshNear(level, curveBox);
    }

    /** Recomputes masks for every loaded wooden-support BE whose cell may intersect {@code aabb}. Server-only. */
    public static void refreshNear(ServerLevel level, AABB aabb) {
        // The extra block of margin catches supports whose cells only touch the curve box.
        AABB box = aabb.inflate(1.0);
        BlockPos lo = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos hi = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(lo, hi)) {
            // Unloaded positions are skipped, so the scan never reaches into chunks that are not
            // loaded.
            if (!level.isLoaded(pos)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof WoodenSupportBlockEntity support) {
                support.recomputeMask();
            }
        }
    }
}
