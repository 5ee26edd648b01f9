package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * A zero-g roll: a hump of {@code height} over {@code length} built from four equal arcs
 * (up, over, down, level out) while the track makes one full roll about the heartline. The
 * {@code clockwise} flag picks the roll direction.
 */
public final class ZeroGRollElement implements TrackElement {

    @Override public String id() { return "zero_g_roll"; }
    @Override public String translationKey() { return "mccoasters.element.zero_g_roll"; }

    @Override public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 1.5f, 20f, 4f, 0.5f,
                        false),
                new ElementParam("length", "mccoasters.element.param.length", 8f, 50f, 20f, 1f,
                        false),
                new ElementParam("heartline", "mccoasters.element.param.heartline", 0f, 2f, 1f,
                        0.1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f,
                        true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] a) {
        // These floors keep alpha strictly between 0 and π, so sin(alpha) > 0 and the radius stays
        // finite.
        float height = Math.max(0.5f, a[0]);
        float length = Math.max(2f, a[1]);
        float heart = a.length > 2 ? a[2] : ElementPath.DEFAULT_HEARTLINE;
        boolean cw = !(a.length > 3 && a[3] < 0.5f);

        // Each arc turns alpha. Two arcs reach the crest, rising 2R(1 - cos α) over 2R·sin α.
        // Setting that equal to height over length/2 gives tan(α/2) = 2h/L. Example: h = 4 and L =
        // 20 give α ≈ 0.761 rad, R ≈ 7.25, span ≈ 22.1.
        float alpha = 2f * (float) Math.atan(2f * height / length); // climb angle
        float radius = length / (4f * (float) Math.sin(alpha));      // arc radius
        // Total arc length of the four arcs, over which the full roll is spread.
        float span = 4f * radius * alpha;
        // At least three steps per arc, so short, shallow humps still get a few stations.
        int dive = Math.max(3, ElementPath.arcSteps(alpha));

        return new ElementPath(entry)
                .heartline(heart, radius)
                .beginRoll(cw ? (float) Math.PI * 2f : (float) -Math.PI * 2f, span)
                .pitch(alpha, radius, dive, 0f)
                .pitch(-alpha, radius, dive, 0f)
                .pitch(-alpha, radius, dive, 0f)
                .pitch(alpha, radius, dive, 0f)
                .result();
    }
}
