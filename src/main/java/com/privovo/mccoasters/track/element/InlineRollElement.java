/*
 * Makes a straight run along the entry heading that rolls a whole or fractional number of turns.
 * The length, anchor count and total roll angle are handed to an ElementPath, and the path's
 * result is returned.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Straight run with roll: a flat path along the entry heading, rolling through the given number of
 * turns.
 */
public final class InlineRollElement implements TrackElement {

    private static final int STEPS_PER_TURN = 8;

    @Override public String id() { return "inline_roll"; }
    @Override public String translationKey() { return "mccoasters.element.inline_roll"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("length", "mccoasters.element.param.length", 5f, 40f, 14f, 1f, false),
                new ElementParam("rotations", "mccoasters.element.param.rotations", 0.5f, 3f, 1f, 0.5f, false),
                new ElementParam("heartline", "mccoasters.element.param.heartline", 0f, 2f, 1f, 0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float length = Math.max(1f, args[0]);
        float rotations = Math.max(0.25f, args.length > 1 ? args[1] : 1f);
        float heartline = args.length > 2 ? args[2] : ElementPath.DEFAULT_HEARTLINE;
        float hand = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        // Eight anchors per turn, with at least four: 1 rotation gives 8 and 0.5 gives 4. The 0.25
        // floor gives round(2) = 2, which is raised to 4.
        int steps = Math.max(4, Math.round(rotations * STEPS_PER_TURN));
        // The total roll in radians, with its sign set by clockwise: 1.5 rotations gives ±3π.
        float targetBank = hand * 2f * (float) Math.PI * rotations;
        return new ElementPath(entry)
                .heartline(heartline)
                .straight(length, steps, targetBank)
                .result();
    }
}
