/*
 * Defines a payload of a block position, a sound id string, a volume and a pitch, with a codec
 * that writes them in that order.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Starts playing a looped machine sound at a block position. */
public record PlayMachineLoopPacket(BlockPos pos, String soundId, float volume, float pitch)
        implements CustomPacketPayload {
    public static final Type<PlayMachineLoopPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "play_machine_loop"));
    /**
     * The sound id travels as a plain UTF-8 string and is not parsed or checked here. Volume and
     * pitch are raw four-byte floats with no range check in this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayMachineLoopPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PlayMachineLoopPacket::pos,
                    ByteBufCodecs.STRING_UTF8, PlayMachineLoopPacket::soundId,
                    ByteBufCodecs.FLOAT, PlayMachineLoopPacket::volume,
                    ByteBufCodecs.FLOAT, PlayMachineLoopPacket::pitch,
                    PlayMachineLoopPacket::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
