package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cobra roll: a fixed table of six anchors, given relative to the entry
 * frame and scaled by {@code radius / BASE_RADIUS}. The "clockwise" toggle
 * mirrors the table.
 */
public final class CobraRollElement implements TrackElement {

    /** Radius the relative anchor table is authored at. */
    private static final float BASE_RADIUS = 4.0f;

    /**
     * Anchor offsets at BASE_RADIUS, in the entry frame's local axes. Radius 6 gives scale 1.5, so
     * { 8, 8, 0 } becomes { 12, 12, 0 }.
     */
    private static final float[][] REL_POS = {
            { 0f, 4f, -4f },
            { 0f, 8f, 0f },
            { 4f, 4f, 3f },
            { 8f, 8f, 0f },
            { 8f, 4f, -4f },
            { 8f, 0f, 0f },
    };

    /** Anchor orientations relative to the entry frame, as (x, y, z, w). */
    private static final float[][] REL_ORIENT = {
            { -0.70710677f, 0f, 0f, -0.70710677f },
            { 1f, 0f, 0f, 0f },
            { 0.27059805f, 0.6532815f, -0.27059805f, -0.6532815f },
            { 0f, 0f, -1f, 0f },
            { 0f, 0.70710677f, 0.70710677f, 0f },
            { 0f, 1f, 0f, 0f },
    };

    @Override public String id() { return "cobra_roll"; }
    @Override public String translationKey() { return "mccoasters.element.cobra_roll"; }

    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius", "mccoasters.element.param.radius",
                        3.0f, 12.0f, 4.0f, 0.5f, false),
                new ElementParam("clockwise", "mccoasters.element.param.clockwise",
                        0f, 1f, 1f, 1f, true));
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        float radius = args[0];
        // A clockwise value of 0 mirrors the table. A missing argument leaves it unmirrored,
        // matching the default of 1.
        boolean mirror = args.length > 1 && args[1] < 0.5f;
        // Only positions are scaled; the orientation table is used unchanged at every radius.
        float scale = radius / BASE_RADIUS;

        // The relative anchors are expressed in the entry frame.
        Quaternionf entryQ = ElementMath.orientation(entry.forwardUnit(), entry.upUnit());
        Vector3f startPos = entry.pos();

        List<AnchorSpec> out = new ArrayList<>(REL_POS.length);
        for (int i = 0; i < REL_POS.length; i++) {
            Vector3f relPos = new Vector3f(REL_POS[i][0], REL_POS[i][1], REL_POS[i][2]).mul(scale);
            Quaternionf relOrient = new Quaternionf(REL_ORIENT[i][0], REL_ORIENT[i][1],
                    REL_ORIENT[i][2], REL_ORIENT[i][3]);
            // Mirroring is done in the local frame, before the entry transform, so it works in any
            // heading.
            if (mirror) {
                relPos = ElementMath.mirrorLocal(relPos);
                relOrient = ElementMath.mirrorLocalOrientation(relOrient);
            }
            Vector3f worldPos = new Vector3f(startPos).add(new Quaternionf(entryQ).transform(relPos));
            // Copied because mul overwrites its receiver; otherwise entryQ would accumulate every
            // earlier anchor's rotation.
            Quaternionf worldOrient = new Quaternionf(entryQ).mul(relOrient);
            out.add(new AnchorSpec(worldPos, worldOrient));
        }
        return new ElementResult(out);
    }
}
