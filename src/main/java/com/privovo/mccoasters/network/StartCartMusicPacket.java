package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Starts music for a cart.
 *
 * @param cartEntityId network id of the cart
 * @param soundId      resource id of the sound to play
 * @param volume       playback volume
 */
public record StartCartMusicPacket(int cartEntityId, String soundId, float volume)
        implements CustomPacketPayload
{
    /**
     * Payload id for handler lookup; sender and receiver must use the same namespace and path.
     */
    public static final Type<StartCartMusicPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "start_cart_music"));

    /**
     * Wire order is entity id, sound id, then volume. The entity id is a VAR_INT, while the volume
     * is always a fixed four-byte float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartCartMusicPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,    StartCartMusicPacket::cartEntityId,
                    ByteBufCodecs.STRING_UTF8,StartCartMusicPacket::soundId,
                    ByteBufCodecs.FLOAT,      StartCartMusicPacket::volume,
                    StartCartMusicPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
