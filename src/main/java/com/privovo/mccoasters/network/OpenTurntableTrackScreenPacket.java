/*
 * Defines a custom payload that carries a block position, a length, five float settings, two
 * flags, a coaster type and two more flags, plus the codec for them. Encoder and decoder walk the
 * same field order, which also matches the record's component order, so a new field has to go in
 * at the same spot in all three.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Opens the turntable track screen with the given track parameters. */
public record OpenTurntableTrackScreenPacket(BlockPos pos, int length, float rotationAngle, float rotateSpeed, float accel, float cruiseSpeed, float launchSpeed, boolean reverseDrive, boolean defaultRotated, CoasterType coasterType, boolean reverseA, boolean reverseB)
        implements CustomPacketPayload {
    /**
     * Id mccoasters:open_turntable_track_screen identifies this payload and selects its codec.
     */
    public static final Type<OpenTurntableTrackScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_turntable_track_screen"));
    /**
     * Decoding relies on Java evaluating constructor arguments left to right, so each decode call
     * reads the bytes from the matching encode call.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTurntableTrackScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.pos);
                        ByteBufCodecs.VAR_INT.encode(buf, p.length);
                        ByteBufCodecs.FLOAT.encode(buf, p.rotationAngle);
                        ByteBufCodecs.FLOAT.encode(buf, p.rotateSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.accel);
                        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.launchSpeed);
                        // Flags of the same type sit side by side. If two of them are swapped in
                        // only the encoder or only the decoder, the packet still parses but gives
                        // wrong values with no error.
                        ByteBufCodecs.BOOL.encode(buf, p.reverseDrive);
                        ByteBufCodecs.BOOL.encode(buf, p.defaultRotated);
                        // The coaster type is written between the two flag pairs, not at the end,
                        // and the decoder reads it at that same position.
                        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
                        ByteBufCodecs.BOOL.encode(buf, p.reverseA);
                        ByteBufCodecs.BOOL.encode(buf, p.reverseB);
                    },
                    buf -> new OpenTurntableTrackScreenPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            CoasterType.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
