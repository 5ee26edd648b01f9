/*
 * Defines a payload with nine tilt-track settings: a position, an integer length, five floats, a
 * defaultTilted flag and a CoasterType. STREAM_CODEC hands encoding and decoding to the private
 * write and read helpers, which stream the fields by position, so any change to the order in one
 * helper must be mirrored in the other.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetTiltTrackConfigPacket(
        BlockPos pos,
        int length,
        float tiltAngle,
        float tiltSpeed,
        float accel,
        float cruiseSpeed,
        float brakeZone,
        boolean defaultTilted,
        CoasterType coasterType
) implements CustomPacketPayload {

    public static final Type<SetTiltTrackConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_tilt_track_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetTiltTrackConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> write(buf, p),
                    buf      -> read(buf));

    /**
     * The five consecutive FLOATs take four bytes each, 20 bytes in all, and only their position
     * tells tiltAngle through brakeZone apart.
     */
    private static void write(RegistryFriendlyByteBuf buf, SetTiltTrackConfigPacket p) {
        BlockPos.STREAM_CODEC.encode(buf, p.pos);
        ByteBufCodecs.VAR_INT.encode(buf, p.length);
        ByteBufCodecs.FLOAT.encode(buf, p.tiltAngle);
        ByteBufCodecs.FLOAT.encode(buf, p.tiltSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.accel);
        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.brakeZone);
        ByteBufCodecs.BOOL.encode(buf, p.defaultTilted);
        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
    }

    private static SetTiltTrackConfigPacket read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each decode consumes the next field; the
        // trailing BOOL and CoasterType decodes must follow the five floats exactly as write
        // emitted them.
        return new SetTiltTrackConfigPacket(
                BlockPos.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                CoasterType.STREAM_CODEC.decode(buf));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
