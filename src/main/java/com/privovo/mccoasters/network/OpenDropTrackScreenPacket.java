/*
 * Transports a block position and nine track settings in one payload. A hand-written encoder
 * writes the fields one after another. The decoder rebuilds the record by reading them back in
 * exactly the same sequence, relying on Java evaluating constructor arguments left to right.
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
 * Server → client: open the Drop Track configuration screen with the block
 * entity's current settings.
 */
public record OpenDropTrackScreenPacket(
        BlockPos pos,
        int maxHeight,
        int length,
        float liftSpeed,
        float accel,
        float launchSpeed,
        LaunchDir launchDir,
        boolean defaultUp,
        float brakeStrength,
        CoasterType coasterType
) implements CustomPacketPayload {

    public static final Type<OpenDropTrackScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_drop_track_screen"));
    /**
     * The encoder lines and the decoder arguments must stay in lockstep. Adding, removing or
     * reordering a field on only one side misaligns every later read. For example, swapping
     * maxHeight and length in the encoder hands each value to the other field without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDropTrackScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.pos);
                        // Heights and lengths use VAR_INT, so small values such as 20 take one
                        // byte. A negative value still encodes but takes the full five bytes.
                        ByteBufCodecs.VAR_INT.encode(buf, p.maxHeight);
                        ByteBufCodecs.VAR_INT.encode(buf, p.length);
                        // The three speed and acceleration floats go out as raw 32-bit values, in
                        // the same order as the record components.
                        ByteBufCodecs.FLOAT.encode(buf, p.liftSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.accel);
                        ByteBufCodecs.FLOAT.encode(buf, p.launchSpeed);
                        // The launch direction is written by its own type's codec, so its wire
                        // form depends on LaunchDir rather than on this class.
                        LaunchDir.STREAM_CODEC.encode(buf, p.launchDir);
                        ByteBufCodecs.BOOL.encode(buf, p.defaultUp);
                        ByteBufCodecs.FLOAT.encode(buf, p.brakeStrength);
                        // The coaster type is read last, so a payload cut short fails here before
                        // the record is built.
                        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
                    },
                    buf -> new OpenDropTrackScreenPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            LaunchDir.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            CoasterType.STREAM_CODEC.decode(buf))
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
