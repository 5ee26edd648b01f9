/*
 * Defines a network payload holding a block position and a boolean flag. STREAM_CODEC writes the
 * position and then the flag, decodes them in the same order into the record constructor, and
 * type() returns the TYPE key that ties this record to that codec.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetLayoutInvertedPacket(BlockPos anchor, boolean inverted)
        implements CustomPacketPayload {

    /**
     * The namespace and path together form the payload identifier, so renaming either one stops
     * matching any side that still uses the old id.
     */
    public static final Type<SetLayoutInvertedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_layout_inverted"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetLayoutInvertedPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetLayoutInvertedPacket::anchor,
                    ByteBufCodecs.BOOL,    SetLayoutInvertedPacket::inverted,
                    SetLayoutInvertedPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
