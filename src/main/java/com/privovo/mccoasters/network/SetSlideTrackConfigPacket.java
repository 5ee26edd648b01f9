/*
 * Defines a payload with ten slide-track settings: a position, two integers, four floats, two
 * booleans and a CoasterType. Instead of a composite codec, STREAM_CODEC hands the work to the
 * private write and read methods. These stream the fields one after another with no names or tags,
 * so both methods must list the fields in exactly the same order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSlideTrackConfigPacket(
        BlockPos pos,
        int length,
        int slideDistance,
        float slideSpeed,
        float accel,
        float cruiseSpeed,
        float moveOffSpeed,
        boolean reverseDrive,
        boolean defaultSlid,
        CoasterType coasterType
) implements CustomPacketPayload {

    public static final Type<SetSlideTrackConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_slide_track_config"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second, and these lambdas only
     * forward to the static helpers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSlideTrackConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> write(buf, p),
                    buf      -> read(buf));

    /**
     * Each encode appends directly after the previous one, so a new field has to be added here and
     * in read at the same position.
     */
    private static void write(RegistryFriendlyByteBuf buf, SetSlideTrackConfigPacket p) {
        BlockPos.STREAM_CODEC.encode(buf, p.pos);
        ByteBufCodecs.VAR_INT.encode(buf, p.length);
        ByteBufCodecs.VAR_INT.encode(buf, p.slideDistance);
        // The four floats take four bytes each, 16 bytes in all, and only their position tells
        // slideSpeed, accel, cruiseSpeed and moveOffSpeed apart.
        ByteBufCodecs.FLOAT.encode(buf, p.slideSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.accel);
        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
        ByteBufCodecs.FLOAT.encode(buf, p.moveOffSpeed);
        ByteBufCodecs.BOOL.encode(buf, p.reverseDrive);
        ByteBufCodecs.BOOL.encode(buf, p.defaultSlid);
        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
    }

    private static SetSlideTrackConfigPacket read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each decode consumes the next
        // field in the order write produced it; swapping two FLOAT lines would silently exchange,
        // for example, accel and cruiseSpeed without any error.
        return new SetSlideTrackConfigPacket(
                BlockPos.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                CoasterType.STREAM_CODEC.decode(buf));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
