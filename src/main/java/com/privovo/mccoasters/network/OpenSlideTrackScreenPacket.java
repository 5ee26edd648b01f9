/*
 * Transports a block position and nine slide track settings in one payload. A hand-written encoder
 * writes the fields in component order. The decoder reads them back in the same sequence as
 * constructor arguments, which Java evaluates left to right, so each value lands in the matching
 * component.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: open the Slide Track configuration screen with the block
 * entity's current settings.
 */
public record OpenSlideTrackScreenPacket(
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

    public static final Type<OpenSlideTrackScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_slide_track_screen"));
    /**
     * Encoder and decoder must list fields identically. Four floats and two booleans sit side by
     * side, so reordering them on one side gives no error, only wrong values. For example,
     * swapping reverseDrive and defaultSlid exchanges the two flags.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSlideTrackScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.pos);
                        // Length and slide distance use VAR_INT, so small values take one byte.
                        // Negatives still encode but take five.
                        ByteBufCodecs.VAR_INT.encode(buf, p.length);
                        ByteBufCodecs.VAR_INT.encode(buf, p.slideDistance);
                        // Slide, acceleration, cruise and move-off speeds are written as raw
                        // 32-bit floats, with no range check.
                        ByteBufCodecs.FLOAT.encode(buf, p.slideSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.accel);
                        ByteBufCodecs.FLOAT.encode(buf, p.cruiseSpeed);
                        ByteBufCodecs.FLOAT.encode(buf, p.moveOffSpeed);
                        // Each boolean takes its own byte, written after the floats and before the
                        // coaster type.
                        ByteBufCodecs.BOOL.encode(buf, p.reverseDrive);
                        ByteBufCodecs.BOOL.encode(buf, p.defaultSlid);
                        // The coaster type is written by its own type's codec and read last, so a
                        // payload cut short fails here.
                        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
                    },
                    buf -> new OpenSlideTrackScreenPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            CoasterType.STREAM_CODEC.decode(buf))
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
