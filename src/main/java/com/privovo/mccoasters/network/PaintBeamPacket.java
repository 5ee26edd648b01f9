/*
 * Defines a payload made of a support beam id and a dye color, with a codec that writes the id
 * first and then the color.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Applies {@code color} to the support beam {@code beamId}. */
public record PaintBeamPacket(UUID beamId, DyeColor color) implements CustomPacketPayload {
    public static final Type<PaintBeamPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "paint_beam"));
    /**
     * composite encodes each field through its getter in the listed order and, on decode, passes
     * the values to the constructor in that order. The UUID takes 16 bytes, and the color goes
     * through the beam's own color codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PaintBeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, PaintBeamPacket::beamId,
                    SupportBeam.COLOR_CODEC, PaintBeamPacket::color,
                    PaintBeamPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
