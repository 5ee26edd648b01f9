package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Which way a launch-track boost section pushes the cart along its connection, relative to the canonical a->b direction. {@link #TOWARD_B} drives
 * the cart toward the connection's {@code b} end; {@link #TOWARD_A} drives it toward {@code a}.
 */
public enum LaunchDir {
    /**
     * Declaration order is the wire format: STREAM_CODEC sends ordinals, so reordering or
     * inserting constants changes what both sides decode.
     */
    TOWARD_B,
    TOWARD_A;

    /** Wire codec, by ordinal. */
    public static final StreamCodec<RegistryFriendlyByteBuf, LaunchDir> STREAM_CODEC =
            ByteBufCodecs.<LaunchDir>idMapper(i -> values()[i], Enum::ordinal).cast();

    /** The other direction. */
    public LaunchDir opposite() {
        return this == TOWARD_B ? TOWARD_A : TOWARD_B;
    }

    /** Parse by name, ignoring case, falling back on null/unknown. */
    public static LaunchDir byName(String name, LaunchDir fallback) {
        if (name != null) {
            for (LaunchDir d : values()) {
                if (d.name().equalsIgnoreCase(name)) return d;
            }
        }
        // Null, blank or unrecognised names all return the fallback as given.
        return fallback;
    }
}
