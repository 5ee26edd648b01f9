/*
 * Carries one switch record as a custom payload, with the record's stream codec doing all the
 * reading and writing.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SwitchRecord;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Records a new switch track. */
public record AddSwitchPacket(SwitchRecord record) implements CustomPacketPayload {
    /**
     * The path add_switch under the mccoasters namespace is this payload's identity, and sender
     * and receiver must agree on it.
     */
    public static final CustomPacketPayload.Type<AddSwitchPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "add_switch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddSwitchPacket> STREAM_CODEC =
            StreamCodec.composite(
                    SwitchRecord.STREAM_CODEC, AddSwitchPacket::record,
                    AddSwitchPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
