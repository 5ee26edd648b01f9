/*
 * Pairs one track connection with a dye colour. The codec writes the connection first and the
 * colour second, using the colour codec SupportBeam provides, and decoding reads them back in that
 * order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.TrackConnection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Colour for one track connection. */
public record UpdateConnectionColorPacket(TrackConnection connection, DyeColor color)
        implements CustomPacketPayload {

    public static final Type<UpdateConnectionColorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "update_connection_color"));

    /**
     * Field order here is the wire order, so reordering the entries changes the byte layout and
     * both sides must build the codec the same way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateConnectionColorPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TrackConnection.STREAM_CODEC, UpdateConnectionColorPacket::connection,
                    SupportBeam.COLOR_CODEC, UpdateConnectionColorPacket::color,
                    UpdateConnectionColorPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
