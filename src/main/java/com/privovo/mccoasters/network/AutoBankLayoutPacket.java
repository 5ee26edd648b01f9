/*
 * Carries one block position, the anchor, as a custom payload with no other data.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The anchor is the only input, so whatever layout work the receiver does must come from this
 * position alone.
 */
public record AutoBankLayoutPacket(BlockPos anchor) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AutoBankLayoutPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "auto_bank_layout"));

    /**
     * BlockPos.STREAM_CODEC writes the position as one packed long, so the payload body is 8
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoBankLayoutPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, AutoBankLayoutPacket::anchor,
                    AutoBankLayoutPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
