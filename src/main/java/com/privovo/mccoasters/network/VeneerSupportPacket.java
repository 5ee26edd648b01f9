/*
 * Names one support by block position and the wood type to apply there, encoded as the packed
 * position followed by WoodType's encoding.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.WoodType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sets wood veneer on the support at one position. */
public record VeneerSupportPacket(BlockPos pos, WoodType wood) implements CustomPacketPayload {

    public static final Type<VeneerSupportPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "veneer_support"));

    /**
     * BlockPos.STREAM_CODEC packs x, y and z into one long, so the position costs eight bytes, and
     * the wood follows it; decoding reads them back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VeneerSupportPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, VeneerSupportPacket::pos,
                    WoodType.STREAM_CODEC, VeneerSupportPacket::wood,
                    VeneerSupportPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
