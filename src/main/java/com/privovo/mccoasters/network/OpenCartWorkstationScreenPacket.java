/*
 * Wraps one block position as a custom network payload, identified by a fixed namespaced type id,
 * whose codec writes and reads only that position.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenCartWorkstationScreenPacket(BlockPos pos) implements CustomPacketPayload {
    public static final Type<OpenCartWorkstationScreenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "open_cart_workstation_screen"));

    /**
     * Encodes by writing pos with the block-position codec, and decodes by reading one position
     * and passing it to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCartWorkstationScreenPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenCartWorkstationScreenPacket::pos,
            OpenCartWorkstationScreenPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
