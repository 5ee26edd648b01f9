package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.ArrayList;
import java.util.List;

/**
 * What an element generates: its anchors and how they are linked.
 *
 * {@code links} lists anchor index pairs. Left empty, a plain chain is
 * assumed (see {@link #effectiveLinks()}).
 */
public record ElementResult(List<AnchorSpec> anchors, List<int[]> links, AnchorSegmentType entrySegType, float entrySpeed) {

    public ElementResult(List<AnchorSpec> anchors) {
        // Empty links make effectiveLinks fall back to a plain chain.
        this(anchors, List.of());
    }

    public ElementResult(List<AnchorSpec> anchors, List<int[]> links) {
        // A null entry segment type means the entry connection carries no class.
        this(anchors, links, null, 0f);
    }

    /** Returns a copy carrying {@code type}/{@code speed} for the entry connection. */
    public ElementResult withEntrySegment(AnchorSegmentType type, float speed) {
        return new ElementResult(anchors, links, type, speed);
    }

    /** The explicit links if any, otherwise a chain of
     *  {@code (i - 1, i)} pairs starting at {@code (-1, 0)}. */
    public List<int[]> effectiveLinks() {
        // Explicit links are returned as given, with no chain added.
        if (!links.isEmpty()) return links;
        List<int[]> chain = new ArrayList<>(anchors.size());
        for (int i = 0; i < anchors.size(); i++) {
            // Three anchors give (−1,0), (0,1), (1,2); −1 comes before the first anchor.
            chain.add(new int[] { i - 1, i });
        }
        return chain;
    }
}
