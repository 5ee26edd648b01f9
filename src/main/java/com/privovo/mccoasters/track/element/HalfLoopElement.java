package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Half loop: a 180° upward pitch of {@code radius}, followed by a
 * {@code dive} pitch on a slightly tighter radius that rolls toward
 * {@code side·π}.
 */
public final class HalfLoopElement implements TrackElement {

    /** Radius of the dive arc as a fraction of the loop radius. */
    private static final float DIVE_RADIUS_FRAC = 0.9f;

    @Override public String id() { return "half_loop"; }
    @Override public String translationKey() { return "mccoasters.element.half_loop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius",
                        3.0f, 20.0f, 7.0f, 0.5f, false),
                new ElementParam("dive", "mccoasters.element.param.dive",
                        20.0f, 80.0f, 50.0f, 5.0f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise",
                        0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = Math.max(1f, args[0]);
        // Given in degrees, defaulting to 50 when missing; no clamp here.
        float dive = (float) Math.toRadians(args.length > 1 ? args[1] : 50.0);
        float side = (args.length > 2 && args[2] < 0.5f) ? -1f : 1f;
        // Bank target for the dive: half a roll, in the direction chosen by side.
        float half = side * (float) Math.PI;
        // 180° gives 3 steps. The dive takes at least 2 even when arcSteps says 1. Radius 7 makes
        // the dive radius 6.3.
        return new ElementPath(entry)
                .pitch((float) Math.PI, radius, ElementPath.arcSteps((float) Math.PI), 0f)
                .pitch(dive, radius * DIVE_RADIUS_FRAC,
                        Math.max(2, ElementPath.arcSteps(dive)), half)
                .result();
    }
}
