/*
 * Shifts the track sideways by offset over length. It uses four equal arcs: two turning one way,
 * then two turning back. The first arc of each pair banks to the path's derived bank, and the
 * second levels out.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Offsets laterally while staying level: two equal opposite horizontal turns, each banking in and
 * then levelling out.
 *
 * <p>{@code radius = length / (2 * sin(2 * atan(offset / length)))}.
 */
public final class SBendElement implements TrackElement {

    @Override public String id() { return "s_bend"; }
    @Override public String translationKey() { return "mccoasters.element.s_bend"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("length", "mccoasters.element.param.length", 6f, 60f, 20f, 1f, false),
                new ElementParam("offset", "mccoasters.element.param.offset", 1f, 30f, 6f, 0.5f, false),
                new ElementParam("speed", "mccoasters.element.param.speed", 5f, 40f, 15f, 1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float length = Math.max(2f, args[0]);
        float offset = Math.max(0.25f, args[1]);
        float speed = args.length > 2 ? args[2] : ElementPath.DEFAULT_DESIGN_SPEED;
        float firstSign = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        // Two arcs of angle θ cover 2R sin θ forward and 2R(1 - cos θ) sideways, so the sideways
        // shift equals length * tan(θ/2) = offset. Length 20 and offset 6 give θ ≈ 0.583 rad and a
        // radius of about 18.2.
        float theta = 2f * (float) Math.atan(offset / length);
        float radius = length / (2f * (float) Math.sin(theta));

        ElementPath path = new ElementPath(entry, speed);
        float bank = path.derivedBank(radius, firstSign);
        float half = theta * 0.5f;
        int steps = ElementPath.arcSteps(half);
        // The total turn cancels out, so the exit heading matches the entry heading. Index 1 is
        // read with no length check.
        return path.turn(firstSign * half, radius, steps, bank)
                .turn(firstSign * half, radius, steps, 0f)
                .turn(-firstSign * half, radius, steps, -bank)
                .turn(-firstSign * half, radius, steps, 0f)
                .result();
    }
}
