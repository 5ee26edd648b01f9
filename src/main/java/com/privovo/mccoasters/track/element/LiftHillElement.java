package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.List;

/**
 * The chain climb.
 *
 * <p>Shape: optional lead straight → arc pitching up to the incline angle → straight incline → arc
 * back to level. Each arc of radius r through angle θ climbs {@code (1 - cos θ) * r}, so together
 * they climb {@code 2(1 - cos θ) * r}; the straight covers the rest of the height. If the straight
 * would come out too short, it is dropped and the arc radius is raised to h/(2(1 - cos θ)) so the
 * arcs alone carry the full height.
 *
 * <p>Args: 0 height (blocks up), 1 angle (incline degrees), 2 speed, 3 lead (run-up).
 */
public final class LiftHillElement implements TrackElement {

    /** Arc radius as a fraction of height. */
    private static final float ARC_FRAC = 0.28f;
    /** Incline straights longer than this are subdivided into several shorter pieces. */
    private static final float MAX_SPAN = 30f;
    /** Below this, the middle straight is dropped and the two arcs meet directly. */
    private static final float MIN_STRAIGHT = 0.5f;

    @Override public String id() { return "lift_hill"; }
    @Override public String translationKey() { return "mccoasters.element.lift_hill"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 4f, 60f, 24f, 1f, false),
                new ElementParam("angle", "mccoasters.element.param.angle", 15f, 60f, 35f, 5f, false),
                new ElementParam("speed", "mccoasters.element.param.speed", 1f, 12f, 2f, 0.5f, false),
                new ElementParam("lead", "mccoasters.element.param.lead", 0f, 10f, 0f, 1f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float h = Math.max(1f, args[0]);
        // The angle is clamped to 5°–75°, wider than the 15°–60° slider, which keeps sin θ and the
        // versine away from zero.
        float theta = (float) Math.toRadians(Math.max(5f, Math.min(75f, args[1])));
        float speed = args.length > 2 ? args[2] : 2f;
        float lead = Math.max(0f, args.length > 3 ? args[3] : 0f);

        float sin = (float) Math.sin(theta);
        float versine = 1f - (float) Math.cos(theta);
        // Arc radius = ARC_FRAC * h; the straight covers whatever height is still needed.
        float r = ARC_FRAC * h;
        // Incline length measured along the slope. Height 24 at 35° gives r ≈ 6.7, arcs climbing ≈
        // 2.4, and straight ≈ (24 − 2.4) / 0.574 ≈ 37.6.
        float straight = (h - 2f * r * versine) / sin;
        if (straight < MIN_STRAIGHT) {
            // Too short for a straight: the arcs alone carry the whole height.
            r = h / (2f * versine);
            straight = 0f;
        }

        ElementPath p = new ElementPath(entry);
        // With a lead, a new lift segment starts and the lead straight runs before the climb.
        if (lead > 0f) {
            p.segment(AnchorSegmentType.LIFT_HILL, speed).straight(lead, 1, 0f);
        } else {
            p.segmentFromEntry(AnchorSegmentType.LIFT_HILL, speed);
        }

        // Each arc is a single step. The exit arc pitches by −θ so the track ends level at the
        // top.
        p.pitch(theta, r, 1, 0f);
        if (straight > 0f) {
            // Long inclines are split into ceil(straight / 30) pieces: 37.6 gives 2.
            p.straight(straight, Math.max(1, (int) Math.ceil(straight / MAX_SPAN)), 0f);
        }
        p.pitch(-theta, r, 1, 0f);
        return p.result();
    }
}
