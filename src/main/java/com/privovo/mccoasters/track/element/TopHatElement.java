package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * A "top hat": curl up into a vertical climb of {@code height}, arc over the crest, fall
 * vertically by the same height, then curl back to level. The path stays in the entry's
 * forward/up plane with no bank.
 */
public final class TopHatElement implements TrackElement {

    @Override public String id() { return "top_hat"; }
    @Override public String translationKey() { return "mccoasters.element.top_hat"; }

    @Override public List<ElementParam> params() {
        return List.of(
                new ElementParam("height", "mccoasters.element.param.height", 4f, 40f, 14f, 1f, false),
                new ElementParam("radius", "mccoasters.element.param.radius", 2f, 10f, 4f, 0.5f, false));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] a) {
        float height = a[0];
        float r = a[1];
        Vector3f f = entry.forwardUnit();
        Vector3f u = entry.upUnit();
        // Right axis of the entry. Every anchor reuses it unchanged, which is what keeps the whole
        // element in the forward/up plane with zero bank.
        Vector3f r0 = new Vector3f(f).cross(u).normalize();
        List<AnchorSpec> out = new ArrayList<>();
        Vector3f cur = new Vector3f(entry.pos());

        // Curl up into the climb (tangent rotates from +forward to +up).
        int k1 = 1;
        // Each section loop starts at j = 1, so it emits only the stations after the section's
        // start. With k = 1 that is just the section's end; the start is the previous anchor or
        // the entry itself.
        for (int j = 1; j <= k1; j++) {
            double th = Math.PI / 2 * j / k1;
            float s = (float) Math.sin(th), c = (float) Math.cos(th);
            Vector3f p = add(cur, add(mul(f, r * s), mul(u, r * (1 - c))));
            emit(out, p, r0, add(mul(f, c), mul(u, s)));
        }
        // A quarter circle of radius r ends r ahead and r above where it began. For r = 4, the
        // climb starts 4 forward and 4 up.
        cur = add(cur, add(mul(f, r), mul(u, r)));
        // Vertical climb.
        int k2 = 1;
        for (int j = 1; j <= k2; j++) {
            emit(out, add(cur, mul(u, height * j / k2)), r0, u);
        }
        cur = add(cur, mul(u, height));
        // Crest: tangent rotates from +up over to -up, centre in front of cur.
        Vector3f centre = add(cur, mul(f, r));
        // Two stations on the half circle: at psi = 90° the track is level on top, and at psi =
        // 180° it points straight down.
        int k3 = 2;
        for (int j = 1; j <= k3; j++) {
            double psi = Math.PI * j / k3;
            float s = (float) Math.sin(psi), c = (float) Math.cos(psi);
            // At psi = 0 this gives centre - r·f = cur, so the crest joins the top of the climb.
            Vector3f p = add(centre, add(mul(f, -r * c), mul(u, r * s)));
            emit(out, p, r0, add(mul(f, s), mul(u, c)));
        }
        // The crest ends 2r ahead of the climb top, so the drop runs parallel to the climb, 2r
        // apart.
        cur = add(centre, mul(f, r));
        // Vertical drop.
        int k4 = 1;
        for (int j = 1; j <= k4; j++) {
            emit(out, add(cur, mul(u, -height * j / k4)), r0, mul(u, -1f));
        }
        cur = add(cur, mul(u, -height));
        // Curl back level (tangent rotates from -up to +forward).
        int k5 = 1;
        for (int j = 1; j <= k5; j++) {
            double th = -Math.PI / 2 + Math.PI / 2 * j / k5;
            float s = (float) Math.sin(th), c = (float) Math.cos(th);
            // At th = 0 the point is cur + r·f - r·u. Net height is +r + height - height - r = 0,
            // so the exit is level at entry height, 4r ahead. For r = 4 the exit is 16 forward.
            Vector3f p = add(cur, add(mul(f, r * (s + 1)), mul(u, -r * c)));
            emit(out, p, r0, add(mul(f, c), mul(u, s)));
        }
        return new ElementResult(out);
    }

    /**
     * The up vector is right × tangent with right held fixed. For tangent = forward this gives
     * back the entry up.
     */
    private static void emit(List<AnchorSpec> out, Vector3f pos, Vector3f right, Vector3f tangent) {
        Vector3f tan = new Vector3f(tangent).normalize();
        Vector3f up = new Vector3f(right).cross(tan).normalize();
        out.add(new AnchorSpec(pos, ElementMath.orientation(tan, up)));
    }

    private static Vector3f mul(Vector3f v, float s) {
        return new Vector3f(v).mul(s);
    }

    private static Vector3f add(Vector3f a, Vector3f b) {
        return new Vector3f(a).add(b);
    }
}
