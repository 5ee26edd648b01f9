/*
 * Packs the complete list of switch records into one payload, each encoded with SwitchRecord's own
 * codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SwitchRecord;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sync of the full list of {@link SwitchRecord}s. */
public record SyncSwitchGraphPacket(List<SwitchRecord> switches) implements CustomPacketPayload {
    public static final Type<SyncSwitchGraphPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_switch_graph"));

    /**
     * A VarInt count precedes the records, so any change to SwitchRecord.STREAM_CODEC also changes
     * this payload's wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSwitchGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SwitchRecord.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncSwitchGraphPacket::switches,
                    SyncSwitchGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
