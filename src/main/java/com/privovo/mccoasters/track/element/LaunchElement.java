package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.List;

/**
 * A launch run: an {@link AnchorSegmentType#LSM_LAUNCH} span at the requested speed.
 *
 * <p>Args:
 * <ol>
 *   <li>length — magnet length (blocks).</li>
 *   <li>speed — target speed out of the magnets.</li>
 *   <li>lead — run-up before the magnets (blocks).</li>
 * </ol>
 */
public final class LaunchElement implements TrackElement {

    /** Longest powered span per segment. */
    private static final float MAX_SPAN = 30f;

    @Override public String id() { return "launch"; }
    @Override public String translationKey() { return "mccoasters.element.launch"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("length", "mccoasters.element.param.length", 4f, 80f, 24f, 1f, false),
                new ElementParam("speed", "mccoasters.element.param.speed", 5f, 50f, 20f, 1f, false),
                new ElementParam("lead", "mccoasters.element.param.lead", 0f, 10f, 0f, 1f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float length = Math.max(1f, args[0]);
        float speed = args.length > 1 ? args[1] : 20f;
        // A negative lead means no run-up. Length is kept at least 1 block.
        float lead = Math.max(0f, args.length > 2 ? args[2] : 0f);
        // Speed is passed through unclamped. MAX_SPAN limits how long each powered span may be.
        return UtilityRun.build(entry, AnchorSegmentType.LSM_LAUNCH, speed, lead, length, MAX_SPAN);
    }
}
