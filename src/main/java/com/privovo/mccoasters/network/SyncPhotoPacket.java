/*
 * Carries one photo as raw PNG bytes plus the position of the camera block that took it. The
 * byte-array length limit comes from UploadPhotoPacket.MAX_PHOTO_BYTES, so changing that constant
 * changes this payload's limit too, and an array longer than it fails to encode or decode.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet that delivers one PNG photo taken by the camera at the given position.
 */
public record SyncPhotoPacket(BlockPos camera, byte[] png) implements CustomPacketPayload {

    public static final Type<SyncPhotoPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_photo"));

    // 2 MiB cap on the PNG bytes.
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPhotoPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SyncPhotoPacket::camera,
                    ByteBufCodecs.byteArray(UploadPhotoPacket.MAX_PHOTO_BYTES), SyncPhotoPacket::png,
                    SyncPhotoPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
