/*
 * Sends one design name as a custom payload. The name is encoded as length-prefixed UTF-8 and
 * decoded straight back into the record.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Deletes a saved cart design by name. */
public record DeleteCartDesignPacket(String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeleteCartDesignPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "delete_cart_design"));

    /**
     * The name is the only field sent, so the receiver must find the design from the string alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteCartDesignPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, DeleteCartDesignPacket::name,
                    DeleteCartDesignPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
