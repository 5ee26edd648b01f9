/*
 * Carries the position of a camera block as a custom payload. BlockPos.STREAM_CODEC encodes it as
 * one packed long, and decoding puts it straight into a new record.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Clears the photo of the camera at the given position. */
public record ClearPhotoPacket(BlockPos camera) implements CustomPacketPayload {
    /**
     * The id is mccoasters:clear_photo. Each payload type needs its own distinct path so the
     * receiver can tell them apart.
     */
    public static final CustomPacketPayload.Type<ClearPhotoPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "clear_photo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClearPhotoPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ClearPhotoPacket::camera,
                    ClearPhotoPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
