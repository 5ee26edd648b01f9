package com.privovo.mccoasters.track;

import java.util.ArrayList;
import java.util.List;

/**
 * Permitted connection points for a turntable of a given length, expressed in whole cells
 * forward and lateral of the pivot.
 */
public final class TurntableGeometry {

    private TurntableGeometry() {
    }

    /** How far a candidate cell's distance from the pivot may differ from half the length. */
    public static final float MAX_RADIAL = 0.4375f;
    public static final float MIN_ANGLE = 15f;
    public static final float MAX_ANGLE = 180f;

    /** One permitted connection point: its cell offsets, its angle from the forward axis in degrees,
     *  and its distance from the pivot. */
    public record Option(int forwardCells, int lateralCells, float angleDeg, float radius) {
    }

    /** All permitted connection points for the given length, ordered by angle ascending. Candidates
     *  whose distance from the pivot is within {@link #MAX_RADIAL} of half the length and whose angle
     *  lies between {@link #MIN_ANGLE} and {@link #MAX_ANGLE} are kept; near-duplicate angles are
     *  collapsed. */
    public static List<Option> options(int length) {
        float half = (float) length / 2f;
        List<Option> out = new ArrayList<>();
        // The search reaches one cell past ceil(half) so radii up to MAX_RADIAL beyond half stay
        // in range. For example, length 5 gives half 2.5 and a bound of 4.
        int maxFwd = (int) Math.ceil(half) + 1;
        int maxLat = (int) Math.ceil(half) + 1;
        // lat starts at 1, so only one side is generated and atan2 yields angles strictly between
        // 0 and 180.
        for (int lat = 1; lat <= maxLat; lat++) {
            for (int fwd = -maxFwd; fwd <= maxFwd; fwd++) {
                float r = (float) Math.sqrt((float) fwd * fwd + (float) lat * lat);
                // For length 4 (half 2), cell (2, 1) has r ≈ 2.236, off by 0.236, and is kept.
                // Cell (1, 1) has r ≈ 1.414, off by 0.586, and is dropped.
                if (Math.abs(r - half) > MAX_RADIAL) continue;
                float a = (float) Math.toDegrees(Math.atan2((double) lat, (double) fwd));
                // The 0.001 margin keeps angles that land exactly on a bound despite float
                // rounding.
                if (a < MIN_ANGLE - 0.001f || a > MAX_ANGLE + 0.001f) continue;
                out.add(new Option(fwd, lat, a, r));
            }
        }
        out.sort((x, y) -> Float.compare(x.angleDeg, y.angleDeg));
        // Collapse candidates whose angle is within 2 degrees of the previous survivor.
        List<Option> deduped = new ArrayList<>();
        for (Option o : out) {
            if (!deduped.isEmpty()) {
                Option prev = deduped.get(deduped.size() - 1);
                // The comparison is against the last survivor, so a run of angles each under 2
                // degrees apart collapses to one entry.
                if (Math.abs(prev.angleDeg - o.angleDeg) < 2f) {
                    // Keep whichever is closer to half the length.
                    if (Math.abs(o.radius - half) < Math.abs(prev.radius - half)) {
                        deduped.set(deduped.size() - 1, o);
                    }
                    continue;
                }
            }
            deduped.add(o);
        }
        // Even lengths also get the point straight behind the pivot (lateral 0), which the loop
        // above never produces.
        if (length % 2 == 0) {
            int half2 = length / 2;
            // This is appended after sorting; 180 is the largest possible angle, so the list stays
            // ascending.
            deduped.add(new Option(-half2, 0, 180f, half2));
        }
        return deduped;
    }

    /** Closest permitted option to a commanded swing angle. */
    public static Option closestTo(int length, float targetDeg) {
        Option best = null;
        float bestErr = Float.MAX_VALUE;
        for (Option o : options(length)) {
            float err = Math.abs(o.angleDeg - targetDeg);
            // Only a strictly smaller error replaces best, so a tie goes to the lower angle.
            if (err < bestErr) { bestErr = err; best = o; }
        }
        return best;
    }
}
