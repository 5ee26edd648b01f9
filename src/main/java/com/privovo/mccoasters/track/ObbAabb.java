package com.privovo.mccoasters.track;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Oriented box vs axis-aligned box, via SAT over 15 axes (the 3 box axes + 3 world axes + 9 cross products).
 * Returns the minimum overlap and its axis in world space as a {@link CapsuleAabb.Push}, or null on separation.
 */
public final class ObbAabb {
    private ObbAabb() {}

    private static final double EPS = 1e-9;

    /**
     * ax, ay, az must be unit length and mutually orthogonal for rObb to be the projected
     * half-size; hw, hh and hl are half extents along them.
     */
    @Nullable
    public static CapsuleAabb.Push intersect(
            Vec3 c, Vec3 ax, Vec3 ay, Vec3 az, double hw, double hh, double hl, AABB box) {
        // Half extents of the world box, with d running from the oriented box centre to the world
        // box centre.
        double bhx = (box.maxX - box.minX) * 0.5;
        double bhy = (box.maxY - box.minY) * 0.5;
        double bhz = (box.maxZ - box.minZ) * 0.5;
        Vec3 d = new Vec3((box.minX + box.maxX) * 0.5 - c.x,
                (box.minY + box.maxY) * 0.5 - c.y,
                (box.minZ + box.maxZ) * 0.5 - c.z);

        Vec3 wx = new Vec3(1, 0, 0), wy = new Vec3(0, 1, 0), wz = new Vec3(0, 0, 1);
        Vec3[] axes = {
                ax, ay, az, wx, wy, wz,
                ax.cross(wx), ax.cross(wy), ax.cross(wz),
                ay.cross(wx), ay.cross(wy), ay.cross(wz),
                az.cross(wx), az.cross(wy), az.cross(wz),
        };
        double minOverlap = Double.MAX_VALUE;
        Vec3 best = null;
        for (Vec3 raw : axes) {
            double len2 = raw.lengthSqr();
            if (len2 < EPS) continue; // degenerate cross product of parallel axes
            Vec3 L = raw.scale(1.0 / Math.sqrt(len2));
            double dist = Math.abs(d.dot(L));
            double rObb = hw * Math.abs(L.dot(ax)) + hh * Math.abs(L.dot(ay)) + hl * Math.abs(L.dot(az));
            double rBox = bhx * Math.abs(L.x) + bhy * Math.abs(L.y) + bhz * Math.abs(L.z);
            double overlap = rObb + rBox - dist;
            // One separating axis proves there is no contact; exactly touching (zero overlap)
            // counts as separated.
            if (overlap <= 0) return null;
            if (overlap < minOverlap) {
                minOverlap = overlap;
                best = L;
            }
        }
        // Only reached if every axis was degenerate.
        if (best == null) return null;
        double sign = d.dot(best) < 0 ? -1.0 : 1.0; // orient the axis from the OBB centre toward the box centre
        return new CapsuleAabb.Push(minOverlap, best.scale(sign));
    }
}
