package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

/** Shared builder for the straight utility runs (lift hill, brake run, launch). */
final class UtilityRun {

    private UtilityRun() {
    }

    /**
     * Optional lead-in straight, then one straight of {@code length} carrying {@code type},
     * subdivided so no step is longer than {@code maxSpan}. Without a lead-in the segment type
     * starts at the entry itself.
     */
    static ElementResult build(EntryFrame entry, AnchorSegmentType type, float speed,
                               float lead, float length, float maxSpan) {
        ElementPath path = new ElementPath(entry);
        if (lead > 0f) {
            path.segment(type, speed);
            path.straight(lead, 1, 0f);
        } else {
            path.segmentFromEntry(type, speed);
        }
        // At least one step, even for a zero or negative length. Example: length 20 with maxSpan 8
        // gives ceil(2.5) = 3 steps of about 6.67 each.
        int steps = Math.max(1, (int) Math.ceil(length / maxSpan));
        return path.straight(length, steps, 0f).result();
    }
}
