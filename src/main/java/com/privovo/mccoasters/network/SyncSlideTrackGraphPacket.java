/*
 * Packs the complete list of slide track records into one payload, each record encoded with
 * SlideTrackRecord's own codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SlideTrackRecord;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sync of the full list of {@link SlideTrackRecord}s. */
public record SyncSlideTrackGraphPacket(List<SlideTrackRecord> slides) implements CustomPacketPayload {
    public static final Type<SyncSlideTrackGraphPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_slide_track_graph"));

    /**
     * Wire form is a VarInt element count and then the records in list order, so changing
     * SlideTrackRecord.STREAM_CODEC changes this payload's format as well.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSlideTrackGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SlideTrackRecord.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncSlideTrackGraphPacket::slides,
                    SyncSlideTrackGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
