/*
 * Sends a new thickness value for the beam identified by a UUID.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.BeamThickness;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Control for a beam's thickness.
 */
public record SetBeamThicknessPacket(UUID beamId, BeamThickness thickness) implements CustomPacketPayload {
    public static final Type<SetBeamThicknessPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_beam_thickness"));
    /**
     * The beam UUID goes first, then the thickness through BeamThickness's own codec, so that type
     * defines how the value looks on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetBeamThicknessPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SetBeamThicknessPacket::beamId,
            BeamThickness.STREAM_CODEC, SetBeamThicknessPacket::thickness,
            SetBeamThicknessPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
