/*
 * Runs every catalogue element from one entry frame with its default parameters. Each must give
 * finite anchors, one per block cell, with every link between 0.5 and 64 blocks long and every
 * anchor on some link. The batwing's exit height and heading are then checked, and parameter
 * sanitising is tested on its own.
 */
package com.privovo.mccoasters.track.element;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.privovo.mccoasters.wrench.WrenchRotation;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class TrackElementsTest {

    /** Every catalogue element, at its default parameters, gives a linked run in distinct cells, each link in reach. */
    @Test
    void everyElementGeneratesAConnectedRunFromDefaults() {
        // The entry sits at a block centre, heading -Z with +Y up.
        EntryFrame entry = new EntryFrame(new Vector3f(0.5f, 64.5f, 0.5f), new Vector3f(0, 0, -1), new Vector3f(0, 1, 0));
        for (TrackElement e : TrackElements.all()) {
            List<ElementParam> schema = e.params();
            float[] args = new float[schema.size()];
            for (int i = 0; i < args.length; i++) args[i] = schema.get(i).def();
            ElementResult r = e.generate(entry, args);
            List<AnchorSpec> anchors = r.anchors();
            assertFalse(anchors.isEmpty(), e.id());
            Set<String> cells = new HashSet<>();
            for (AnchorSpec a : anchors) {
                Vector3f p = a.worldPoint();
                // The floored coordinates name the block cell, so two anchors in one cell collapse
                // to one key and make the size check fail.
                cells.add((int) Math.floor(p.x) + "," + (int) Math.floor(p.y) + "," + (int) Math.floor(p.z));
                // Checking only w of the orientation catches a NaN or infinite quaternion, because
                // such values spread to every component.
                assertTrue(p.isFinite() && Float.isFinite(a.orientation().w), e.id());
            }
            assertEquals(anchors.size(), cells.size(), e.id() + ": two anchors in one cell");
            boolean[] reached = new boolean[anchors.size()];
            for (int[] link : r.effectiveLinks()) {
                // A negative first index means the link starts at the entry itself, which has no
                // anchor of its own.
                Vector3f a = link[0] < 0 ? entry.pos() : anchors.get(link[0]).worldPoint();
                Vector3f b = anchors.get(link[1]).worldPoint();
                float d = a.distance(b);
                // 0.5 rules out links that almost overlap, and 64 is the longest link the test
                // allows.
                assertTrue(d > 0.5f && d <= 64f, e.id() + " link length " + d);
                reached[link[1]] = true;
                // The entry is not counted in reached, because it is not one of the anchors.
                if (link[0] >= 0) reached[link[0]] = true;
            }
            for (boolean b : reached) assertTrue(b, e.id() + ": an anchor is not linked");
        }
        // The batwing is listed; at radius 5 it exits 4 x radius below the entry, heading the entry's way.
        TrackElement batwing = TrackElements.byId("batwing").orElseThrow();
        List<AnchorSpec> bw = batwing.generate(entry, new float[] {5f, 4f}).anchors();
        AnchorSpec exit = bw.get(bw.size() - 1);
        // Radius 5 times 4 = 20 blocks below the entry.
        assertEquals(entry.pos().y - 20f, exit.worldPoint().y, 1e-3f);
        Vector3f heading = exit.orientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // A dot product of 1 means the exit tangent points exactly along the entry's forward.
        assertEquals(1f, heading.dot(entry.forward()), 1e-3f);
    }

    @Test
    void parametersAreSanitisedToTheirRanges() {
        ElementParam p = new ElementParam("radius", "k", 3f, 12f, 4f, 0.5f, false);
        // 4.3 is rounded to the nearest 0.5 step, which is up to 4.5, not down.
        assertEquals(4.5f, p.sanitize(4.3f));
        assertEquals(12f, p.sanitize(99f));
        // NaN falls to 3, the lowest value allowed.
        assertEquals(3f, p.sanitize(Float.NaN));
        // With integer set, 1.6 rounds to 2.
        assertEquals(2f, new ElementParam("n", "k", 1f, 5f, 2f, 0f, true).sanitize(1.6f));
    }
}
