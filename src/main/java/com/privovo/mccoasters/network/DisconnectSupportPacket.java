/*
 * Wraps a single beam UUID as a custom payload under the mccoasters namespace. The codec writes
 * and reads only that UUID, so sender and receiver agree on this message through TYPE and
 * STREAM_CODEC alone.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DisconnectSupportPacket(UUID beamId) implements CustomPacketPayload {
    public static final Type<DisconnectSupportPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "disconnect_support"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DisconnectSupportPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, DisconnectSupportPacket::beamId, DisconnectSupportPacket::new);

    /**
     * Returns the shared TYPE so the networking layer can route this payload to the handler
     * registered for its id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
