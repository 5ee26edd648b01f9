/*
 * Sets or clears the locked flag on the anchor at a block position.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAnchorLockedPacket(BlockPos pos, boolean locked) implements CustomPacketPayload {
    public static final Type<SetAnchorLockedPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_anchor_locked"));
    /**
     * Writes the position first and then the flag as one boolean byte; decoding reads them in the
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAnchorLockedPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetAnchorLockedPacket::pos,
            ByteBufCodecs.BOOL, SetAnchorLockedPacket::locked,
            SetAnchorLockedPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
