/*
 * Defines a payload of two block positions and a dye color, and the codec that serializes them in
 * that order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Colors the connection that joins points {@code a} and {@code b}. */
public record PaintConnectionPacket(BlockPos a, BlockPos b, DyeColor color) implements CustomPacketPayload {
    public static final Type<PaintConnectionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "paint_connection"));
    /**
     * Both positions share one codec, so only the field order tells a from b. Swapping the two
     * getters would still decode but would exchange the endpoints. The color uses the support
     * beam's color codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PaintConnectionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PaintConnectionPacket::a,
                    BlockPos.STREAM_CODEC, PaintConnectionPacket::b,
                    SupportBeam.COLOR_CODEC, PaintConnectionPacket::color,
                    PaintConnectionPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
