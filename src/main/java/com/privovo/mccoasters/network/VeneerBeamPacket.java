/*
 * Names one beam by UUID and the wood type to apply to it, encoded as the 16-byte UUID followed by
 * the wood through WoodType's codec.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.WoodType;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sets wood veneer on a beam by id. */
public record VeneerBeamPacket(UUID beamId, WoodType wood) implements CustomPacketPayload {

    public static final Type<VeneerBeamPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "veneer_beam"));

    /**
     * Decoding reads the UUID, then the wood, and hands both to the constructor, so the entry
     * order here fixes the byte layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VeneerBeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, VeneerBeamPacket::beamId,
                    WoodType.STREAM_CODEC, VeneerBeamPacket::wood,
                    VeneerBeamPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
