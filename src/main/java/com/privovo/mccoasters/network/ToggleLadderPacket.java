/*
 * Names one support beam by UUID so that its ladder can be toggled, and that id is the only data,
 * written as two longs (16 bytes) by UUIDUtil's codec.
 */
package com.privovo.mccoasters.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Toggles the ladder on the beam with the given id. */
public record ToggleLadderPacket(UUID beamId) implements CustomPacketPayload {

    public static final Type<ToggleLadderPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "toggle_ladder"));

    /**
     * The payload holds no on/off value, only which beam to act on.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleLadderPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, ToggleLadderPacket::beamId,
                    ToggleLadderPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
