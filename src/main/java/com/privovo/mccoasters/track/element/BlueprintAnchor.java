package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One anchor, in the blueprint's origin-relative frame. */
public record BlueprintAnchor(Vector3f relPos, Quaternionf relOrient, float tangentScale,
                              AnchorSegmentType segType, float targetSpeed, boolean reverse) {}
