/*
 * A request with no fields, marked only by its type id, so sending it writes no payload bytes.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Requests an anchor undo; carries no data. */
public record UndoAnchorPacket() implements CustomPacketPayload {

    public static final Type<UndoAnchorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "undo_anchor"));

    /**
     * A unit codec writes nothing and decodes to this one shared instance, which works because
     * every instance of an empty record is equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoAnchorPacket> STREAM_CODEC =
            StreamCodec.unit(new UndoAnchorPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
