/*
 * Carries the positions of a layout's inverted anchors; being in the list is the only data per
 * anchor, with no flag alongside.
 */
package com.privovo.mccoasters.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot of the inverted anchors in a layout.
 */
public record SyncLayoutInvertedPacket(List<BlockPos> anchors) implements CustomPacketPayload {

    public static final Type<SyncLayoutInvertedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "sync_layout_inverted"));

    /**
     * Encoded as a VarInt count then one packed long per position, so n anchors cost 8n bytes plus
     * the count, and an empty list sends only the count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLayoutInvertedPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncLayoutInvertedPacket::anchors,
                    SyncLayoutInvertedPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
