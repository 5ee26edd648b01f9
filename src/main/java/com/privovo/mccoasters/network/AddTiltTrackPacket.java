/*
 * Wraps one tilt-track record as a custom network payload. The record's codec does the
 * serializing, so this payload's bytes are exactly that record's encoding, and type() names the id
 * used to route it.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TiltTrackRecord;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a new tilt-track strip. */
public record AddTiltTrackPacket(TiltTrackRecord tilt) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AddTiltTrackPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_tilt_track"));

    /**
     * Decoding builds a fresh packet through the canonical constructor from the decoded record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddTiltTrackPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TiltTrackRecord.STREAM_CODEC, AddTiltTrackPacket::tilt,
                    AddTiltTrackPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
