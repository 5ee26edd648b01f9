/*
 * Defines a payload carrying a block position, an OutputMode and an integer depth. STREAM_CODEC
 * encodes these three fields in declaration order and decodes them in the same order, with the
 * mode handled by an EnumStreamCodec built from OutputMode.values().
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.OutputMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSensorConfigPacket(BlockPos pos, OutputMode mode, int depth)
        implements CustomPacketPayload {

    public static final Type<SetSensorConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_sensor_config"));

    /**
     * Depth uses VAR_INT, which spends fewer bytes on small non-negative numbers: a depth of 3
     * fits in one byte, while any negative depth takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSensorConfigPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,            SetSensorConfigPacket::pos,
                    EnumStreamCodec.of(OutputMode.values()), SetSensorConfigPacket::mode,
                    ByteBufCodecs.VAR_INT,            SetSensorConfigPacket::depth,
                    SetSensorConfigPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
