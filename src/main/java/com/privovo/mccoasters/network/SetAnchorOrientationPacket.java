package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Sets the exact orientation of the anchor at pos (from the anchor config screen). Only the
 * orientation changes; the offset and tangent scale stay.
 */
public record SetAnchorOrientationPacket(BlockPos pos, Quaternionf orientation) implements CustomPacketPayload {
    /** The id "mccoasters:set_anchor_orientation" must be unique among the mod's payloads. */
    public static final Type<SetAnchorOrientationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_anchor_orientation"));

    /** The BlockPos as one long, then the quaternion as x, y, z, w floats. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAnchorOrientationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                buf.writeFloat(p.orientation().x);
                buf.writeFloat(p.orientation().y);
                buf.writeFloat(p.orientation().z);
                buf.writeFloat(p.orientation().w);
            },
            // The four floats are read back in x, y, z, w order, the Quaternionf constructor's order.
            buf -> new SetAnchorOrientationPacket(buf.readBlockPos(),
                    new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
