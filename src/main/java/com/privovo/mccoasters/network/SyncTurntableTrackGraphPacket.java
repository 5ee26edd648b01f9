/*
 * Carries every turntable track record at once, as a VarInt count followed by each record encoded
 * with TurntableTrackRecord's codec. Decoding reads the count and the records back in order and
 * wraps the list.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TurntableTrackRecord;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Full list of turntable track records. */
public record SyncTurntableTrackGraphPacket(List<TurntableTrackRecord> turntables)
        implements CustomPacketPayload {

    /**
     * This id tags the payload on the wire, and it differs from the other track-graph sync ids
     * only in its path.
     */
    public static final Type<SyncTurntableTrackGraphPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_turntable_track_graph"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTurntableTrackGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TurntableTrackRecord.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncTurntableTrackGraphPacket::turntables,
                    SyncTurntableTrackGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
