package com.privovo.mccoasters.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rotated bounding-box hit testing for orientation-following carts: an
 * oriented box (worldObbOf + obbIntersectsAabb), its corners, and the
 * enclosing world AABB, all derived from one definition.
 *
 * <p>Coordinate frame: cart-local axes are the quaternion frame columns:
 * +X right, +Y up, +Z travel-forward. The hitbox is an OBB placed relative to
 * the spline position and oriented by the cart quaternion.
 */
public final class CartHitbox {

    private CartHitbox() {}

    /**
     * Hitbox dimensions in cart-local blocks: {@code length} along +Z (travel),
     * {@code width} along +X (across the rail), {@code height} along +Y — which
     * spans {@code [bottomInset, height]}, NOT {@code [0, height]}.
     * {@code bottomInset = 0} gives a box resting on the rail-top plane.
     *
     * <p>{@code centerX}/{@code centerZ} shift the box's in-plane centre off
     * the spline point along cart-local +X/+Z (blocks, default 0); the shift
     * rotates with the cart frame.
     */
    public record HitboxShape(float length, float width, float height, float bottomInset,
                              float centerX, float centerZ) {
        /** Box on the rail-top plane (no inset, no shift). */
        public HitboxShape(float length, float width, float height) {
            this(length, width, height, 0f, 0f, 0f);
        }
        /** Inset box, in-plane centred on the spline point. */
        public HitboxShape(float length, float width, float height, float bottomInset) {
            this(length, width, height, bottomInset, 0f, 0f);
        }
        /**
         * Spans Y [0, 0.7], so hh = 0.35 and the centre sits 0.35 above the spline point.
         */
        public static final HitboxShape M12_DEFAULT = new HitboxShape(1.4f, 0.7f, 0.7f);
        /**
         * Spans Y [0.1, 0.8], so hh = 0.35 and the centre sits 0.45 along local +Y.
         */
        public static final HitboxShape STANDARD_2X2 = new HitboxShape(2.0f, 1.375f, 0.8f, 0.1f);
    }

    /**
     * World-space oriented bounding box built from an orientation quaternion:
     * the axes are {@code orient} applied to the unit X, Y and Z vectors.
     */
    public static WorldObb worldObbOf(Vec3 splinePos, Quaternionf orient, HitboxShape s) {
        // Axes are converted from float Vector3f to double Vec3; half-extents carry over
        // unchanged.
        Obb o = obbOf(splinePos, orient, s);
        return new WorldObb(
                new Vec3(o.cx, o.cy, o.cz),
                new Vec3(o.xa.x, o.xa.y, o.xa.z),
                new Vec3(o.ya.x, o.ya.y, o.ya.z),
                new Vec3(o.za.x, o.za.y, o.za.z),
                o.hw, o.hh, o.hl);
    }

    /** A 3D OBB in Vec3 form. The axes are unit for a unit quaternion. */
    public record WorldObb(Vec3 center, Vec3 right, Vec3 up, Vec3 tangent,
                           double hw, double hh, double hl) {}

    /**
     * The rotated box as a centre + three axes + half-extents, shared by the
     * corners, the world AABB, and the SAT test.
     */
    private record Obb(double cx, double cy, double cz,
                       Vector3f xa, Vector3f ya, Vector3f za,
                       double hw, double hh, double hl) {}

    /**
     * Every public method rebuilds the box here, so corners, worldAabb and the SAT test always
     * agree for the same pose and shape.
     */
    private static Obb obbOf(Vec3 splinePos, Quaternionf orient, HitboxShape s) {
        // A unit quaternion makes these three axes orthonormal.
        Vector3f xa = orient.transform(new Vector3f(1, 0, 0));
        Vector3f ya = orient.transform(new Vector3f(0, 1, 0));
        Vector3f za = orient.transform(new Vector3f(0, 0, 1));
        double hw = s.width() / 2.0;
        // Shifted [bottomInset, height] span: centre sits bottomInset + half.
        double hh = (s.height() - s.bottomInset()) / 2.0;
        double hl = s.length() / 2.0;
        // Centre = spline point plus each local axis scaled by its offset.
        double yMid = s.bottomInset() + hh;
        double ox = s.centerX();
        double oz = s.centerZ();
        return new Obb(
                splinePos.x + xa.x * ox + ya.x * yMid + za.x * oz,
                splinePos.y + xa.y * ox + ya.y * yMid + za.y * oz,
                splinePos.z + xa.z * ox + ya.z * yMid + za.z * oz,
                xa, ya, za, hw, hh, hl);
    }

    /**
     * OBB-vs-AABB intersection via the Separating Axis Theorem. Tests the
     * 6 face normals (3 OBB local axes + 3 world axes) plus the 9 cross
     * products of world-axis / OBB-axis pairs.
     */
    public static boolean obbIntersectsAabb(Vec3 splinePos, Quaternionf orient,
                                            HitboxShape s, AABB block) {
        Obb o = obbOf(splinePos, orient, s);
        final Vector3f xa = o.xa, ya = o.ya, za = o.za;
        final double hw = o.hw, hh = o.hh, hl = o.hl;
        final double cx = o.cx, cy = o.cy, cz = o.cz;
        double bcx = (block.minX + block.maxX) * 0.5;
        double bcy = (block.minY + block.maxY) * 0.5;
        double bcz = (block.minZ + block.maxZ) * 0.5;
        double bhx = (block.maxX - block.minX) * 0.5;
        double bhy = (block.maxY - block.minY) * 0.5;
        double bhz = (block.maxZ - block.minZ) * 0.5;
        // Only the magnitude of d's projection is used, so its direction (box to block) does not
        // matter.
        double dx = bcx - cx, dy = bcy - cy, dz = bcz - cz;

        // 6 face normals: 3 world + 3 OBB local.
        if (satSeparates(1, 0, 0, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(0, 1, 0, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(0, 0, 1, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(xa.x, xa.y, xa.z, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(ya.x, ya.y, ya.z, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(za.x, za.y, za.z, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;

        // 9 cross products of one world-axis with one OBB-axis. When an OBB
        // axis is parallel to a world axis the cross vanishes — skip via the
        // squared-length guard in satSeparates.
        if (satSeparates(0, xa.z, -xa.y, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(-xa.z, 0, xa.x, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(xa.y, -xa.x, 0, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;

        if (satSeparates(0, ya.z, -ya.y, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(-ya.z, 0, ya.x, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(ya.y, -ya.x, 0, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;

        if (satSeparates(0, za.z, -za.y, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(-za.z, 0, za.x, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;
        if (satSeparates(za.y, -za.x, 0, dx, dy, dz, xa, ya, za, hw, hh, hl, bhx, bhy, bhz)) return false;

        return true;
    }

    /** Returns true if the given candidate axis separates the OBB and AABB. */
    private static boolean satSeparates(double ax, double ay, double az,
                                        double dx, double dy, double dz,
                                        Vector3f xa, Vector3f ya, Vector3f za,
                                        double hw, double hh, double hl,
                                        double bhx, double bhy, double bhz) {
        double lenSq = ax * ax + ay * ay + az * az;
        // Axes need no normalising: d, rObb and rAabb all scale by the axis length, so the
        // comparison is unchanged.
        if (lenSq < 1e-12) return false; // axes parallel → no valid projection
        double d = Math.abs(dx * ax + dy * ay + dz * az);
        double rObb = hw * Math.abs(xa.x * ax + xa.y * ay + xa.z * az)
                + hh * Math.abs(ya.x * ax + ya.y * ay + ya.z * az)
                + hl * Math.abs(za.x * ax + za.y * ay + za.z * az);
        double rAabb = bhx * Math.abs(ax) + bhy * Math.abs(ay) + bhz * Math.abs(az);
        // The test is strict, so boxes whose gap is exactly zero count as intersecting.
        return d > rObb + rAabb;
    }

    /**
     * The axis-aligned bounding box enclosing the rotated hitbox's eight corners,
     * in world space.
     */
    public static AABB worldAabb(Vec3 pos, Quaternionf orient, HitboxShape s) {
        // Built from the same OBB corners, so this is the tightest axis-aligned box around the
        // hitbox. The infinity starting values are always replaced, because there are always eight
        // corners.
        Vec3[] corners = corners(pos, orient, s);
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 c : corners) {
            if (c.x < minX) minX = c.x;
            if (c.y < minY) minY = c.y;
            if (c.z < minZ) minZ = c.z;
            if (c.x > maxX) maxX = c.x;
            if (c.y > maxY) maxY = c.y;
            if (c.z > maxZ) maxZ = c.z;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The eight world-space corners of the hitbox, in a stable order: four
     * bottom-face corners, then four top-face corners, each ring ordered
     * (−w,−l) → (+w,−l) → (+w,+l) → (−w,+l).
     */
    public static Vec3[] corners(Vec3 pos, Quaternionf orient, HitboxShape s) {
        Obb o = obbOf(pos, orient, s);
        // Sign pairs (x along right, z along forward) in the documented ring order.
        int[][] ring = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        Vec3[] out = new Vec3[8];
        for (int level = 0; level < 2; level++) {
            // The centre already sits at yMid, so ±hh reaches exactly bottomInset and height along
            // local +Y.
            int sy = level == 0 ? -1 : 1; // -1 = bottom face, +1 = top face
            for (int i = 0; i < 4; i++) {
                double ex = o.xa.x * o.hw * ring[i][0] + o.za.x * o.hl * ring[i][1] + o.ya.x * o.hh * sy;
                double ey = o.xa.y * o.hw * ring[i][0] + o.za.y * o.hl * ring[i][1] + o.ya.y * o.hh * sy;
                double ez = o.xa.z * o.hw * ring[i][0] + o.za.z * o.hl * ring[i][1] + o.ya.z * o.hh * sy;
                // The bottom ring fills indices 0–3 and the top ring fills 4–7.
                out[level * 4 + i] = new Vec3(o.cx + ex, o.cy + ey, o.cz + ez);
            }
        }
        return out;
    }
}
