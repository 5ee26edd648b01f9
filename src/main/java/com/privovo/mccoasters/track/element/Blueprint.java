package com.privovo.mccoasters.track.element;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A saved component or chain of anchors, stored relative to the first anchor:
 * relPos_i = qo⁻¹·(p_i − o), relOrient_i = qo⁻¹·q_i (origin = first anchor).
 * Instantiation anywhere inverts it. Links are indices into {@link #anchors}.
 */
public record Blueprint(String name, List<BlueprintAnchor> anchors, List<int[]> links) {

    /**
     * Instantiate at world point entryPos and orientation entryQ (the origin anchor maps to that entry and is
     * not emitted; links to it become -1).
     */
    public ElementResult instantiate(Vector3f entryPos, Quaternionf entryQ) {
        // Anchor 0 is the origin and maps onto the entry, so the output has one anchor fewer. The
        // max keeps the capacity non-negative for an empty blueprint.
        List<AnchorSpec> out = new ArrayList<>(Math.max(0, anchors.size() - 1));
        for (int i = 1; i < anchors.size(); i++) {
            BlueprintAnchor a = anchors.get(i);
            // Inverse of capture: p = entryPos + entryQ·relPos. JOML transform writes into its
            // argument, so relPos is copied first.
            Vector3f wp = new Vector3f(entryPos).add(new Quaternionf(entryQ).transform(new Vector3f(a.relPos())));
            Quaternionf wq = new Quaternionf(entryQ).mul(a.relOrient());
            out.add(new AnchorSpec(wp, wq, a.tangentScale(), a.segType(), a.targetSpeed(), a.reverse()));
        }
        List<int[]> mapped = new ArrayList<>(links.size());
        // Index 0 (the origin) becomes -1, meaning the entry. Other indices shift down by one to
        // match the out list.
        for (int[] e : links) mapped.add(new int[] { e[0] == 0 ? -1 : e[0] - 1, e[1] == 0 ? -1 : e[1] - 1 });
        return new ElementResult(out, mapped);
    }
}
