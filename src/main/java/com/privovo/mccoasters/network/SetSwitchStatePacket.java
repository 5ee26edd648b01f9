/*
 * Defines a payload linking a UUID to two SwitchRoute values, active and target, a transitioning
 * flag and a game-time long. STREAM_CODEC encodes these five fields in that order and decodes them
 * in the same order into the record constructor.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SwitchRoute;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSwitchStatePacket(
        UUID id, SwitchRoute active, SwitchRoute target,
        boolean transitioning, long throwStartGameTime
) implements CustomPacketPayload {

    public static final Type<SetSwitchStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters","set_switch_state"));

    /**
     * active and target share one codec, so only their place in this list tells them apart on the
     * wire; swapping those two entries would exchange the routes without any decode error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSwitchStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,    SetSwitchStatePacket::id,
                    SwitchRoute.STREAM_CODEC, SetSwitchStatePacket::active,
                    SwitchRoute.STREAM_CODEC, SetSwitchStatePacket::target,
                    ByteBufCodecs.BOOL,       SetSwitchStatePacket::transitioning,
                    ByteBufCodecs.VAR_LONG,   SetSwitchStatePacket::throwStartGameTime,
                    SetSwitchStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
