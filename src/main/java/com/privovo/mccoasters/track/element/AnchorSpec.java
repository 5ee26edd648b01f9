package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One generated anchor: world-absolute placement plus its per-anchor metadata. */
public record AnchorSpec(Vector3f worldPoint, Quaternionf orientation, float tangentScale,
                         AnchorSegmentType segType, float targetSpeed, boolean reverse) {
    /** Plain (unspecialized) anchor shorthand. */
    public AnchorSpec(Vector3f worldPoint, Quaternionf orientation) {
        // Defaults: tangent scale 1, NORMAL segment, target speed 0, not reversed.
        this(worldPoint, orientation, 1.0f, AnchorSegmentType.NORMAL, 0.0f, false);
    }

    /** Anchor with a specialized segment type but no utility-run speed override. */
    public AnchorSpec(Vector3f worldPoint, Quaternionf orientation, float tangentScale,
                      AnchorSegmentType segType) {
        // Speed 0 and reverse false, the same values the plain shorthand uses.
        this(worldPoint, orientation, tangentScale, segType, 0.0f, false);
    }
}
