package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Which side of the entry cell a switch's branch arms split toward: left or right.
 */
public enum SwitchSide {
    LEFT,
    RIGHT;

    /**
     * Sent by ordinal, so LEFT and RIGHT must keep their order on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SwitchSide> STREAM_CODEC =
        ByteBufCodecs.<SwitchSide>idMapper(i -> values()[i], Enum::ordinal).cast();

    /**
     * Case-insensitive. A null or unknown name returns the fallback.
     */
    public static SwitchSide byName(String name, SwitchSide fallback) {
        if (name != null) for (SwitchSide s : values()) if (s.name().equalsIgnoreCase(name)) return s;

        return fallback;
    }
}
