/*
 * Requests a new text label for the anchor at a block position.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAnchorLabelPacket(BlockPos pos, String label) implements CustomPacketPayload {
    public static final Type<SetAnchorLabelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_anchor_label"));
    /**
     * The label is written with STRING_UTF8, which prefixes the UTF-8 bytes with their length and
     * enforces the codec's default maximum string length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAnchorLabelPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetAnchorLabelPacket::pos,
            ByteBufCodecs.STRING_UTF8, SetAnchorLabelPacket::label,
            SetAnchorLabelPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
