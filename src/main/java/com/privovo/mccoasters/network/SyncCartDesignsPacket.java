/*
 * Packs the complete list of cart designs into one payload, so the receiver gets the whole set in
 * a single message.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.entity.CartDesign;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet carrying a snapshot of all {@link CartDesign} entries.
 */
public record SyncCartDesignsPacket(List<CartDesign> designs) implements CustomPacketPayload {

    public static final Type<SyncCartDesignsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_cart_designs"));

    /**
     * Each design is encoded by CartDesign's own codec; list() prefixes the element count as a
     * VarInt, and an empty list sends only that zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncCartDesignsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    CartDesign.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncCartDesignsPacket::designs,
                    SyncCartDesignsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
