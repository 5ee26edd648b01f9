package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Positional state of a slide track: on its default track, on its slid track, or moving between them.
 *
 * TRANSITIONING is never restored from a saved record; loading falls back to {@link #DEFAULT}.
 */
public enum SlideTrackState {
    /** On the default track. */
    DEFAULT,
    /** On the slid track. */
    SLID,
    /** Moving between the two states. */
    TRANSITIONING;

    /**
     * The wire id is the ordinal, so reordering or inserting constants changes ids and both sides
     * must share one order. An id outside the range makes values()[i] throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SlideTrackState> STREAM_CODEC =
            ByteBufCodecs.<SlideTrackState>idMapper(i -> values()[i], SlideTrackState::ordinal).cast();

    /** Settled states are the only ones restored on load; TRANSITIONING is runtime-only. */
    public boolean isSettled() { return this != TRANSITIONING; }

    /** Parse a persisted name case-insensitively, returning {@code fallback} for null or unknown values. */
    public static SlideTrackState byName(String name, SlideTrackState fallback) {
        if (name != null) for (SlideTrackState s : values()) if (s.name().equalsIgnoreCase(name)) return s;
        return fallback;
    }
}
