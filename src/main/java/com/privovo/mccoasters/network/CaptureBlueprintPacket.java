/*
 * Sends two block positions and a name as a custom payload. The codec writes start, end and then
 * name, and reads them back in that order to rebuild the record.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CaptureBlueprintPacket(BlockPos start, BlockPos end, String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CaptureBlueprintPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "capture_blueprint"));

    /**
     * The name is sent as UTF-8, and the codec limits it to 32767 characters, so a longer name
     * fails to encode. The two corners are separate fields, and nothing here sorts them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureBlueprintPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, CaptureBlueprintPacket::start,
                    BlockPos.STREAM_CODEC, CaptureBlueprintPacket::end,
                    ByteBufCodecs.STRING_UTF8, CaptureBlueprintPacket::name,
                    CaptureBlueprintPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
