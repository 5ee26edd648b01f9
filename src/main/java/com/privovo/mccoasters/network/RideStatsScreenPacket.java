/*
 * Pairs a layout's anchor position with its ride stats record in one custom payload, so the
 * receiver knows which layout the stats belong to.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The stats snapshot for a layout's ride stats screen. */
public record RideStatsScreenPacket(BlockPos anchor, RideStatsDto dto) implements CustomPacketPayload {

    /**
     * Payload identifier under the mccoasters namespace; both sides route this packet by it.
     */
    public static final Type<RideStatsScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "ride_stats_screen"));

    /**
     * Writes the anchor position first and the stats record after it, and reads them back in that
     * order into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RideStatsScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RideStatsScreenPacket::anchor,
                    RideStatsDto.STREAM_CODEC, RideStatsScreenPacket::dto,
                    RideStatsScreenPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
