/*
 * Carries a single turntable record across the network as a custom payload. The turntable record's
 * codec does all the encoding and decoding, and type() gives the routing id.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TurntableTrackRecord;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a new turntable. */
public record AddTurntableTrackPacket(TurntableTrackRecord turntable) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AddTurntableTrackPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_turntable_track"));

    /**
     * In a composite codec the order of the fields is the order on the wire. With one field, the
     * only thing that has to stay in step is the record codec itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddTurntableTrackPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TurntableTrackRecord.STREAM_CODEC, AddTurntableTrackPacket::turntable,
                    AddTurntableTrackPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
