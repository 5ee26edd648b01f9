/*
 * Wraps one cart design name as a custom payload. The codec writes the string as UTF-8 and
 * rebuilds the record from it, and type() returns the shared TYPE used to route the payload.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C→S: export the cart design with the given name.
 */
public record ExportCartDesignPacket(String name) implements CustomPacketPayload {
    public static final Type<ExportCartDesignPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "export_cart_design"));
    /**
     * The name is the only field, so the encoded form is just that string. An empty or unknown
     * name is sent as-is, because nothing here checks it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExportCartDesignPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ExportCartDesignPacket::name, ExportCartDesignPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
