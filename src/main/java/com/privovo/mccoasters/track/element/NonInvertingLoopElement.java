/*
 * A non-inverting loop: an upward loop of radius height / 2 that drifts sideways by the offset and
 * rolls one full turn. The roll, the drift and the clockwise choice share one sign.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Non-inverting loop: a complete vertical loop that enters and exits level, drifting sideways by the
 * offset while the track rolls a full turn so riders stay upright.
 */
public final class NonInvertingLoopElement implements TrackElement {

    private static final int SAMPLES = 8;

    @Override public String id() { return "non_inverting_loop"; }
    @Override public String translationKey() { return "mccoasters.element.non_inverting_loop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 8f, 40f, 16f, 1f, false),
                new ElementParam("offset", "mccoasters.element.param.offset", 2f, 20f, 6f, 0.5f, false),
                new ElementParam("heartline", "mccoasters.element.param.heartline", 0f, 2f, 1f, 0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float height = Math.max(2f, args[0]);
        float offset = Math.max(0.5f, args.length > 1 ? args[1] : 6f);
        float heartline = args.length > 2 ? args[2] : ElementPath.DEFAULT_HEARTLINE;
        float hand = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        float radius = height * 0.5f;
        // Caps the heartline at a quarter of the radius. Height 8 gives radius 4 and a cap of 1,
        // while height 16 allows 2.
        heartline = Math.min(heartline, radius * 0.25f);
        // Hand is both the drift sign and rollTurns, so the roll follows the side the loop drifts
        // to.
        return LoopGeometry.build(entry, radius, hand * offset, false, hand, heartline, SAMPLES);
    }
}
