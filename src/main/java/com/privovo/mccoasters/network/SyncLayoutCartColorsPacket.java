/*
 * Carries many layout colours in one payload as two lists. Entry i of anchors belongs with entry i
 * of dyeIds. The codec writes the whole anchor list, then the whole id list, and decodes them back
 * in that order.
 */
package com.privovo.mccoasters.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C resync of layout cart colours.
 *
 * <p>The two lists are parallel: {@code anchors[i]} pairs with {@code dyeIds[i]}.</p>
 */
public record SyncLayoutCartColorsPacket(
        List<BlockPos> anchors,
        List<Integer> dyeIds
) implements CustomPacketPayload {

    public static final Type<SyncLayoutCartColorsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "sync_layout_cart_colors"));

    /**
     * Each list is a var-int count followed by its elements. For example, two layouts encode as
     * count 2, two block positions, then count 2 and two var-int ids. The two counts are written
     * separately, so the pairing relies on the sender building both lists in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLayoutCartColorsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    SyncLayoutCartColorsPacket::anchors,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()),
                    SyncLayoutCartColorsPacket::dyeIds,
                    SyncLayoutCartColorsPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
