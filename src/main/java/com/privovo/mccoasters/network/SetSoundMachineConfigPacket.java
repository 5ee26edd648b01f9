/*
 * Defines a payload describing a sound machine setting: position, SoundMachineMode, a sound id
 * string, volume, pitch and radius. STREAM_CODEC composes six field codecs, encodes them in that
 * order and decodes them back in the same order before calling the record constructor.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.SoundMachineMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSoundMachineConfigPacket(
        BlockPos pos, SoundMachineMode mode, String soundId,
        float volume, float pitch, int radius
) implements CustomPacketPayload {

    public static final Type<SetSoundMachineConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_sound_machine_config"));

    /**
     * The sound id travels as a length-prefixed UTF-8 string, and the codec throws if the string
     * is longer than its length cap. Volume and pitch are raw 4-byte floats that arrive exactly as
     * sent, and radius uses VAR_INT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSoundMachineConfigPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                                SetSoundMachineConfigPacket::pos,
                    EnumStreamCodec.of(SoundMachineMode.values()),        SetSoundMachineConfigPacket::mode,
                    ByteBufCodecs.STRING_UTF8,                            SetSoundMachineConfigPacket::soundId,
                    ByteBufCodecs.FLOAT,                                  SetSoundMachineConfigPacket::volume,
                    ByteBufCodecs.FLOAT,                                  SetSoundMachineConfigPacket::pitch,
                    ByteBufCodecs.VAR_INT,                                SetSoundMachineConfigPacket::radius,
                    SetSoundMachineConfigPacket::new);

    /**
     * type() returns TYPE so that the networking layer pairs this record with STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
