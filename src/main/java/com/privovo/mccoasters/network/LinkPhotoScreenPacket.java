/*
 * Carries two block positions, screen and camera, in one custom payload. The composite codec
 * writes both with the BlockPos codec, and type() hands back the shared TYPE.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: link a Photo Screen to a Coaster Camera.
 */
public record LinkPhotoScreenPacket(BlockPos screen, BlockPos camera) implements CustomPacketPayload {
    public static final Type<LinkPhotoScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "link_photo_screen"));
    /**
     * Fields are encoded and decoded in the listed order, screen before camera. Both have the same
     * type, so swapping one pair would silently exchange the two positions on the receiving side
     * with no decode error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkPhotoScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    LinkPhotoScreenPacket::screen,
                    BlockPos.STREAM_CODEC,
                    LinkPhotoScreenPacket::camera,
                    LinkPhotoScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
