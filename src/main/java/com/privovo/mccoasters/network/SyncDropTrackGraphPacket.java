/*
 * Packs the complete list of drop track records into one payload, encoding each record with that
 * record type's own codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.DropTrackRecord;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sync of the full list of {@link DropTrackRecord}s. */
public record SyncDropTrackGraphPacket(List<DropTrackRecord> drops) implements CustomPacketPayload {
    public static final Type<SyncDropTrackGraphPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_drop_track_graph"));

    /**
     * Written as a VarInt count followed by that many records, so any change to
     * DropTrackRecord.STREAM_CODEC also changes this payload's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDropTrackGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    DropTrackRecord.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncDropTrackGraphPacket::drops,
                    SyncDropTrackGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
