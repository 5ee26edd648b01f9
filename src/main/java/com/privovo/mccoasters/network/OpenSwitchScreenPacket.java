/*
 * Transports a switch block position and seven settings in one payload. A hand-written encoder
 * writes the fields in component order. The decoder reads them back as constructor arguments in
 * that same order, which Java evaluates left to right, so each value reaches its own component.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SwitchRoute;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: open the Switch configuration screen with the block
 * entity's current settings.
 */
public record OpenSwitchScreenPacket(
        BlockPos pos,
        SwitchRoute route,
        int durationTicks,
        boolean reversed,
        CoasterType coasterType,
        int length,
        int latA,
        int latB
) implements CustomPacketPayload {
    public static final Type<OpenSwitchScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_switch_screen"));
    /**
     * Encoder and decoder must stay in lockstep. Length, latA and latB are all VarInts in a row,
     * so reordering them on one side produces no error, just swapped values. For example, writing
     * latB before latA exchanges the two offsets.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSwitchScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.pos);
                        // The route is written by its own type's codec directly after the
                        // position.
                        SwitchRoute.STREAM_CODEC.encode(buf, p.route);
                        // The duration in ticks is a VarInt, so a value like 40 takes one byte. A
                        // negative value still encodes but takes five.
                        ByteBufCodecs.VAR_INT.encode(buf, p.durationTicks);
                        ByteBufCodecs.BOOL.encode(buf, p.reversed);
                        // The coaster type sits between the boolean and the three trailing ints,
                        // so it must be read at this exact point.
                        CoasterType.STREAM_CODEC.encode(buf, p.coasterType);
                        ByteBufCodecs.VAR_INT.encode(buf, p.length);
                        ByteBufCodecs.VAR_INT.encode(buf, p.latA);
                        ByteBufCodecs.VAR_INT.encode(buf, p.latB);
                    },
                    buf -> new OpenSwitchScreenPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            SwitchRoute.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            CoasterType.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf))
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
