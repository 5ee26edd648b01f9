/*
 * Packs the full list of support beams into one payload, so the receiver gets every beam in a
 * single message.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SupportBeam;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet carrying the full {@link SupportBeam} list.
 */
public record SyncSupportGraphPacket(List<SupportBeam> beams) implements CustomPacketPayload {

    public static final Type<SyncSupportGraphPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_support_graph"));

    /**
     * SupportBeam's own codec encodes each beam, behind a VarInt count from list(); an empty list
     * sends just a zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSupportGraphPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SupportBeam.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncSupportGraphPacket::beams,
                    SyncSupportGraphPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
