package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Banked curve swept in three parts: a quarter of the angle in, half through the middle, a quarter out.
 * Every sweep carries the side sign. The bank from {@link ElementPath#derivedBank} is held through the
 * entry and middle sweeps and released to zero on the exit sweep.
 */
public final class BankedTurnElement implements TrackElement {

    @Override
    public String id() {
        return "banked_turn";
    }

    @Override
    public String translationKey() {
        return "mccoasters.element.banked_turn";
    }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius", 3f, 30f, 8f, 0.5f, false),
                new ElementParam("angle", "mccoasters.element.param.angle", 15f, 270f, 90f, 15f, false),
                new ElementParam("speed", "mccoasters.element.param.speed", 5f, 40f, 15f, 1f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        // A radius below 1 is raised to 1.
        float radius = Math.max(1f, args[0]);
        float angle = (float) Math.toRadians(args[1]);
        // Missing trailing args fall back to speed 15 and side +1. A clockwise value below 0.5
        // flips the side to -1.
        float speed = args.length > 2 ? args[2] : ElementPath.DEFAULT_DESIGN_SPEED;
        float side = (args.length > 3 && args[3] < 0.5f) ? -1f : 1f;

        ElementPath path = new ElementPath(entry, speed);
        float bank = path.derivedBank(radius, side);
        // The three parts always add up to the full angle. For example, 90° becomes 22.5°, 45° and
        // 22.5°.
        float in = angle * 0.25f, mid = angle * 0.5f, out = angle * 0.25f;
        return path.turn(side * in, radius, ElementPath.arcSteps(in), bank)
                .turn(side * mid, radius, ElementPath.arcSteps(mid), bank)
                .turn(side * out, radius, ElementPath.arcSteps(out), 0f).result();
    }
}
