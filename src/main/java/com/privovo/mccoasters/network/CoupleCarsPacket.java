/*
 * Carries the UUIDs of two cars as a custom payload. The codec writes carA and then carB, and
 * reads them back into a new record in that order.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Couples two cars given by their UUIDs. */
public record CoupleCarsPacket(UUID carA, UUID carB) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CoupleCarsPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "couple_cars"));

    /**
     * Each UUID is written as two longs, so the body is 32 bytes with carA first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoupleCarsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, CoupleCarsPacket::carA,
                    UUIDUtil.STREAM_CODEC, CoupleCarsPacket::carB,
                    CoupleCarsPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
