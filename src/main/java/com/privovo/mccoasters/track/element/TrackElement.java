package com.privovo.mccoasters.track.element;

import java.util.List;

/** One prefab element of the catalogue: a parameter schema and a generator of anchors in world space. */
public interface TrackElement {

    /** Stable id, used as the packet and lookup key. */
    String id();

    String translationKey();

    /** Parameter schema; the {@code float[]} args of {@link #generate} are index-aligned to it. */
    List<ElementParam> params();

    /** Builds the anchors that follow {@code entry}; never mutates it. */
    ElementResult generate(EntryFrame entry, float[] args);
}
