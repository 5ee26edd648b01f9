/*
 * Defines a payload that wraps one track connection and serializes it through the connection's own
 * codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TrackConnection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Deletes the given track connection. */
public record RemoveConnectionPacket(TrackConnection connection) implements CustomPacketPayload {
    public static final Type<RemoveConnectionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "remove_connection"));
    /**
     * As a one-field composite, the wire bytes are exactly what TrackConnection.STREAM_CODEC
     * writes, so any change to that codec also changes this payload's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveConnectionPacket> STREAM_CODEC =
            StreamCodec.composite(TrackConnection.STREAM_CODEC, RemoveConnectionPacket::connection, RemoveConnectionPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
