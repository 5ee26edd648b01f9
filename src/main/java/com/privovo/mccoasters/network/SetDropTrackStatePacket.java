/*
 * Reports a state change of a drop or launch section identified by a UUID, carrying the new dock
 * state and the game time at which the transition began.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.DockState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A drop/launch section changed state. Carries the new state along with the
 * game time at which the transition started.
 */
public record SetDropTrackStatePacket(UUID id, DockState dock, long transitionStartGameTime)
        implements CustomPacketPayload {

    public static final Type<SetDropTrackStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_drop_track_state"));

    /**
     * The start time goes as VAR_LONG at 7 bits per byte: up to 2,097,151 ticks fits in three
     * bytes, 2,097,152 already needs four, and a negative value would take ten.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetDropTrackStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, SetDropTrackStatePacket::id,
                    DockState.STREAM_CODEC, SetDropTrackStatePacket::dock,
                    ByteBufCodecs.VAR_LONG, SetDropTrackStatePacket::transitionStartGameTime,
                    SetDropTrackStatePacket::new);

    /**
     * Returns the shared TYPE so the payload is matched by its set_drop_track_state id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
