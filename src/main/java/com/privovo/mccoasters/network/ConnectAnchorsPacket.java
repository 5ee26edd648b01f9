/*
 * Sends two anchor positions and a dye color as a custom payload. The codec writes a, b and then
 * the color, and decoding rebuilds the record from those three reads in the same order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Requests connecting two anchors with the given color. */
public record ConnectAnchorsPacket(BlockPos a, BlockPos b, DyeColor color) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ConnectAnchorsPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "connect_anchors"));

    /**
     * The color uses the support-beam color codec, which the other color-carrying payloads share,
     * so a color is encoded the same way in each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectAnchorsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ConnectAnchorsPacket::a,
                    BlockPos.STREAM_CODEC, ConnectAnchorsPacket::b,
                    SupportBeam.COLOR_CODEC, ConnectAnchorsPacket::color,
                    ConnectAnchorsPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
