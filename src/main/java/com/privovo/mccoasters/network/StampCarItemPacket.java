package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Request to stamp a car item with a design name.
 *
 * <p>The design name is {@link #CLEAR} to <em>clear</em> the stamp.</p>
 */
public record StampCarItemPacket(String designName) implements CustomPacketPayload {

    /** Sentinel value for "clear the stamp". */
    public static final String CLEAR = "";

    /**
     * Payload id for handler lookup; both sides must register the same namespace and path.
     */
    public static final Type<StampCarItemPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "mccoasters", "stamp_car_item"));

    /**
     * The name is a length-prefixed UTF-8 string; CLEAR travels like any other name, with no
     * separate flag on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StampCarItemPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, StampCarItemPacket::designName,
                    StampCarItemPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
