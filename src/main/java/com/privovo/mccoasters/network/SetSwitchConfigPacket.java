/*
 * Defines a payload holding a switch configuration: position, SwitchRoute, a duration in ticks, a
 * reversed flag, a CoasterType, a length and the two integers latA and latB. STREAM_CODEC
 * delegates to private write and read helpers that serialise these eight fields by position only,
 * so both helpers must keep the same order.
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

public record SetSwitchConfigPacket(
        BlockPos pos, SwitchRoute route, int durationTicks, boolean reversed,
        CoasterType coasterType, int length, int latA, int latB
) implements CustomPacketPayload {

    public static final Type<SetSwitchConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters","set_switch_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSwitchConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf,p) -> write(buf,p),
                    buf     -> read(buf));

    /**
     * Fields go out in record order. SwitchRoute and CoasterType use their own codecs, and the
     * four integers use VAR_INT, so a durationTicks of 20 costs one byte and 200 costs two.
     */
    private static void write(RegistryFriendlyByteBuf buf, SetSwitchConfigPacket p) {
        BlockPos.STREAM_CODEC.encode(buf,p.pos);
        SwitchRoute.STREAM_CODEC.encode(buf,p.route);
        ByteBufCodecs.VAR_INT.encode(buf,p.durationTicks);
        ByteBufCodecs.BOOL.encode(buf,p.reversed);
        CoasterType.STREAM_CODEC.encode(buf,p.coasterType);
        ByteBufCodecs.VAR_INT.encode(buf,p.length);
        ByteBufCodecs.VAR_INT.encode(buf,p.latA);
        ByteBufCodecs.VAR_INT.encode(buf,p.latB);
    }

    private static SetSwitchConfigPacket read(RegistryFriendlyByteBuf buf) {
        // The last three VAR_INT decodes map to length, latA and latB by position alone, so
        // inserting a field in write without matching it here would shift every later value.
        return new SetSwitchConfigPacket(
                BlockPos.STREAM_CODEC.decode(buf),
                SwitchRoute.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                CoasterType.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
