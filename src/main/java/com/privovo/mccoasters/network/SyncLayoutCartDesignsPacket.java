/*
 * Sends design names keyed by anchor position as two separate lists that are meant to be paired by
 * index.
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
 * Per-anchor design assignments for a layout.
 *
 * <p>Parallel {@code anchors} / {@code designNames} lists: {@code designNames[i]}
 * is the design assigned to {@code anchors[i]}.</p>
 */
public record SyncLayoutCartDesignsPacket(List<BlockPos> anchors,
                                           List<String>   designNames) implements CustomPacketPayload {

    public static final Type<SyncLayoutCartDesignsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "sync_layout_cart_designs"));

    /**
     * The whole anchor list is written before the name list, each with its own VarInt count, and
     * the codec does no pairing itself; callers keep both lists the same length and order, e.g.
     * anchors [A, B] with names [x, y] assigns x to A and y to B.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLayoutCartDesignsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncLayoutCartDesignsPacket::anchors,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncLayoutCartDesignsPacket::designNames,
                    SyncLayoutCartDesignsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
