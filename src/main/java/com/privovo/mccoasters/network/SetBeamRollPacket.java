/*
 * Sends a roll angle for the beam identified by a UUID.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Control for a beam: turn it about its own axis.
 */
public record SetBeamRollPacket(UUID beamId, float roll) implements CustomPacketPayload {
    public static final Type<SetBeamRollPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_beam_roll"));
    /**
     * The UUID goes first through UUIDUtil's codec, then the roll as a 4-byte float; nothing here
     * limits the angle's range, so any float value passes through unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetBeamRollPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SetBeamRollPacket::beamId,
            ByteBufCodecs.FLOAT, SetBeamRollPacket::roll,
            SetBeamRollPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
