/*
 * Pairs one track connection with a wood type, encoding the connection followed by the wood, each
 * through its own type's codec. Decoding reads them back in that order into the record.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.WoodType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Wood veneer for one track connection. */
public record UpdateConnectionWoodPacket(TrackConnection connection, WoodType wood)
        implements CustomPacketPayload {

    public static final Type<UpdateConnectionWoodPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "update_connection_wood"));

    /**
     * This has the same layout as the colour update for a connection, with WoodType's codec in the
     * second slot in place of the colour codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateConnectionWoodPacket> STREAM_CODEC =
            StreamCodec.composite(
                    TrackConnection.STREAM_CODEC, UpdateConnectionWoodPacket::connection,
                    WoodType.STREAM_CODEC, UpdateConnectionWoodPacket::wood,
                    UpdateConnectionWoodPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
