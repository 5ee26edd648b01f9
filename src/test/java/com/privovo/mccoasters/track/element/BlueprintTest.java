/*
 * Checks that instantiating a blueprint at a new anchor rotates and moves its later anchors into
 * that anchor's frame, and drops the blueprint's first anchor because the new anchor takes its
 * place.
 */
package com.privovo.mccoasters.track.element;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BlueprintTest {

    @Test
    void instantiatesRelativeToAnotherAnchor() {
        Quaternionf pitchUp = new Quaternionf().rotationX(0.5f);
        Blueprint bp = new Blueprint("hop", List.of(
                new BlueprintAnchor(new Vector3f(), new Quaternionf(), 1f, AnchorSegmentType.NORMAL, 0f, false),
                new BlueprintAnchor(new Vector3f(0, 2, -6), pitchUp, 1.5f, AnchorSegmentType.LIFT_HILL, 8f, false)),
                List.of(new int[] {0, 1}));

        // A new anchor facing west (a quarter turn left about +Y): the blueprint's "ahead" (-Z) becomes -X.
        Quaternionf west = new Quaternionf().rotationY((float) Math.PI / 2);
        // Rotating the offset (0, 2, -6) a quarter turn about +Y gives (-6, 2, 0), and adding
        // (100, 64, 20) gives (94, 66, 20).
        ElementResult r = bp.instantiate(new Vector3f(100, 64, 20), west);

        // Blueprint anchor 0 sits at the origin and becomes the given anchor itself, so only the
        // second anchor is produced.
        assertEquals(1, r.anchors().size());
        AnchorSpec a = r.anchors().get(0);
        assertTrue(a.worldPoint().equals(new Vector3f(94, 66, 20), 1e-4f), a.worldPoint().toString());
        // The orientation is the new anchor's rotation followed by the blueprint's pitch, so west
        // * pitchUp.
        assertTrue(a.orientation().equals(new Quaternionf(west).mul(pitchUp), 1e-5f));
        assertEquals(AnchorSegmentType.LIFT_HILL, a.segType());
        assertEquals(1.5f, a.tangentScale());
        // The link {0, 1} becomes {-1, 0}: -1 is the given anchor, and 0 is the first produced
        // anchor.
        assertArrayEquals(new int[] {-1, 0}, r.links().get(0));
    }
}
