package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TurntableState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets the state of a turntable track element together with the game time
 * at which its transition to that state started.
 *
 * @param id                       element UUID
 * @param state                    newly-applied
 *                                 {@link com.privovo.mccoasters.track.TurntableState}
 * @param transitionStartGameTime  game time when the transition starts
 */
public record SetTurntableTrackStatePacket(UUID id, TurntableState state,
        long transitionStartGameTime) implements CustomPacketPayload
{
    /**
     * Payload id used to match this packet to its handler; changing the namespace or path breaks
     * pairing with peers that still use the old id.
     */
    public static final Type<SetTurntableTrackStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "set_turntable_track_state"));

    /**
     * Written and read in argument order: id, state, then start time. VAR_LONG takes fewer bytes
     * for smaller non-negative values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetTurntableTrackStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    SetTurntableTrackStatePacket::id,
                    TurntableState.STREAM_CODEC,
                    SetTurntableTrackStatePacket::state,
                    ByteBufCodecs.VAR_LONG,
                    SetTurntableTrackStatePacket::transitionStartGameTime,
                    SetTurntableTrackStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
