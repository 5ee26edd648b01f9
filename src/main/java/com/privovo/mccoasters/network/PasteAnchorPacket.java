package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pastes a captured orientation, tangent scale and local offset onto the anchor at pos (wrench
 * paste). The server applies all three or, when the result would newly clip or fold, none.
 */
public record PasteAnchorPacket(BlockPos pos, Quaternionf orientation, float tangentScale, Vector3f localOffset)
        implements CustomPacketPayload {
    /** The id "mccoasters:paste_anchor" must be unique among the mod's payloads. */
    public static final Type<PasteAnchorPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "paste_anchor"));

    /** The BlockPos as one long, the quaternion as x, y, z, w, the tangent scale, then the offset as x, y, z. */
    public static final StreamCodec<RegistryFriendlyByteBuf, PasteAnchorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The quaternion is written as it is; the server normalizes its own copy.
                buf.writeBlockPos(p.pos());
                buf.writeFloat(p.orientation().x);
                buf.writeFloat(p.orientation().y);
                buf.writeFloat(p.orientation().z);
                buf.writeFloat(p.orientation().w);
                // Floats carry no tag, so the scale is told from the offset by position alone.
                buf.writeFloat(p.tangentScale());
                buf.writeFloat(p.localOffset().x);
                buf.writeFloat(p.localOffset().y);
                buf.writeFloat(p.localOffset().z);
            },
            // Java evaluates the arguments left to right, so the reads follow the write order.
            buf -> new PasteAnchorPacket(buf.readBlockPos(),
                    new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readFloat(),
                    new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat())));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
