package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Dive loop: a downward pitch of 180° in two arcs. The first arc, of
 * radius {@code rollLength}, covers {@link #ROLL_ARC_DEG}; the second, of
 * {@code radius}, covers the rest. Both ease the bank toward fully
 * inverted, with an optional heartline offset.
 */
public final class DiveLoopElement implements TrackElement {

    /** Pitch covered by the first (roll-in) arc. */
    private static final float ROLL_ARC_DEG = 60f;
    private static final int ROLL_STEPS = 5;

    @Override public String id() { return "dive_loop"; }
    @Override public String translationKey() { return "mccoasters.element.dive_loop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius",
                        3.0f, 15.0f, 6.0f, 0.5f, false),
                new ElementParam("rollLength", "mccoasters.element.param.roll_length",
                        2.0f, 16.0f, 6.0f, 0.5f, false),
                new ElementParam("heartline", "mccoasters.element.param.heartline",
                        0f, 2f, 1f, 0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise",
                        0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = Math.max(1f, args[0]);
        // rollLength defaults to 6 when the argument is missing.
        float rollRadius = Math.max(1f, args.length > 1 ? args[1] : 6f);
        float heart = args.length > 2 ? args[2] : ElementPath.DEFAULT_HEARTLINE;
        float side = (args.length > 3 && args[3] < 0.5f) ? -1f : 1f;
        float rollIn = (float) Math.toRadians(ROLL_ARC_DEG);
        // 180° − 60° = 120°, which arcSteps turns into 2 steps.
        float main = (float) Math.PI - rollIn;
        float bank = side * (float) Math.PI; // fully inverted
        // Heartline is capped at a quarter of the tighter radius. Radius 3 with rollLength 6
        // allows at most 0.75.
        return new ElementPath(entry)
                .heartline(heart, Math.min(radius, rollRadius))
                .pitch(-rollIn, rollRadius, ROLL_STEPS, bank)
                .pitch(-main, radius, ElementPath.arcSteps(main), bank)
                .result();
    }
}
