/*
 * A Norwegian loop: the same rolling, drifting loop as the non-inverting one, but built with
 * descending set, so the centreline goes below the entry. Radius is half the depth.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Norwegian loop: like a non-inverting loop, but taken downward instead of upward.
 */
public final class NorwegianLoopElement implements TrackElement {

    private static final int SAMPLES = 8;

    @Override public String id() { return "norwegian_loop"; }
    @Override public String translationKey() { return "mccoasters.element.norwegian_loop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("depth", "mccoasters.element.param.depth", 8f, 40f, 10f, 1f, false),
                new ElementParam("offset", "mccoasters.element.param.offset", 1f, 20f, 2f, 0.5f, false),
                new ElementParam("heartline", "mccoasters.element.param.heartline", 0f, 2f, 1f, 0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float depth = Math.max(2f, args[0]);
        float offset = Math.max(0.5f, args.length > 1 ? args[1] : 2f);
        float heartline = args.length > 2 ? args[2] : ElementPath.DEFAULT_HEARTLINE;
        float hand = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        float radius = depth * 0.5f;
        // Heartline is capped at radius / 4. The default depth of 10 gives radius 5 and a cap of
        // 1.25, so the default heartline of 1 is kept.
        heartline = Math.min(heartline, radius * 0.25f);
        return LoopGeometry.build(entry, radius, hand * offset, true, hand, heartline, SAMPLES);
    }
}
