package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Overbanked turn: a horizontal turn through {@code angle} that banks to {@code bank} degrees over
 * the first quarter, holds it through the middle half, and levels out over the last quarter.
 * {@code clockwise} picks the turn direction (turn and bank side together).
 */
public final class OverbankElement implements TrackElement {

    @Override public String id() { return "overbank"; }
    @Override public String translationKey() { return "mccoasters.element.overbank"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius",   "mccoasters.element.param.radius", 3f, 30f, 9f, 0.5f, false),
                new ElementParam("angle",    "mccoasters.element.param.angle", 45f, 270f, 180f, 15f, false),
                new ElementParam("bank",     "mccoasters.element.param.bank", 60f, 120f, 100f, 5f, false),
                new ElementParam("clockwise","mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = Math.max(1f, args[0]);
        // The angle is used as given; only the radius is clamped.
        float angleRad = (float) Math.toRadians(args[1]);
        float bank = args.length > 2 ? args[2] : 100f;
        float cw = args.length > 3 && args[3] < 0.5f ? -1f : 1f;
        float bankRad = cw * (float) Math.toRadians(bank);   // CCW: -, CW: +

        // Quarter / half / quarter split: 180° gives 45°, 90° and 45°.
        float in = angleRad * 0.25f, mid = angleRad * 0.5f, out = angleRad * 0.25f;
        // Each turn's last argument is the bank it ends at. The first arc banks in, the middle
        // repeats it to hold, and the last returns to level. cw flips turn and bank together.
        return new ElementPath(entry)
                .turn( cw * in,  radius, ElementPath.arcSteps(in),  bankRad)
                .turn( cw * mid, radius, ElementPath.arcSteps(mid), bankRad)
                .turn( cw * out, radius, ElementPath.arcSteps(out), 0f)
                .result();
    }
}
