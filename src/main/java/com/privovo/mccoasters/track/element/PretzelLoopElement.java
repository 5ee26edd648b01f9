/*
 * A pretzel loop: a downward loop of radius depth / 2 that drifts by the offset, with no roll and
 * no heartline shift.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Pretzel loop: a downward vertical loop drifting sideways by the offset, without roll.
 */
public final class PretzelLoopElement implements TrackElement {

    private static final int SAMPLES = 6;

    @Override public String id() { return "pretzel_loop"; }
    @Override public String translationKey() { return "mccoasters.element.pretzel_loop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("depth", "mccoasters.element.param.depth", 8f, 40f, 18f, 1f, false),
                new ElementParam("offset", "mccoasters.element.param.offset", 2f, 20f, 7f, 0.5f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float depth = Math.max(2f, args[0]);
        float offset = Math.max(0.5f, args.length > 1 ? args[1] : 7f);
        float hand = args.length > 2 && args[2] < 0.5f ? -1f : 1f;
        // With rollTurns and heartline 0, railAt returns the bare centreline. The up vector points
        // opposite the entry up at the halfway sample. Clockwise is index 2 here.
        return LoopGeometry.build(entry, depth * 0.5f, hand * offset, true, 0f, 0f, SAMPLES);
    }
}
