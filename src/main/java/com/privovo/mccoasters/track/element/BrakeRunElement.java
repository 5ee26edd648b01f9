/*
 * Generates a brake section by passing the clamped parameters, the BRAKE segment type and a fixed
 * span limit to UtilityRun.build, which produces the anchors and links.
 */
package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.List;

/**
 * Brake run: a utility run of BRAKE anchors built by {@link UtilityRun}, with a target speed and an optional
 * lead (never negative).
 */
public final class BrakeRunElement implements TrackElement {
    private static final float MAX_SPAN = 30f;

    @Override
    public String id() {
        return "brake_run";
    }

    @Override
    public String translationKey() {
        return "mccoasters.element.brake_run";
    }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("length", "mccoasters.element.param.length", 4f, 60f, 16f, 1f, false),
                new ElementParam("speed", "mccoasters.element.param.speed", 0f, 20f, 2f, 0.5f, false),
                new ElementParam("lead", "mccoasters.element.param.lead", 0f, 10f, 0f, 1f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        // Length is clamped to at least 1, although the parameter minimum is 4. When args is
        // shorter, speed defaults to 2 and lead to 0, and a negative lead becomes 0; args[0] must
        // be present.
        float length = Math.max(1f, args[0]);
        float speed = args.length > 1 ? args[1] : 2f;
        float lead = Math.max(0f, args.length > 2 ? args[2] : 0f);
        return UtilityRun.build(entry, AnchorSegmentType.BRAKE, speed, lead, length, MAX_SPAN);
    }
}
