/*
 * Carries only the network id of a cart, under its own payload id so a receiver can tell it apart
 * from the start-music payload.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stops the music playing for a cart. */
public record StopCartMusicPacket(int cartEntityId) implements CustomPacketPayload {

    public static final Type<StopCartMusicPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "stop_cart_music"));

    /**
     * One VarInt field, so ids from 0 to 127 take a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopCartMusicPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StopCartMusicPacket::cartEntityId,
                    StopCartMusicPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
