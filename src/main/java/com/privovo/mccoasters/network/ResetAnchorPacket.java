/*
 * Defines a payload of a block position and a wrench axis mode, serialized in that order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.wrench.WrenchAxisMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Resets the anchor at {@code pos} along {@code axis}.
 */
public record ResetAnchorPacket(BlockPos pos, WrenchAxisMode axis) implements CustomPacketPayload {
    public static final Type<ResetAnchorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "reset_anchor"));
    /**
     * The axis codec is built from WrenchAxisMode.values(), which lists the constants in
     * declaration order. Both ends must use the same enum for a value to decode to the same
     * constant.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetAnchorPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ResetAnchorPacket::pos,
                    EnumStreamCodec.of(WrenchAxisMode.values()), ResetAnchorPacket::axis,
                    ResetAnchorPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
