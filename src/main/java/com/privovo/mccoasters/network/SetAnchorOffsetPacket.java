/*
 * Carries a local offset vector for the anchor at a block position, written as the position
 * followed by three raw floats.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public record SetAnchorOffsetPacket(BlockPos pos, Vector3f localOffset) implements CustomPacketPayload {
    public static final Type<SetAnchorOffsetPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_anchor_offset"));
    /**
     * Encoded by hand: the position, then x, y and z as 4-byte floats. The decoder reads the three
     * floats back as x, y, z because Java evaluates the constructor's arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAnchorOffsetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                // Raw floats keep full precision, so the offset arrives without rounding.
                buf.writeFloat(p.localOffset().x);
                buf.writeFloat(p.localOffset().y);
                buf.writeFloat(p.localOffset().z);
            },
            buf -> new SetAnchorOffsetPacket(buf.readBlockPos(), new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
