package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to smooth the layout belonging to the given anchor.
 *
 * @param anchor position whose linked-segment layout should be smoothed.
 */
public record SmoothLayoutPacket(BlockPos anchor) implements CustomPacketPayload {

    /**
     * Payload id for handler lookup; sender and receiver must agree on this exact namespace and
     * path.
     */
    public static final Type<SmoothLayoutPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "smooth_layout"));

    /**
     * The only field is the anchor position, written with the vanilla BlockPos codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SmoothLayoutPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SmoothLayoutPacket::anchor,
                    SmoothLayoutPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
