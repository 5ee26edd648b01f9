/*
 * Carries two anchor positions as a custom payload. The codec writes a and then b as packed longs,
 * and reads them back in that order.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Requests removing the connection between two anchors. */
public record DisconnectAnchorsPacket(BlockPos a, BlockPos b) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DisconnectAnchorsPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "disconnect_anchors"));

    /**
     * Two BlockPos fields at 8 bytes each make a 16-byte body, and a and b keep the order in which
     * they were sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DisconnectAnchorsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisconnectAnchorsPacket::a,
                    BlockPos.STREAM_CODEC, DisconnectAnchorsPacket::b,
                    DisconnectAnchorsPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
