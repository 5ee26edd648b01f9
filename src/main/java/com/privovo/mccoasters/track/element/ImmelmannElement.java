package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Immelmann turn: a pitch-up half-loop whose last part rolls the track back upright, reversing
 * direction.
 *
 * <p>Args:
 * <ol>
 *   <li>radius — half-loop radius (blocks).</li>
 *   <li>rollLength — radius of the rolling exit arc (blocks).</li>
 *   <li>heartline — heartline offset.</li>
 *   <li>clockwise — roll direction.</li>
 * </ol>
 */
public final class ImmelmannElement implements TrackElement {

    /** Main half-loop sweep before the roll-out: 120° leaves a 60° rolling exit. */
    private static final float MAIN_ARC_DEG = 120f;
    /** Sub-steps of the rolling exit, so the orientation can twist smoothly. */
    private static final int ROLL_STEPS = 5;

    @Override public String id() { return "immelmann"; }
    @Override public String translationKey() { return "mccoasters.element.immelmann"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius", 3f, 15f, 6f, 0.5f, false),
                new ElementParam("rollLength", "mccoasters.element.param.roll_length", 2f, 16f, 6f, 0.5f, false),
                new ElementParam("heartline", "mccoasters.element.param.heartline", 0f, 2f, 1f, 0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        // Radius and roll length are kept at least 1. Missing optional args take the defaults
        // listed in params().
        float radius = Math.max(1f, args[0]);
        float rollLength = Math.max(1f, args.length > 1 ? args[1] : 6f);
        float heartline = args.length > 2 ? args[2] : ElementPath.DEFAULT_HEARTLINE;
        float hand = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        float main = (float) Math.toRadians(MAIN_ARC_DEG);
        // The two pitch arcs add up to 180°, 120° main plus a 60° roll-out, so the track leaves
        // heading back the way it came.
        float roll = (float) Math.PI - main;

        // Only the exit arc rolls, by half a turn in the chosen direction, to bring the track
        // upright after the inverted top. The heartline call gets the smaller of the two radii.
        return new ElementPath(entry)
                .heartline(heartline, Math.min(radius, rollLength))
                .pitch(main, radius, ElementPath.arcSteps(main), 0f)
                .pitch(roll, rollLength, ROLL_STEPS, hand * (float) Math.PI)
                .result();
    }
}
