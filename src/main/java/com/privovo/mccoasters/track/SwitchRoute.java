package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Which of a switch's two branch arms the fork is set to send the train down.
 *
 * <p>{@link #A} routes to {@link SwitchRecord#connA()} (toward the A exit);
 * {@link #B} routes to {@link SwitchRecord#connB()} (B exit).
 */
public enum SwitchRoute {
    A,
    B;

    public SwitchRoute opposite() { return this == A ? B : A; }

    /**
     * Encoded by ordinal, so reordering A and B would swap their meaning on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SwitchRoute> STREAM_CODEC =
        ByteBufCodecs.<SwitchRoute>idMapper(i -> values()[i], Enum::ordinal).cast();

    /**
     * Matching ignores case. A null or unknown name yields the fallback.
     */
    public static SwitchRoute byName(String name, SwitchRoute fallback) {
        if (name != null) for (SwitchRoute r : values()) if (r.name().equalsIgnoreCase(name)) return r;

        return fallback;
    }
}
