/*
 * Builds one or more identical hills by chaining four equal-angle pitch arcs per hill on a single
 * ElementPath. The arc angle and radius are chosen so that each hill spans the requested length
 * and peaks at the requested height.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Camelback hills: each hill is four circular pitch arcs (up, over the crest, down, level out), with the arc
 * angle and radius derived from the height and length.
 */
public final class CamelbackElement implements TrackElement {

    @Override
    public String id() {
        return "camelback";
    }

    @Override
    public String translationKey() {
        return "mccoasters.element.camelback";
    }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 1.5f, 25f, 5.0f, 0.5f, false),
                new ElementParam("length", "mccoasters.element.param.length", 8f, 60f, 22f, 1f, false),
                new ElementParam("hills", "mccoasters.element.param.hills", 1f, 5f, 1f, 1f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        // Height and length have floors of 0.5 and 2, which keep beta strictly between 0 and π so
        // that sin(beta) is positive and radius is finite. hills is rounded to the nearest whole
        // number, with a minimum of 1.
        float height = Math.max(0.5f, args[0]);
        float length = Math.max(2f, args[1]);
        int hills = Math.max(1, Math.round(args.length > 2 ? args[2] : 1f));
        // With beta = 2·atan(2h/L) and radius = L/(4·sin beta), the four arcs advance L in total
        // (r·sin beta each), and the first two rise 2r(1−cos beta) = h. With the defaults h=5 and
        // L=22, beta is about 0.853 rad and radius about 7.30; 4·7.30·0.753 ≈ 22 and 14.6·0.342 ≈
        // 5.
        float beta = 2f * (float) Math.atan(2f * height / length);
        float radius = length / (4f * (float) Math.sin(beta));

        ElementPath path = new ElementPath(entry);
        // All four arcs share the same angle, so the step count is computed once.
        int steps = ElementPath.arcSteps(beta);
        for (int i = 0; i < hills; i++) {
            // The arcs go up by beta, over the crest by −beta, down by −beta and level out by
            // +beta; the net pitch change is zero, so each hill starts at the previous hill's exit
            // pitch.
            path.pitch(beta, radius, steps, 0f)
                    .pitch(-beta, radius, steps, 0f)
                    .pitch(-beta, radius, steps, 0f)
                    .pitch(beta, radius, steps, 0f);
        }
        return path.result();
    }
}
