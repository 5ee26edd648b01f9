/*
 * Names the two beam materials, converts each to and from a lowercase name, and sends it over the
 * network by ordinal, so reordering the constants changes their wire ids.
 */
package com.privovo.mccoasters.track;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a support beam is made of — steel or wood.
 */
public enum BeamMaterial {
    STEEL, WOODEN;

    public static final BeamMaterial DEFAULT = STEEL;

    public String serializedName() {
        // Locale.ROOT keeps this locale-independent, e.g. WOODEN → "wooden".
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is exact, so "STEEL", null or unknown names return def.
     */
    public static BeamMaterial byName(String name, BeamMaterial def) {
        if (name != null) {
            for (BeamMaterial m : values()) {
                if (m.serializedName().equals(name)) return m;
            }
        }
        return def;
    }

    /** Network codec by ordinal. */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeamMaterial> STREAM_CODEC =
        ByteBufCodecs.<BeamMaterial>idMapper(i -> values()[i], Enum::ordinal).cast();
}
