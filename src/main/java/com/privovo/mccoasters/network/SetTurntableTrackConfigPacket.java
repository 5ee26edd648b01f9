/*
 * Defines a payload with twelve turntable settings: a position, an integer length, five floats,
 * two booleans, a CoasterType and two more booleans, reverseA and reverseB. STREAM_CODEC delegates
 * to private write and read helpers that stream the fields by position with no tags, so the order
 * in both must stay identical.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetTurntableTrackConfigPacket(
        BlockPos pos,
        int length,
        float rotationAngle,
        float rotateSpeed,
        float accel,
        float cruiseSpeed,
        float launchSpeed,
        boolean reverseDrive,
        boolean defaultRotated,
        CoasterType coasterType,
        boolean reverseA,
        boolean reverseB
) implements CustomPacketPayload {

    public static final Type<SetTurntableTrackConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_turntable_track_config"));

    /**
     * StreamCodec.of takes the encoder lambda first and the decoder second, and both only forward
     * to the static helpers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetTurntableTrackConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> write(buf, p),
                    buf      -> read(buf));

    private static void write(RegistryFriendlyByteBuf buf, SetTurntableTrackConfigPacket p) {
        BlockPos.STREAM_CODEC.encode(buf, p.pos);
        ByteBufCodecs.VAR_INT.encode(buf, p.length);
        // The five floats take four bytes each and are told apart only by position, from
        // rotationAngle through launchSpeed.
        ByteBufCodecs.FLOAT.encode(buf, p.rotationAngle);
        ByteBufCodecs.FLOAT.encode(buf, p.rotateSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.accel);
        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.launchSpeed);
        // The four booleans sit in two groups split by the CoasterType. reverseDrive and
        // defaultRotated must come before it, and reverseA and reverseB after it, in both helpers.
        ByteBufCodecs.BOOL.encode(buf, p.reverseDrive);
        ByteBufCodecs.BOOL.encode(buf, p.defaultRotated);
        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
        ByteBufCodecs.BOOL.encode(buf, p.reverseA);
        ByteBufCodecs.BOOL.encode(buf, p.reverseB);
    }

    private static SetTurntableTrackConfigPacket read(RegistryFriendlyByteBuf buf) {
        // Each decode reads the next field because Java evaluates arguments left to right, so the
        // last two BOOL decodes land in reverseA and reverseB purely by position.
        return new SetTurntableTrackConfigPacket(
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
                ByteBufCodecs.BOOL.decode(buf));
    }

    /**
     * type() returns TYPE so that the networking layer pairs this record with STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
