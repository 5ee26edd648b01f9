/*
 * Carries a camera block's position and a PNG as raw bytes. The position is written first as a
 * packed long, then the image as a VarInt length followed by the bytes themselves.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A PNG photo for the camera block at {@code camera}, capped at 2 MiB on the
 * wire.
 */
public record UploadPhotoPacket(BlockPos camera, byte[] png) implements CustomPacketPayload {

    /**
     * 2 * 1024 * 1024 gives 2,097,152 bytes, and byteArray uses this as its length cap, so reading
     * any longer array fails.
     */
    public static final int MAX_PHOTO_BYTES = 2 * 1024 * 1024;

    public static final Type<UploadPhotoPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "upload_photo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UploadPhotoPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, UploadPhotoPacket::camera,
                    ByteBufCodecs.byteArray(MAX_PHOTO_BYTES), UploadPhotoPacket::png,
                    UploadPhotoPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
