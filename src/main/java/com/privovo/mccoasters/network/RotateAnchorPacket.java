/*
 * Carries a wrench rotation request for the anchor at a block position, made of an axis mode plus
 * three flags for reverse, fine snapping and a half turn. The codec writes the position, the mode,
 * then the three booleans, in record order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.wrench.WrenchAxisMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RotateAnchorPacket(BlockPos pos, WrenchAxisMode mode, boolean reverse, boolean fineSnap, boolean halfTurn) implements CustomPacketPayload {
    public static final Type<RotateAnchorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "rotate_anchor"));
    /**
     * The mode goes through EnumStreamCodec over WrenchAxisMode.values(); the three booleans
     * follow it in record order, one byte each, so the decoder must read them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RotateAnchorPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, RotateAnchorPacket::pos,
            EnumStreamCodec.of(WrenchAxisMode.values()), RotateAnchorPacket::mode,
            ByteBufCodecs.BOOL, RotateAnchorPacket::reverse,
            ByteBufCodecs.BOOL, RotateAnchorPacket::fineSnap,
            ByteBufCodecs.BOOL, RotateAnchorPacket::halfTurn,
            RotateAnchorPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
