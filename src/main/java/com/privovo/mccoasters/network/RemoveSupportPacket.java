/*
 * Defines a payload that wraps a whole support beam value rather than an id, serialized by the
 * beam's own codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Deletes the given support beam. */
public record RemoveSupportPacket(SupportBeam beam) implements CustomPacketPayload {
    public static final Type<RemoveSupportPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "remove_support"));
    /**
     * Unlike the id-only removal payloads, this one sends the full beam, so its size and format
     * follow SupportBeam.STREAM_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveSupportPacket> STREAM_CODEC =
            StreamCodec.composite(SupportBeam.STREAM_CODEC, RemoveSupportPacket::beam, RemoveSupportPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
