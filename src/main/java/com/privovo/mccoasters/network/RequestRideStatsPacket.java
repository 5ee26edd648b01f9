/*
 * Defines a payload that carries a single block position, registered as
 * mccoasters:request_ride_stats.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests the ride stats for the ride at {@code anchor}.
 */
public record RequestRideStatsPacket(BlockPos anchor) implements CustomPacketPayload {
    public static final Type<RequestRideStatsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "request_ride_stats"));

    /**
     * As a one-field composite, the payload's bytes are exactly the encoded block position, with
     * no other data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRideStatsPacket> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, RequestRideStatsPacket::anchor, RequestRideStatsPacket::new);

    /**
     * Returns the shared TYPE constant so the payload is matched to the codec registered under its
     * id.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
