/*
 * Wraps one cart design in a custom payload; the payload's wire form is exactly the design codec's
 * output.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.entity.CartDesign;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A committed edit from the cart editor: save this design under its own
 * name.
 */
public record SaveCartDesignPacket(CartDesign design) implements CustomPacketPayload {

    /**
     * Identifier the payload is routed by; it must not collide with any other payload id in the
     * mccoasters namespace.
     */
    public static final Type<SaveCartDesignPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "save_cart_design"));

    /**
     * Delegates wholly to CartDesign.STREAM_CODEC, so any change to that codec also changes this
     * packet's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveCartDesignPacket> STREAM_CODEC =
            StreamCodec.composite(
                    CartDesign.STREAM_CODEC, SaveCartDesignPacket::design,
                    SaveCartDesignPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
