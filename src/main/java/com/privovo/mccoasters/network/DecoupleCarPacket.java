/*
 * Carries one car's UUID as a custom payload. UUIDUtil.STREAM_CODEC encodes it, and decoding puts
 * it straight into a new record.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Decouples the car given by its UUID. */
public record DecoupleCarPacket(UUID car) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DecoupleCarPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "decouple_car"));

    /**
     * The UUID is written as its most significant and least significant longs, 16 bytes in total,
     * and read back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DecoupleCarPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, DecoupleCarPacket::car,
                    DecoupleCarPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
