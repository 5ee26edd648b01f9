package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * A vertical loop of diameter {@code height}: a full circle in the entry's forward/up plane that
 * drifts sideways by {@code offset} over the loop, so the exit is laterally displaced from the
 * entry. Positive offsets drift to the right of the entry heading; the {@code clockwise} flag
 * mirrors that to the left. The circle is sampled at four evenly spaced stations.
 */
public final class VerticalLoopElement implements TrackElement {

    private static final int SAMPLES = 4;

    @Override public String id() { return "vertical_loop"; }
    @Override public String translationKey() { return "mccoasters.element.vertical_loop"; }

    @Override public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 6f, 40f, 12f, 1f,
                        false),
                new ElementParam("offset", "mccoasters.element.param.offset", 0f, 12f, 2.5f, 0.5f,
                        false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise", 0f, 1f, 1f, 1f,
                        true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] a) {
        float height = a[0];
        // Clockwise drifts right across the loop; counterclockwise mirrors to the left.
        boolean cw = !(a.length > 2 && a[2] < 0.5f);
        // Falls back to 2.5 when the offset parameter is absent. The sign carries the drift
        // direction.
        float offset = (a.length > 1 ? a[1] : 2.5f) * (cw ? 1f : -1f);
        float rho = height * 0.5f; // loop radius
        Vector3f f = entry.forwardUnit();
        Vector3f u = entry.upUnit();
        Vector3f r = new Vector3f(f).cross(u).normalize(); // right
        Vector3f p0 = entry.pos();
        float twoPi = (float) (Math.PI * 2.0);

        List<AnchorSpec> out = new ArrayList<>(SAMPLES);
        // Starting at i = 1 skips the entry point. Example: height 12 gives rho 6, and the
        // forward/up stations are (6,6), (0,12), (-6,6), (0,0). With offset 2.5 the sideways drift
        // is 0.625, 1.25, 1.875, 2.5. The last station returns to entry height, shifted by the
        // full offset.
        for (int i = 1; i <= SAMPLES; i++) {
            float theta = twoPi * i / SAMPLES;
            float sin = (float) Math.sin(theta);
            float cos = (float) Math.cos(theta);
            float aF = rho * sin;            // forward offset
            float aU = rho * (1f - cos);     // up offset (0 -> 2ρ = height)
            float aR = offset * (theta / twoPi);
            Vector3f p = new Vector3f(p0).add(new Vector3f(f).mul(aF)).add(new Vector3f(u).mul(aU))
                    .add(new Vector3f(r).mul(aR));
            // Derivative of the position with respect to theta: rho·cos forward, rho·sin up, and a
            // constant offset/2π sideways. This keeps the tangent matched to the drifting path.
            Vector3f tan = new Vector3f(f).mul(rho * cos).add(new Vector3f(u).mul(rho * sin))
                    .add(new Vector3f(r).mul(offset / twoPi)).normalize();
            // Orthogonal to both right and the tangent, so the track stays unbanked relative to
            // the drift.
            Vector3f up = new Vector3f(r).cross(tan).normalize();
            out.add(new AnchorSpec(p, ElementMath.orientation(tan, up)));
        }
        return new ElementResult(out);
    }
}
