/*
 * Sends the whole track graph as three lists that line up by index, so connection i has colour i
 * and wood i. The codec writes connections, then colours, then woods, each as a VarInt count plus
 * its elements, and reads them back in that order into the constructor. Colours are encoded with
 * SupportBeam.COLOR_CODEC.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.WoodType;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/**
 * Snapshot of track connections plus the per-connection colour and wood,
 * sent as flat lists parallel to the connection list.
 */
public record SyncTrackGraphPacket(List<TrackConnection> connections,
                                   List<DyeColor> colors,
                                   List<WoodType> woods)
        implements CustomPacketPayload {

    public static final Type<SyncTrackGraphPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_track_graph"));

    /**
     * Each list carries its own count and is decoded separately, so the three sizes are not
     * checked against each other here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTrackGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TrackConnection.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncTrackGraphPacket::connections,
                    SupportBeam.COLOR_CODEC.apply(ByteBufCodecs.list()),
                    SyncTrackGraphPacket::colors,
                    WoodType.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncTrackGraphPacket::woods,
                    SyncTrackGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
