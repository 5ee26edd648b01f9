/*
 * Bundles a sensor block position, an output mode and a depth into a custom payload for opening
 * its screen. The composite codec writes and reads them in that order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.OutputMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSensorScreenPacket(
        BlockPos pos,
        OutputMode mode,
        int depth
) implements CustomPacketPayload {
    public static final Type<OpenSensorScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_sensor_screen"));
    /**
     * The mode travels as its ordinal via EnumStreamCodec, so both ends need the same OutputMode
     * constant order, and an unknown ordinal fails decoding. Depth is a VarInt with no range
     * check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSensorScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenSensorScreenPacket::pos,
                    EnumStreamCodec.of(OutputMode.values()), OpenSensorScreenPacket::mode,
                    ByteBufCodecs.VAR_INT, OpenSensorScreenPacket::depth,
                    OpenSensorScreenPacket::new
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
