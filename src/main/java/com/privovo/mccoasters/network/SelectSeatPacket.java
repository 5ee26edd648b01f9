/*
 * Sends a seat choice as two integers: the network id of a cart entity and the index of a seat on
 * it.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Select a seat on the cart entity with the given id. */
public record SelectSeatPacket(int cartEntityId, int seatIndex) implements CustomPacketPayload {

    public static final Type<SelectSeatPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "select_seat"));

    /**
     * Both values go as VAR_INT: an id or index from 0 to 127 takes one byte, and a negative value
     * still encodes but takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectSeatPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SelectSeatPacket::cartEntityId,
                    ByteBufCodecs.VAR_INT, SelectSeatPacket::seatIndex,
                    SelectSeatPacket::new);

    /**
     * Returns the shared TYPE so the payload is matched by its select_seat id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
