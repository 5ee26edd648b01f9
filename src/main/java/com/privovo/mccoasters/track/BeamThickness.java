package com.privovo.mccoasters.track;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * How thick a support beam is drawn. MEDIUM is the default.
 */
public enum BeamThickness {
    /**
     * The ordinal is the wire id read by byId, so reordering tiers changes the encoding.
     */
    THIN(0.1f),

    MEDIUM(0.2f),

    THICK(0.3f);

    /** Cross-section radius of this tier's model. */
    public final float radius;

    BeamThickness(float radius) {
        this.radius = radius;
    }

    /** The tier with this {@link Enum#ordinal()}, or the default for an out-of-range id. */
    public static BeamThickness byId(int id) {
        BeamThickness[] all = values();
        // Out-of-range ids, such as -1 or 3, decode as MEDIUM instead of throwing.
        return (id >= 0 && id < all.length) ? all[id] : DEFAULT;
    }

    public static final BeamThickness DEFAULT = MEDIUM;

    /** Codec as the raw tier id, index-stable with {@link #byId}. */
    public static final StreamCodec<ByteBuf, BeamThickness> STREAM_CODEC =
        ByteBufCodecs.BYTE.map(BeamThickness::byId, t -> (byte) t.ordinal());

    /** Survival piece multiplier for this tier; every tier costs the same. */
    public int survivalMultiplier() {
        // Returns 1 for every tier, so thickness never changes beam cost.
        return 1;
    }
}
