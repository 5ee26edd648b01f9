/*
 * Sends a whole configuration for a drop or launch section at a block position: max height and
 * length, lift speed, acceleration and launch speed, launch direction, a defaultUp flag, brake
 * strength and coaster type. The hand-written codec writes the ten fields in record order, and the
 * decoder reads them back through the constructor's arguments in the same order. Several floats
 * sit side by side, so an encode/decode mismatch would not fail but would mix up values.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.LaunchDir;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Committed edit of a drop/launch section's configuration.
 */
public record SetDropTrackConfigPacket(BlockPos pos, int maxHeight, int length,
    float liftSpeed, float accel, float launchSpeed, LaunchDir launchDir,
    boolean defaultUp, float brakeStrength, CoasterType coasterType)
    implements CustomPacketPayload {

  public static final Type<SetDropTrackConfigPacket> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_drop_track_config"));

  /** Hand-rolled codec writing all ten fields in order. */
  public static final StreamCodec<RegistryFriendlyByteBuf, SetDropTrackConfigPacket> STREAM_CODEC =
      StreamCodec.of(
          (buf, p) -> {
            BlockPos.STREAM_CODEC.encode(buf, p.pos);
            // maxHeight and length go as VAR_INT; both are signed ints, so a negative value still
            // round-trips but costs five bytes.
            ByteBufCodecs.VAR_INT.encode(buf, p.maxHeight);
            ByteBufCodecs.VAR_INT.encode(buf, p.length);
            // liftSpeed, accel and launchSpeed are three consecutive floats; this order must match
            // the decoder's three FLOAT reads.
            ByteBufCodecs.FLOAT.encode(buf, p.liftSpeed);
            ByteBufCodecs.FLOAT.encode(buf, p.accel);
            ByteBufCodecs.FLOAT.encode(buf, p.launchSpeed);
            // LaunchDir and CoasterType use their own codecs, so those types define how many bytes
            // they take.
            LaunchDir.STREAM_CODEC.encode(buf, p.launchDir);
            ByteBufCodecs.BOOL.encode(buf, p.defaultUp);
            ByteBufCodecs.FLOAT.encode(buf, p.brakeStrength);
            // CoasterType is written last; any new field added after it needs a matching decode
            // appended at the end.
            CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
          },
          buf -> new SetDropTrackConfigPacket(
              BlockPos.STREAM_CODEC.decode(buf),
              ByteBufCodecs.VAR_INT.decode(buf),
              ByteBufCodecs.VAR_INT.decode(buf),
              ByteBufCodecs.FLOAT.decode(buf),
              ByteBufCodecs.FLOAT.decode(buf),
              ByteBufCodecs.FLOAT.decode(buf),
              LaunchDir.STREAM_CODEC.decode(buf),
              ByteBufCodecs.BOOL.decode(buf),
              ByteBufCodecs.FLOAT.decode(buf),
              CoasterType.STREAM_CODEC.decode(buf)));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
