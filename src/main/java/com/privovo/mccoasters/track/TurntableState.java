package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The positions of a turntable: {@code STRAIGHT} and {@code ROTATED} are settled, and
 *  {@code TRANSITIONING} is the phase of moving between them.
 */
public enum TurntableState {
    STRAIGHT,
    ROTATED,
    TRANSITIONING;

    public static final StreamCodec<RegistryFriendlyByteBuf, TurntableState> STREAM_CODEC =
        ByteBufCodecs.<TurntableState>idMapper(i -> values()[i], TurntableState::ordinal).cast();

    /** Whether the turntable is at rest (vs. transiting between positions). */
    public boolean isSettled() {
        return this != TRANSITIONING;
    }

    public static TurntableState byName(String name, TurntableState fallback) {
        if (name != null) {
            for (TurntableState s : values()) {
                // Unlike TrackStyle.byName, this match ignores case.
                if (s.name().equalsIgnoreCase(name)) return s;
            }
        }
        return fallback;
    }
}
