package com.privovo.mccoasters.track;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for tilt plans.
 *
 * <p>The reachable drop shapes are derived from the arm length: every (forward, down) cell
 * offset whose radius lies close to half the arm length and whose angle is in range.
 */
public final class TiltGeometry {
    private TiltGeometry() { }

    /**
     * One reachable drop shape.
     *
     * @param forwardCells horizontal forward travel in cells.
     * @param downCells how many Ys the arc drops.
     * @param angleDeg tilt angle, {@code atan2(downCells, forwardCells)} in degrees.
     * @param radius {@code sqrt(forward² + down²)}, arc radius in block units.
     */
    public record Option(int forwardCells, int downCells, float angleDeg, float radius) { }

    /**
     * Tilt angle range considered sensible. Below 15 degrees is nearly flat; above 90 is
     * impossible.
     */
    public static final float MIN_ANGLE = 15.0f;
    public static final float MAX_ANGLE = 90.0f;
    /**
     * Allowed deviation of an option's radius from half the arm length.
     */
    public static final float RADIUS_SLACK = 0.75f;

    /**
     * All "legal" tilt shapes for a given arm length, sorted by ascending angle, with angles
     * closer than 2 degrees deduplicated.
     */
    public static List<Option> options(int length) {
        // Example for length 6: half is 3, radii from 2.25 to 3.75 pass, and (3,1) at 18.4°, (2,2)
        // at 45° and (0,3) at 90° all qualify.
        float half = length / 2.0f;
        List<Option> out = new ArrayList<>();
        // No component can exceed half plus the slack, and ceil(half)+1 is never smaller than
        // that, so every passing offset lies inside the scan.
        int maxFwd = (int) Math.ceil(half) + 1;
        int maxDown = (int) Math.ceil(half) + 1;

        // down starts at 1, so a flat shape is never produced. fwd starts at 0, which allows a
        // straight 90° drop.
        for (int down = 1; down <= maxDown; down++) {
            for (int fwd = 0; fwd <= maxFwd; fwd++) {
                float r = (float) Math.sqrt(fwd * fwd + down * down);
                if (Math.abs(r - half) > RADIUS_SLACK) continue;
                float a = (float) Math.toDegrees(Math.atan2(down, fwd));
                // The small epsilon keeps options that sit on a bound but come out slightly past
                // it through float rounding.
                if (a < MIN_ANGLE - 0.001f || a > MAX_ANGLE + 0.001f) continue;

                out.add(new Option(fwd, down, a, r));
            }
        }

        // Dedupe angles inside 2°. Lots of overlapping picks at slightly different radii.
        // Keep the one closest to the nominal radius so the shape stays clean.
        out.sort((x, y) -> Float.compare(x.angleDeg, y.angleDeg));
        List<Option> deduped = new ArrayList<>();
        for (Option o : out) {
            if (!deduped.isEmpty()) {
                Option prev = deduped.get(deduped.size() - 1);
                // Each option is compared with the last kept one, which may itself have been
                // replaced, so a run of options each under 2° apart collapses into one entry.
                if (Math.abs(prev.angleDeg - o.angleDeg) < 2.0f) {
                    if (Math.abs(o.radius - half) < Math.abs(prev.radius - half))
                        deduped.set(deduped.size() - 1, o);
                    continue;
                }
            }
            deduped.add(o);
        }

        return deduped;
    }

    /** Closest legal option to {@code targetDeg}, or null if none exist (very small arms). */
    public static Option closestTo(int length, float targetDeg) {
        Option best = null;
        float bestErr = Float.MAX_VALUE;

        for (Option o : options(length)) {
            float err = Math.abs(o.angleDeg - targetDeg);
            if (err < bestErr) {
                bestErr = err;
                best = o;
            }
        }

        return best;
    }
}
