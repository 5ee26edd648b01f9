/*
 * Defines a payload with no fields, so its whole meaning is its type id. Receiving it is the
 * entire request.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C→S: request a cart design import. Empty payload. */
public record ImportCartDesignsPacket() implements CustomPacketPayload {
    public static final Type<ImportCartDesignsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "import_cart_designs"));
    /**
     * A unit codec writes no bytes and decodes to this one shared instance. That works because a
     * record with no components carries no state to lose.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportCartDesignsPacket> STREAM_CODEC =
            StreamCodec.unit(new ImportCartDesignsPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
