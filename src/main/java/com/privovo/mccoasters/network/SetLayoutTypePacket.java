/*
 * Defines a network payload pairing a block position with a CoasterType value. STREAM_CODEC writes
 * the position and then the type through CoasterType's own codec, reads them back in the same
 * sequence, and type() exposes the TYPE key.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetLayoutTypePacket(BlockPos anchor, CoasterType coasterType)
        implements CustomPacketPayload {

    public static final Type<SetLayoutTypePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_layout_type"));

    /**
     * Decoding follows the listed order, so the position is always consumed before the coaster
     * type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLayoutTypePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,    SetLayoutTypePacket::anchor,
                    CoasterType.STREAM_CODEC, SetLayoutTypePacket::coasterType,
                    SetLayoutTypePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
