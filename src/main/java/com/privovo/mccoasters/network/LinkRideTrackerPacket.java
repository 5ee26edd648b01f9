/*
 * Carries one anchor block position as a custom payload, encoded with the BlockPos codec under the
 * link_ride_tracker id.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: link a Ride Tracker to a Track Seat Segment.
 */
public record LinkRideTrackerPacket(BlockPos anchor) implements CustomPacketPayload {
    public static final Type<LinkRideTrackerPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "link_ride_tracker"));
    /**
     * Only the anchor is transmitted, so anything else the receiving handler needs has to come
     * from outside this payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkRideTrackerPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    LinkRideTrackerPacket::anchor,
                    LinkRideTrackerPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
