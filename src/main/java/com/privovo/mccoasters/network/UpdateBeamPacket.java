/*
 * Sends a whole support beam in one payload, taking all of its wire format from
 * SupportBeam.STREAM_CODEC, so any change to that codec also changes this packet's bytes.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sends one updated support beam. */
public record UpdateBeamPacket(SupportBeam beam) implements CustomPacketPayload {

    public static final Type<UpdateBeamPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "update_beam"));

    /**
     * This composite has a single field: encoding writes the beam, and decoding reads one beam and
     * passes it to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateBeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SupportBeam.STREAM_CODEC, UpdateBeamPacket::beam,
                    UpdateBeamPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
