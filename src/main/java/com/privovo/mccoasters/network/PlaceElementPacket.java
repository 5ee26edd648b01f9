/*
 * Defines a payload of an anchor position, an element id string and a list of float parameters,
 * with a codec for all three.
 */
package com.privovo.mccoasters.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Places the track element {@code elementId} at {@code anchor} with the given parameters.
 */
public record PlaceElementPacket(BlockPos anchor, String elementId, List<Float> params)
        implements CustomPacketPayload {

    public static final Type<PlaceElementPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "place_element"));
    /**
     * The element id is sent as a length-prefixed UTF-8 string. The parameter list is written as a
     * VarInt count followed by each float, so three parameters take one count byte plus 12 bytes,
     * and an empty list is just a zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceElementPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PlaceElementPacket::anchor,
                    ByteBufCodecs.STRING_UTF8, PlaceElementPacket::elementId,
                    ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list()), PlaceElementPacket::params,
                    PlaceElementPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
