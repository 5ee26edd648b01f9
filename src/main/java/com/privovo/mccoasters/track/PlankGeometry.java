package com.privovo.mccoasters.track;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flat plank cross-section for links: a box whose width follows the {@link BeamThickness} radius and whose thickness is
 * {@link #PLANK_FLAT_RATIO} of that width.
 */
public final class PlankGeometry {
    private PlankGeometry() {}

    /** Plank thickness ÷ plank width. */
    public static final float PLANK_FLAT_RATIO = 0.42f;

    /** {@code {halfAlongBasisU, halfAlongBasisW}}: the beam radius along u, {@link #PLANK_FLAT_RATIO} of it along w. */
    public static float[] halfExtents(BeamThickness t) {
        float halfW = t.radius;
        // Example: radius 0.5 gives {0.5, 0.21}.
        return new float[] {halfW, halfW * PLANK_FLAT_RATIO};
    }

    /**
     * The orthonormal frame {@code {u, w, axis}} of a flat plank link from {@code a} to {@code b}, with u and w rolled by
     * {@code rollDeg} about the link axis ({@code b - a}) from a reference frame. null only for a degenerate link.
     */
    @Nullable
    public static Vec3[] basis(Vec3 a, Vec3 b, float rollDeg) {
        Vec3 ax = b.subtract(a);
        double len = ax.length();
        // Ends closer than 1e-4 give no axis direction.
        if (len < 1e-4) return null;
        ax = ax.scale(1.0 / len);
        // Switches the reference when the link is near vertical (|y| at least 0.99), so ref x axis
        // cannot vanish.
        Vec3 ref = Math.abs(ax.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = ref.cross(ax).normalize(); //basis-u before roll (ref x axis)
        Vec3 perp2 = ax.cross(perp1).normalize(); //basis-w before roll
        double rr = Math.toRadians(rollDeg);
        double cos = Math.cos(rr), sin = Math.sin(rr);
        // Rotates the reference pair by rollDeg about the axis; rollDeg 90 gives u = perp2 and w =
        // -perp1.
        Vec3 u = perp1.scale(cos).add(perp2.scale(sin));
        Vec3 w = perp1.scale(-sin).add(perp2.scale(cos));
        return new Vec3[] {u, w, ax};
    }
}
