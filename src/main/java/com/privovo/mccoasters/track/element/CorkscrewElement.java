/*
 * Builds a helix of six anchors around a tilted sweep axis: a centre one radius above the entry,
 * and a radial vector that starts straight down so the helix begins at the entry point. Each step
 * turns the radial by 60° about the axis while advancing an equal share of `length` along it. The
 * tangent and an up vector pointing at the axis give each anchor's orientation.
 */
package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Corkscrew: one revolution of the track around a sweep axis over
 * {@code length}. The axis is the entry forward tilted toward the right
 * vector, so the element works in any heading.
 */
public final class CorkscrewElement implements TrackElement {

    /**
     * With a full 2π turn, each of the six steps covers 60°.
     */
    private static final int STEPS_PER_TURN = 6;

    @Override public String id() { return "corkscrew"; }
    @Override public String translationKey() { return "mccoasters.element.corkscrew"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius",
                        1.5f, 12.0f, 2.0f, 0.5f, false),
                new ElementParam("length", "mccoasters.element.param.length",
                        6.0f, 40.0f, 12.0f, 1.0f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise",
                        0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = Math.max(0.5f, args[0]);
        float length = Math.max(1.0f, args[1]);
        // `side` is -1 only when a clockwise value below 0.5 is given; it mirrors both the axis
        // tilt and the rotation direction.
        float side = (args.length > 2 && args[2] < 0.5f) ? -1f : 1f;

        Vector3f f = entry.forwardUnit();
        Vector3f u = entry.upUnit();
        Vector3f r = new Vector3f(f).cross(u).normalize();
        // Sweep axis tilted toward the car's right so the corkscrew winds
        // about the path rather than around world-up.
        float alpha = (float) Math.atan2(2f * Math.PI * radius, length);
        // With the default radius 2 and length 12, alpha = atan2(4π, 12) ≈ 46°, so the axis leans
        // almost equally toward forward and right.
        Vector3f axis = new Vector3f(f).mul((float) Math.cos(alpha))
                .add(new Vector3f(r).mul(side * (float) Math.sin(alpha)))
                .normalize();

        Vector3f centre0 = new Vector3f(entry.pos()).add(new Vector3f(u).mul(radius));
        Vector3f startRadial = new Vector3f(u).mul(-radius);
        float total = (float) (2f * Math.PI);
        List<AnchorSpec> out = new ArrayList<>(STEPS_PER_TURN);
        // Starting at 1 leaves out the entry point itself; the last anchor lies a full `length`
        // along the axis.
        for (int i = 1; i <= STEPS_PER_TURN; i++) {
            float theta = total * i / STEPS_PER_TURN;
            Vector3f radial = new Vector3f(startRadial)
                    .rotateAxis(side * theta, axis.x, axis.y, axis.z);
            Vector3f p = new Vector3f(centre0)
                    .add(new Vector3f(axis).mul(length * theta / total))
                    .add(radial);
            // The helix derivative is an axial part, `length` per 2π, plus the circumferential
            // part `axis × radial`, signed by the winding direction.
            Vector3f tan = new Vector3f(axis).mul(length / total)
                    .add(new Vector3f(axis).cross(radial).mul(side)).normalize();
            Vector3f up = new Vector3f(radial).negate().normalize();
            out.add(new AnchorSpec(p, ElementMath.orientation(tan, up)));
        }
        return new ElementResult(out);
    }
}
