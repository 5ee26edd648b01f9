/*
 * Defines a payload binding a UUID to a TiltState and a transitionStartGameTime long. STREAM_CODEC
 * encodes the id, then the state through TiltState's codec, then the time as a VAR_LONG, and
 * decodes them in the same order into the record.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TiltState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetTiltTrackStatePacket(UUID id, TiltState state, long transitionStartGameTime)
        implements CustomPacketPayload {

    public static final Type<SetTiltTrackStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_tilt_track_state"));

    /**
     * With VAR_LONG, small non-negative times stay short, so 100 fits in one byte, while any
     * negative time fills all ten bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetTiltTrackStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,         SetTiltTrackStatePacket::id,
                    TiltState.STREAM_CODEC,        SetTiltTrackStatePacket::state,
                    ByteBufCodecs.VAR_LONG,        SetTiltTrackStatePacket::transitionStartGameTime,
                    SetTiltTrackStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
