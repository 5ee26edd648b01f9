/*
 * Ties a rider, identified by UUID, to a seat slot on a cart entity picked by its numeric entity
 * id. The three fields are written in order: entity id, rider UUID, then seat index.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Assigns one rider to a seat index on a cart entity. */
public record UpdateSeatAssignmentPacket(int cartEntityId, UUID riderUuid, int seatIndex)
        implements CustomPacketPayload {

    public static final Type<UpdateSeatAssignmentPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "update_seat_assignment"));

    /**
     * VAR_INT uses one byte for 0 to 127 and up to five bytes otherwise, so small ids and seat
     * indexes stay short, while a negative value always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateSeatAssignmentPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, UpdateSeatAssignmentPacket::cartEntityId,
                    UUIDUtil.STREAM_CODEC, UpdateSeatAssignmentPacket::riderUuid,
                    ByteBufCodecs.VAR_INT, UpdateSeatAssignmentPacket::seatIndex,
                    UpdateSeatAssignmentPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
