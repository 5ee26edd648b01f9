package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Drop: from the entry, pitch down to {@code steepness}, run straight,
 * then curve back to level. The straight leg is sized so the total drop
 * is {@code height}; when it would be shorter than {@link #MIN_STRAIGHT},
 * the two arcs join directly with a radius chosen to meet the height.
 */
public final class DropElement implements TrackElement {

    /** Arc radius as a fraction of the drop height. */
    private static final float ARC_FRAC = 0.28f;
    private static final float MIN_STRAIGHT = 0.5f;

    @Override public String id() { return "drop"; }
    @Override public String translationKey() { return "mccoasters.element.drop"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height",
                        4.0f, 60.0f, 20.0f, 1.0f, false),
                new ElementParam("steepness", "mccoasters.element.param.steepness",
                        30.0f, 135.0f, 70.0f, 5.0f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float height = Math.max(1f, args[0]);
        // Clamped to 10–135° whatever the parameter range says.
        float theta = (float) Math.toRadians(Math.max(10f, Math.min(135f, args[1])));
        float sin = (float) Math.sin(theta);
        float versine = 1f - (float) Math.cos(theta);

        float radius = ARC_FRAC * height;
        // Each arc drops radius·versine. Height 20, 70°: radius 5.6, versine 0.658, straight = (20
        // − 7.37)/0.940 ≈ 13.4.
        float straight = (height - 2f * radius * versine) / sin;
        if (straight < MIN_STRAIGHT) {
            // No room for a straight: two arcs meeting directly.
            radius = height / (2f * versine);
            straight = 0f;
        }
        ElementPath path = new ElementPath(entry);
        // One step per primitive with no heartline, so only primitive ends become anchors: two or
        // three in all.
        path.pitch(-theta, radius, 1, 0f);
        if (straight > 0) path.straight(straight, 1, 0f);
        return path.pitch(theta, radius, 1, 0f).result();
    }
}
