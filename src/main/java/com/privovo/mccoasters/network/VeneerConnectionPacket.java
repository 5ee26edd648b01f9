/*
 * Names a track connection by its two end positions plus the wood type to apply, written as two
 * packed block positions followed by the wood.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.WoodType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sets wood veneer on the track connection between two positions. */
public record VeneerConnectionPacket(BlockPos a, BlockPos b, WoodType wood)
        implements CustomPacketPayload {

    public static final Type<VeneerConnectionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "veneer_connection"));

    /**
     * a is written before b and read back into the same slot, so the receiver sees the two ends in
     * the order the sender chose.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VeneerConnectionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, VeneerConnectionPacket::a,
                    BlockPos.STREAM_CODEC, VeneerConnectionPacket::b,
                    WoodType.STREAM_CODEC, VeneerConnectionPacket::wood,
                    VeneerConnectionPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
