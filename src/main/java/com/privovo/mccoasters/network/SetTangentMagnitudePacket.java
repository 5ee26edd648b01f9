/*
 * Defines a payload carrying a block position and a float delta. STREAM_CODEC writes the position
 * followed by a 4-byte float and reads them back in the same order.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * delta is sent as a raw float, so its sign and size reach the receiver unchanged: a delta of -0.5
 * decodes as -0.5.
 */
public record SetTangentMagnitudePacket(BlockPos pos, float delta)
        implements CustomPacketPayload {

    public static final Type<SetTangentMagnitudePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_tangent_magnitude"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetTangentMagnitudePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,  SetTangentMagnitudePacket::pos,
                    ByteBufCodecs.FLOAT,    SetTangentMagnitudePacket::delta,
                    SetTangentMagnitudePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
