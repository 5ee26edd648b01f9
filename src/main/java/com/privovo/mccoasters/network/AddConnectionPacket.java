/*
 * Wraps one track connection and the dye color it is drawn with as a custom network payload. The
 * codec writes the connection and then the color, and decoding reads them back in that order to
 * rebuild the record. type() returns the id the networking layer uses to find this codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.TrackConnection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Records a new track connection with its color. */
public record AddConnectionPacket(TrackConnection connection, DyeColor color) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AddConnectionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_connection"));

    /**
     * The color goes through the same codec the support beams use, so a color encodes identically
     * in every payload that carries one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddConnectionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TrackConnection.STREAM_CODEC, AddConnectionPacket::connection,
                    SupportBeam.COLOR_CODEC, AddConnectionPacket::color,
                    AddConnectionPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
