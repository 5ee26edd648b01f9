/*
 * Sends camera settings for the block at a position: pitch, yaw offset and field of view, each as
 * a float.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Camera configuration (pitch, yaw offset, field of view) for the block at {@code pos}. */
public record SetCameraConfigPacket(BlockPos pos, float pitch, float yawOffset, float fov)
    implements CustomPacketPayload {

  public static final Type<SetCameraConfigPacket> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_camera_config"));

  /**
   * Writes the position, then pitch, yawOffset and fov as 4-byte floats, and decodes them in the
   * same order into the constructor; all three share a type, so swapping two entries would
   * silently swap their values.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, SetCameraConfigPacket> STREAM_CODEC =
      StreamCodec.composite(
          BlockPos.STREAM_CODEC,
          SetCameraConfigPacket::pos,
          ByteBufCodecs.FLOAT,
          SetCameraConfigPacket::pitch,
          ByteBufCodecs.FLOAT,
          SetCameraConfigPacket::yawOffset,
          ByteBufCodecs.FLOAT,
          SetCameraConfigPacket::fov,
          SetCameraConfigPacket::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
