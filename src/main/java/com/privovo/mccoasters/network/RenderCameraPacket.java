/*
 * Defines a payload of a camera block position, an eye position in double precision, yaw, pitch
 * and field of view as floats, and a resolution, with a hand-written codec.
 */
package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Requests a render of the view from {@code camera} with the given eye position, angles and settings. */
public record RenderCameraPacket(BlockPos camera, double eyeX, double eyeY, double eyeZ,
                                 float yaw, float pitch, float fov, int resolution)
        implements CustomPacketPayload {

    public static final Type<RenderCameraPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "render_camera"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RenderCameraPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Fields are written straight to the buffer. The decoder reads them back
                        // in this exact sequence, relying on left-to-right evaluation of the
                        // constructor arguments.
                        BlockPos.STREAM_CODEC.encode(buf, p.camera);
                        // Three doubles, 24 bytes, keep the eye position at full precision.
                        buf.writeDouble(p.eyeX); buf.writeDouble(p.eyeY); buf.writeDouble(p.eyeZ);
                        buf.writeFloat(p.yaw); buf.writeFloat(p.pitch); buf.writeFloat(p.fov);
                        // VarInt length depends on the value: a resolution of 256 needs two bytes,
                        // while 100 needs only one.
                        buf.writeVarInt(p.resolution);
                    },
                    buf -> new RenderCameraPacket(
                            BlockPos.STREAM_CODEC.decode(buf),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
