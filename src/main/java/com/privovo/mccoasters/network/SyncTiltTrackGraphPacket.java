/*
 * Carries every tilted-track record in one payload: the codec writes the list as a VarInt count
 * followed by each record through TiltTrackRecord's own codec, and decoding reads them back in the
 * same order before passing the list to the record constructor.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TiltTrackRecord;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Full list of tilted-track records. */
public record SyncTiltTrackGraphPacket(List<TiltTrackRecord> tilts)
        implements CustomPacketPayload {

    /**
     * This id marks the payload on the wire, so sender and receiver must use the same namespace
     * and path for the bytes to reach this codec.
     */
    public static final Type<SyncTiltTrackGraphPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_tilt_track_graph"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTiltTrackGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TiltTrackRecord.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncTiltTrackGraphPacket::tilts,
                    SyncTiltTrackGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
