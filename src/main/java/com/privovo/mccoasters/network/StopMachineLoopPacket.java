/*
 * Carries one block position that names which machine loop to stop, and nothing else.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stops the machine loop at the given position. */
public record StopMachineLoopPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<StopMachineLoopPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "stop_machine_loop"));

    /**
     * BlockPos.STREAM_CODEC writes the position as one packed long, so every instance of this
     * payload is a fixed eight bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopMachineLoopPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StopMachineLoopPacket::pos,
                    StopMachineLoopPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
