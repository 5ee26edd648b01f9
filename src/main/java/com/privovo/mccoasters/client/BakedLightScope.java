package com.privovo.mccoasters.client;

import com.privovo.mccoasters.math.LightRamp;

import org.joml.Vector3f;

/**
 * Static light override for the bake tessellation pass.
 *
 * <p>While a scope is open, {@link #resolve} returns the active resolver's packed light for a
 * position; otherwise it returns the caller's fallback. Scopes do not nest.</p>
 */
public final class BakedLightScope {

    /** A position-resolved packed-light override. */
    public interface Resolver {
        int at(float x, float y, float z);
    }

    /**
     * There is one slot shared by every caller, so only one scope can exist at a time.
     */
    private static Resolver active;

    private BakedLightScope() {}

    /** Opens a baking scope. Scopes do not nest (a nested bake would silently inherit the outer
     * ramp), so the caller must {@link #end()} unconditionally (try/finally). */
    public static void begin(Resolver resolver) {
        if (active != null) {
            throw new IllegalStateException("BakedLightScope already open — a nested bake would inherit the outer ramp");
        }
        active = resolver;
    }

    public static void end() {
        active = null;
    }

    /** The override light at {@code (x, y, z)}, or {@code fallback} when no bake is scoped. */
    public static int resolve(float x, float y, float z, int fallback) {
        // The field is read once, so the null check and the call use the same resolver.
        Resolver r = active;
        return r == null ? fallback : r.at(x, y, z);
    }

    /**
     * The resolver for a piece laid along {@code from}&rarr;{@code to}: the ramp ({@link LightRamp#at})
     * sampled at the position's longitudinal projection onto the segment, as a fraction of its length.
     * A null or uniform ramp, or a near-zero-length segment, gives the flat station-0 value
     * (0 for a null ramp).
     */
    public static Resolver alongSegment(Vector3f from, Vector3f to, LightRamp ramp) {
        float dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        float lenSq = dx * dx + dy * dy + dz * dz;
        // The 1e-6 bound on the squared length is a length of about 0.001. Below it the division
        // would blow up.
        if (ramp == null || ramp.isUniform() || lenSq <= 1.0e-6f) {
            int flat = ramp == null ? 0 : ramp.at(0f);
            return (x, y, z) -> flat;
        }
        // The coordinates are copied now, so later changes to from do not move the resolver.
        float ox = from.x, oy = from.y, oz = from.z;
        return (x, y, z) -> {
            // From (0,0,0) to (4,0,0), point (1,5,0) gives 4/16 = 0.25. f is not clamped, so
            // points past either end pass values below 0 or above 1 to ramp.at.
            float f = ((x - ox) * dx + (y - oy) * dy + (z - oz) * dz) / lenSq;
            return ramp.at(f);
        };
    }
}
