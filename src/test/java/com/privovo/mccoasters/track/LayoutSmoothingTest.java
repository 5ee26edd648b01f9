/*
 * Checks three fairing helpers: restoreSize undoes shrinkage about a fixed centroid, fairTangent
 * turns an anchor toward its neighbours' chord without reversing it, and bankAngleDeg leans more
 * with speed up to a limit, which withBank then applies while keeping heading.
 */
package com.privovo.mccoasters.track;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.privovo.mccoasters.wrench.WrenchRotation;

class LayoutSmoothingTest {

    @Test
    void restoreSizeKeepsCentroidAndRmsRadius() {
        List<Vector3f> pts = new ArrayList<>(List.of(new Vector3f(0, 0, 0), new Vector3f(2, 0, 0), new Vector3f(1, 2, 0)));
        Vector3f c0 = LayoutSmoothing.centroid(pts);
        float r0 = LayoutSmoothing.rmsRadius(pts, c0);
        for (Vector3f p : pts) p.mul(0.5f);   // a fairing pass shrinks the shape
        // Halving about the origin also moves the centroid, from (1, 2/3, 0) to (0.5, 1/3, 0), so
        // restoreSize must restore both the centre c0 and the radius r0.
        LayoutSmoothing.restoreSize(pts, c0, r0);
        assertTrue(LayoutSmoothing.centroid(pts).equals(c0, 1e-5f));
        assertEquals(r0, LayoutSmoothing.rmsRadius(pts, c0), 1e-5f);
    }

    @Test
    void fairTangentFollowsTheChordAndKeepsDirection() {
        Quaternionf q = new Quaternionf();   // facing -Z
        // The chord from (-1, 0, 1) to (1, 0, -1) points along (1, 0, -1), so the faired forward
        // becomes that direction normalised, about (0.707, 0, -0.707).
        Quaternionf f = LayoutSmoothing.fairTangent(q, new Vector3f(-1, 0, 1), new Vector3f(1, 0, -1));
        Vector3f fwd = f.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        assertTrue(fwd.equals(new Vector3f(1, 0, -1).normalize(), 1e-5f));
        // A chord pointing backwards is flipped rather than turning the anchor round.
        Quaternionf g = LayoutSmoothing.fairTangent(q, new Vector3f(1, 0, -1), new Vector3f(-1, 0, 1));
        assertTrue(g.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT)).equals(fwd, 1e-5f));
    }

    @Test
    void autoBankLeansIntoTheTurnUpToTheLimit() {
        Vector3f prev = new Vector3f(-1, 0, 0), cur = new Vector3f(0, 0, 0), next = new Vector3f(1, 0, -0.2f);
        // The path bends slightly left at cur; only the speed differs between the two calls.
        float gentle = LayoutSmoothing.bankAngleDeg(prev, cur, next, 3f, 9.8f);
        float fast = LayoutSmoothing.bankAngleDeg(prev, cur, next, 40f, 9.8f);
        assertTrue(gentle > 0f && gentle < fast);
        // At speed 40 the lean is clamped, and the clamp is 70 degrees.
        assertEquals(70f, fast, 1e-4f);
        // Three points in a straight line give no turn, so no bank at any speed.
        assertEquals(0f, LayoutSmoothing.bankAngleDeg(prev, cur, new Vector3f(1, 0, 0), 40f, 9.8f), 1e-6f);
        // The arguments are bank, pitch and heading, so withBank must change bank from 0 to 25
        // while heading stays 45.
        Quaternionf banked = LayoutSmoothing.withBank(WrenchRotation.quaternionFromEuler(0, 10, 45), 25f);
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(banked);
        assertEquals(25f, e.bank(), 1e-3f);
        assertEquals(45f, e.heading(), 1e-3f);
    }
}
