/*
 * Enumerates a tilt-track's three phases, where FLAT and TILTED count as settled, and parses names
 * case-insensitively with a caller-given fallback for null or unknown text.
 */
package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Runtime state of a tilt-track: settled flat, settled tilted, or moving between the two.
 */
public enum TiltState {
    FLAT,
    TILTED,
    TRANSITIONING;

    public boolean isSettled() { return this != TRANSITIONING; }

    /**
     * Sends the ordinal, so reordering or inserting constants changes what the other side decodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TiltState> STREAM_CODEC =
        ByteBufCodecs.<TiltState>idMapper(i -> values()[i], Enum::ordinal).cast();

    public static TiltState byName(String name, TiltState fallback) {
        if (name != null) for (TiltState s : values()) if (s.name().equalsIgnoreCase(name)) return s;

        return fallback;
    }
}
