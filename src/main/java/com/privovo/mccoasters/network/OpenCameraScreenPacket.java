/*
 * Packs a camera block position with three float settings into a custom payload for opening the
 * camera GUI. The composite codec writes position, pitch, yaw offset and field of view in that
 * order and reads them back the same way.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Coaster camera GUI: opens with the camera's pitch, yaw offset and field of view. */
public record OpenCameraScreenPacket(BlockPos pos, float pitch, float yawOffset, float fov) implements CustomPacketPayload {
    public static final Type<OpenCameraScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_camera_screen"));
    /**
     * Each float is written as a full 32-bit value, so it arrives unchanged. Nothing checks
     * ranges, so an out-of-range pitch or fov reaches the receiver exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCameraScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenCameraScreenPacket::pos,
                    ByteBufCodecs.FLOAT, OpenCameraScreenPacket::pitch,
                    ByteBufCodecs.FLOAT, OpenCameraScreenPacket::yawOffset,
                    ByteBufCodecs.FLOAT, OpenCameraScreenPacket::fov,
                    OpenCameraScreenPacket::new
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
