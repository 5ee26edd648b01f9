/*
 * Describes one payload: a layout anchor position and a dye id. The codec writes the anchor with
 * the block-position codec, then the id as a var-int, and decodes them in that same order into the
 * constructor.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: set cart colour {@code dyeId} for the layout rooted at {@code anchor}.
 */
public record SetLayoutCartColorPacket(BlockPos anchor, int dyeId) implements CustomPacketPayload {

    /** Sentinel {@code dyeId} value. */
    public static final int DEFAULT = -1;

    public static final Type<SetLayoutCartColorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "set_layout_cart_color"));

    /**
     * Field order here is the wire order, so reordering breaks the other side. A var-int has no
     * zigzag encoding, so the DEFAULT value of -1 takes five bytes while small non-negative dye
     * ids take one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLayoutCartColorPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetLayoutCartColorPacket::anchor,
                    ByteBufCodecs.VAR_INT, SetLayoutCartColorPacket::dyeId,
                    SetLayoutCartColorPacket::new
            );

    /**
     * Returning TYPE lets the payload be matched to the handler registered under the same id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
