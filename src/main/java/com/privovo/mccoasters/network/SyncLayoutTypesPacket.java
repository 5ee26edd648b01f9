/*
 * Sends coaster types keyed by anchor position as two parallel lists, meant to be paired by index.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.CoasterType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-anchor {@link CoasterType} assignments for a layout.
 * Parallel {@code anchors} / {@code types} lists.
 */
public record SyncLayoutTypesPacket(List<BlockPos>   anchors,
                                     List<CoasterType> types) implements CustomPacketPayload {

    public static final Type<SyncLayoutTypesPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "sync_layout_types"));

    /**
     * All anchors are written before any type, each list with its own VarInt count, and
     * CoasterType.STREAM_CODEC decides how each type is encoded; since the codec does no pairing,
     * both lists must be built in the same order and length, e.g. anchors [A, B] with types [t1,
     * t2].
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLayoutTypesPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncLayoutTypesPacket::anchors,
                    CoasterType.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncLayoutTypesPacket::types,
                    SyncLayoutTypesPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
