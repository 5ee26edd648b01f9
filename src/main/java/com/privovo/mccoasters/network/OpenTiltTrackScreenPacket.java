/*
 * Defines a custom network payload that bundles a block position, a track length, five float
 * settings, a flag and a coaster type, together with the codec that writes and reads them. The
 * encoder writes each record field in a fixed order and the decoder reads them back in that same
 * order, so the two lists must always change together.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Opens the tilt track screen with the given track parameters. */
public record OpenTiltTrackScreenPacket(BlockPos pos, int length, float tiltAngle, float tiltSpeed, float accel, float cruiseSpeed, float brakeZone, boolean defaultTilted, CoasterType coasterType)
        implements CustomPacketPayload {
    /**
     * Registered id mccoasters:open_tilt_track_screen; the network layer pairs an incoming payload
     * with this type and its codec through that id.
     */
    public static final Type<OpenTiltTrackScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_tilt_track_screen"));
    /**
     * Decoding relies on Java evaluating constructor arguments left to right, so each decode call
     * consumes exactly the bytes written by the matching encode call.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTiltTrackScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Wire order starts here and must match the decoder argument for argument.
                        BlockPos.STREAM_CODEC.encode(buf, p.pos);
                        // VarInt keeps small lengths short: a length of 10 fits in one byte.
                        ByteBufCodecs.VAR_INT.encode(buf, p.length);
                        // The five floats take four bytes each, 20 bytes in all.
                        ByteBufCodecs.FLOAT.encode(buf, p.tiltAngle);
                        ByteBufCodecs.FLOAT.encode(buf, p.tiltSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.accel);
                        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.brakeZone);
                        ByteBufCodecs.BOOL.encode(buf, p.defaultTilted);
                        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
                    },
                    buf -> new OpenTiltTrackScreenPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            CoasterType.STREAM_CODEC.decode(buf)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
