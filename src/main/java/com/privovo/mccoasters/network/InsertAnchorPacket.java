package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Inserts a new anchor at newPos into the link originalA–originalB, with the orientation and local
 * offset taken from the spline point the player clicked. Sent by the client when a track anchor
 * item is used on a spline; the server splits the link in two.
 */
public record InsertAnchorPacket(BlockPos newPos, Quaternionf orientation, BlockPos originalA, BlockPos originalB,
                                 Vector3f localOffset) implements CustomPacketPayload {
    /** The id "mccoasters:insert_anchor" must be unique among the mod's payloads. */
    public static final Type<InsertAnchorPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "insert_anchor"));

    /** newPos, the quaternion as x, y, z, w, originalA, originalB, then the offset as x, y, z. */
    public static final StreamCodec<RegistryFriendlyByteBuf, InsertAnchorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The quaternion is written as it is; the server normalizes its own copy.
                buf.writeBlockPos(p.newPos());
                buf.writeFloat(p.orientation().x);
                buf.writeFloat(p.orientation().y);
                buf.writeFloat(p.orientation().z);
                buf.writeFloat(p.orientation().w);
                // Both ends of the link, so the server can check it still exists.
                buf.writeBlockPos(p.originalA());
                buf.writeBlockPos(p.originalB());
                buf.writeFloat(p.localOffset().x);
                buf.writeFloat(p.localOffset().y);
                buf.writeFloat(p.localOffset().z);
            },
            // Java evaluates the arguments left to right, so the reads follow the write order.
            buf -> new InsertAnchorPacket(buf.readBlockPos(),
                    new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readBlockPos(), buf.readBlockPos(),
                    new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
