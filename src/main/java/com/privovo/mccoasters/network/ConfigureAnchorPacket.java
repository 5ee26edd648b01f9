/*
 * Carries a full set of anchor settings, keyed by the anchor's block position, as a custom
 * payload. Its codec is written by hand rather than built with the composite helper. The writer
 * lambda sends each field with a raw buffer call, and the reader lambda rebuilds the record by
 * reading the same types in the same sequence. Java evaluates constructor arguments left to right,
 * which is what lets each read land on the matching record component.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.entity.LaunchCurve;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Configures the anchor at the given position. */
public record ConfigureAnchorPacket(BlockPos pos, AnchorSegmentType segmentType,
                                    float targetSpeed, boolean reverse, float brakeStrength,
                                    float launchThreshold, float frictionScale,
                                    boolean powerFollowsBehind, float launchAccel,
                                    boolean flumeSection, LaunchCurve.Profile launchProfile)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ConfigureAnchorPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "configure_anchor"));

    // Fields are read back in the same order they are written.
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigureAnchorPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeBlockPos(packet.pos);
                        // writeEnum sends the constant's ordinal as a varint. Reordering the
                        // constants of AnchorSegmentType or LaunchCurve.Profile therefore changes
                        // which value a given number stands for on both sides.
                        buf.writeEnum(packet.segmentType);
                        buf.writeFloat(packet.targetSpeed);
                        buf.writeBoolean(packet.reverse);
                        buf.writeFloat(packet.brakeStrength);
                        buf.writeFloat(packet.launchThreshold);
                        buf.writeFloat(packet.frictionScale);
                        buf.writeBoolean(packet.powerFollowsBehind);
                        buf.writeFloat(packet.launchAccel);
                        buf.writeBoolean(packet.flumeSection);
                        // Worked size: the position takes 8 bytes and each enum ordinal below 128
                        // takes 1 byte. Five floats at 4 bytes and three booleans at 1 byte give 8
                        // + 1 + 20 + 3 + 1 = 33 bytes.
                        buf.writeEnum(packet.launchProfile);
                    },
                    buf -> new ConfigureAnchorPacket(
                            buf.readBlockPos(),
                            buf.readEnum(AnchorSegmentType.class),
                            buf.readFloat(),
                            buf.readBoolean(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readBoolean(),
                            buf.readFloat(),
                            buf.readBoolean(),
                            buf.readEnum(LaunchCurve.Profile.class)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
