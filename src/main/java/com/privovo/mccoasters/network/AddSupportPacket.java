/*
 * Sends one support beam as a custom network payload. The beam's own stream codec does all the
 * serializing, and type() supplies the id under which that codec is found.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a newly built support beam. */
public record AddSupportPacket(SupportBeam beam) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AddSupportPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_support"));

    /**
     * This is a single-field composite: encoding calls beam() and writes the result, and decoding
     * reads a beam and passes it to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddSupportPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SupportBeam.STREAM_CODEC, AddSupportPacket::beam,
                    AddSupportPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
