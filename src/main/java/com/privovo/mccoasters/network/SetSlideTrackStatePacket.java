/*
 * Defines a payload that binds a UUID to a SlideTrackState and a game-time long. STREAM_CODEC
 * encodes the id, then the state through SlideTrackState's codec, then the time, and decodes them
 * in the same order into the record.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.SlideTrackState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSlideTrackStatePacket(
        UUID id, SlideTrackState state, long transitionStartGameTime
) implements CustomPacketPayload {

    public static final Type<SetSlideTrackStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters","set_slide_track_state"));

    /**
     * VAR_LONG spends one byte per seven bits of value, so a game time of 1,000,000 takes three
     * bytes instead of the eight a fixed long would use.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSlideTrackStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,               SetSlideTrackStatePacket::id,
                    SlideTrackState.STREAM_CODEC,        SetSlideTrackStatePacket::state,
                    ByteBufCodecs.VAR_LONG,              SetSlideTrackStatePacket::transitionStartGameTime,
                    SetSlideTrackStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
