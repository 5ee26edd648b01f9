/*
 * Defines a payload that carries only a UUID, registered under the id
 * mccoasters:remove_tilt_track.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Deletes a tilt track by id. */
public record RemoveTiltTrackPacket(UUID id) implements CustomPacketPayload {
    public static final Type<RemoveTiltTrackPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "remove_tilt_track"));
    /**
     * One-field composite: the whole body is the 16-byte UUID, with no check in this record that a
     * tilt track with that id exists.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveTiltTrackPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, RemoveTiltTrackPacket::id, RemoveTiltTrackPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
