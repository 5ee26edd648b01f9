/*
 * Builds a helix by placing a circle centre to one side of the entry, rotating the centre-to-entry
 * vector about the entry up axis in equal angle steps, and moving each point down or up in
 * proportion to the angle swept. Each anchor gets the analytic tangent of that spiral and an up
 * vector tilted toward the centre.
 */
package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Sweeps around a circle about the entry's up axis while descending (or ascending) — a helix
 * tangent to the entry. The track is banked inward toward the centre.
 */
public final class HelixElement implements TrackElement {

    /** Inward bank angle. */
    private static final float BANK = (float) Math.toRadians(30);

    @Override public String id() { return "helix"; }
    @Override public String translationKey() { return "mccoasters.element.helix"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius",  "mccoasters.element.param.radius",  3F, 24F, 8F,  0.5F, false),
                new ElementParam("turns",   "mccoasters.element.param.turns",   0.5F, 4F, 2F, 0.25F, false),
                new ElementParam("drop",    "mccoasters.element.param.drop",    2F, 40F, 12F, 1F, false),
                new ElementParam("ascend",  "mccoasters.element.param.ascend",  0F, 1F, 0F, 1F, true),
                new ElementParam("clockwise","mccoasters.element.param.clockwise", 0F, 1F, 1F, 1F, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = args[0], turns = args[1];
        // Descending by default: a drop arg of 12 gives drop 12, or -12 when ascend (index 3) is
        // set, so the height change flips sign.
        float v = args.length > 3 && args[3] >= 0.5f ? args[2] : -args[2];
        float drop = -v;
        float hand = args.length > 4 && args[4] < 0.5f ? -1f : 1f;

        Vector3f f = entry.forwardUnit();
        Vector3f up = entry.upUnit();
        Vector3f r = new Vector3f(f).cross(up).normalize();     // lateral

        // Offsetting the centre by hand * radius along the lateral axis puts the entry point on
        // the circle, on the side chosen by clockwise.
        Vector3f center = new Vector3f(entry.pos()).add(new Vector3f(r).mul(hand * radius));
        Vector3f rel0 = new Vector3f(r).mul(-hand * radius);    // center→entry
        float totalAngle = (float) (turns * 2.0 * Math.PI);
        // At least four anchors, otherwise four per turn: 2 turns give 8, while 0.5 turns give
        // round(2) = 2, which is raised to 4.
        int steps = Math.max(4, Math.round(turns * 4));

        List<AnchorSpec> out = new ArrayList<>(steps);
        for (int i = 1; i <= steps; i++) {
            float a = totalAngle * i / steps;
            Vector3f rel = new Vector3f(rel0).rotateAxis(-hand * a, up.x, up.y, up.z);
            Vector3f horiz = new Vector3f(center).add(rel);
            Vector3f p = new Vector3f(horiz).add(new Vector3f(up).mul(-drop * i / steps));

            // Tangent = horizontal directional derivative (up×rel × -hand) + vertical.
            Vector3f horizDeriv = new Vector3f(up).cross(rel).mul(-hand);
            // Derivative of p with respect to a. Rotating by -hand * a gives a horizontal part of
            // -hand * (up × rel), which equals radius * forward at a = 0 when forward is
            // perpendicular to up. The vertical part is the height change per radian: radius 8, 2
            // turns and drop 12 give about -0.95 against 8.
            Vector3f tan = new Vector3f(horizDeriv)
                    .add(new Vector3f(up).mul(-drop / totalAngle))
                    .normalize();
            // Inward bank: "up" tilts toward the centre.
            Vector3f inward = new Vector3f(center).sub(horiz).normalize();
            // A fixed 30° bank, whatever the radius or slope: cos 30° of the entry up plus sin 30°
            // of the inward direction.
            Vector3f bankedUp = new Vector3f(up).mul((float) Math.cos(BANK))
                    .add(new Vector3f(inward).mul((float) Math.sin(BANK))).normalize();
            out.add(new AnchorSpec(p, ElementMath.orientation(tan, bankedUp)));
        }
        return new ElementResult(out);
    }
}
