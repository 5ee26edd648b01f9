/*
 * Carries a single name string as a custom payload, written and read as UTF-8 by the composite
 * codec.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteBlueprintPacket(String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeleteBlueprintPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "delete_blueprint"));

    /**
     * STRING_UTF8 limits the string to 32767 characters. An empty name is still encoded, as a zero
     * length prefix.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteBlueprintPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, DeleteBlueprintPacket::name,
                    DeleteBlueprintPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
