/*
 * Wraps a single drop-track record as a custom network payload. Its codec hands all the work to
 * the record's own stream codec, so any change to how drop tracks are serialized also changes this
 * payload's bytes.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.DropTrackRecord;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a new drop-track strip. */
public record AddDropTrackPacket(DropTrackRecord record) implements CustomPacketPayload {
    /**
     * The id mccoasters:add_drop_track identifies this payload both when it is registered and when
     * it is dispatched.
     */
    public static final CustomPacketPayload.Type<AddDropTrackPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_drop_track"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddDropTrackPacket> STREAM_CODEC =
            StreamCodec.composite(
                    DropTrackRecord.STREAM_CODEC, AddDropTrackPacket::record,
                    AddDropTrackPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
