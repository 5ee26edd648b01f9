/*
 * Checks that prices round length up to whole pieces, with a floor of MIN_PIECES for a zero
 * length, and that curved links are priced on their arc.
 */
package com.privovo.mccoasters.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class TrackCostTest {

    @Test
    void linksCostWholePiecesOfTheirArcLength() {
        // 5.5 blocks at 2 a piece is 2.75, charged as 3.
        assertEquals(3, TrackCost.pieces(5.5, 2));
        assertEquals(TrackCost.MIN_PIECES, TrackCost.pieces(0, 2));
        assertEquals(6, TrackCost.beamPieces(5.5, 2, 2));

        Quaternionf ahead = new Quaternionf();
        Vector3f a = new Vector3f(0, 64, 0);
        // A straight 10-block link with both ends facing ahead costs 10 / 2 = 5.
        assertEquals(5, TrackCost.linkPieces(a, ahead, 1f, new Vector3f(0, 64, -10), ahead, 1f, 2));

        // A quarter turn to the left: priced on the curve (about 15.7 blocks), not on its 14.1-block chord.
        Vector3f b = new Vector3f(-10, 64, -10);
        // At 1 block a piece the price is just the rounded length, so a curved price above the
        // chord's price shows the arc was used.
        int curved = TrackCost.linkPieces(a, ahead, 1f, b, new Quaternionf().rotationY((float) Math.PI / 2), 1f, 1);
        assertTrue(curved > TrackCost.pieces(TrackCost.chordLength(a, b), 1), "curve priced " + curved);
    }
}
