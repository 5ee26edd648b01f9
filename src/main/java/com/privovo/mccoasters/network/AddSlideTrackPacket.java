/*
 * Carries one slide-track run over the network as a custom payload. Encoding and decoding go
 * straight to the slide record's stream codec, so the payload writes no bytes of its own.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SlideTrackRecord;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a new slide-track run. */
public record AddSlideTrackPacket(SlideTrackRecord slide) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AddSlideTrackPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_slide_track"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddSlideTrackPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SlideTrackRecord.STREAM_CODEC, AddSlideTrackPacket::slide,
                    AddSlideTrackPacket::new);

    /**
     * Every instance returns the same shared constant, and the receiving side uses that id to pick
     * this codec.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
