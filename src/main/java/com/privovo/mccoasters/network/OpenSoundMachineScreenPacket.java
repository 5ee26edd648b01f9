/*
 * Carries a sound machine's position, mode, sound id, volume, pitch and radius as one payload for
 * opening its screen. A composite codec writes and reads the six fields in that order.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.SoundMachineMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSoundMachineScreenPacket(
        BlockPos pos,
        SoundMachineMode mode,
        String soundId,
        float volume,
        float pitch,
        int radius
) implements CustomPacketPayload {
    public static final Type<OpenSoundMachineScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "open_sound_machine_screen"));
    /**
     * The mode is sent by ordinal through EnumStreamCodec, so both ends need the same
     * SoundMachineMode order, and an ordinal out of range fails decoding. The sound id is a plain
     * UTF-8 string that is not parsed here, so an empty or invalid id still decodes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSoundMachineScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenSoundMachineScreenPacket::pos,
                    EnumStreamCodec.of(SoundMachineMode.values()), OpenSoundMachineScreenPacket::mode,
                    ByteBufCodecs.STRING_UTF8, OpenSoundMachineScreenPacket::soundId,
                    ByteBufCodecs.FLOAT, OpenSoundMachineScreenPacket::volume,
                    ByteBufCodecs.FLOAT, OpenSoundMachineScreenPacket::pitch,
                    ByteBufCodecs.VAR_INT, OpenSoundMachineScreenPacket::radius,
                    OpenSoundMachineScreenPacket::new
            );

    /**
     * Returns the shared TYPE used to match this payload to its registered handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
