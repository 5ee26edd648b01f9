/*
 * Defines a payload with no fields, so its whole meaning is its type id. Receiving it is the
 * entire request.
 */
package com.privovo.mccoasters.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C→S: request a blueprint import. Empty payload.
 */
public record ImportBlueprintsPacket() implements CustomPacketPayload {
    public static final Type<ImportBlueprintsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "import_blueprints"));
    /**
     * A unit codec writes no bytes and decodes to this one shared instance. That works because a
     * record with no components carries no state to lose.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImportBlueprintsPacket> STREAM_CODEC =
            StreamCodec.unit(new ImportBlueprintsPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
