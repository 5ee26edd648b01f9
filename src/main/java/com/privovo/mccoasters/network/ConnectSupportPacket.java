/*
 * Carries a request for a beam between two support endpoints as a custom payload, along with its
 * thickness, color, material, wood and roll. The codec is built from two private methods. write
 * pushes each field through that type's own stream codec, and read pulls the fields back in the
 * same order into the canonical constructor. The two methods must change together, because a field
 * that is written but not read would shift every value after it.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.WoodType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/**
 * Requests a beam connection between two support endpoints with the given thickness, color,
 * material, wood and roll.
 */
public record ConnectSupportPacket(SupportEndpoint a, SupportEndpoint b, BeamThickness thickness,
                                   DyeColor color, BeamMaterial material, WoodType wood,
                                   float roll) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ConnectSupportPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mccoasters", "connect_support"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectSupportPacket> STREAM_CODEC =
            StreamCodec.of(ConnectSupportPacket::write, ConnectSupportPacket::read);

    /**
     * Each nested codec writes only its own bytes. Where one field ends and the next begins is
     * known only because read() follows the same sequence.
     */
    private static void write(RegistryFriendlyByteBuf buf, ConnectSupportPacket packet) {
        SupportEndpoint.STREAM_CODEC.encode(buf, packet.a);
        SupportEndpoint.STREAM_CODEC.encode(buf, packet.b);
        BeamThickness.STREAM_CODEC.encode(buf, packet.thickness);
        SupportBeam.COLOR_CODEC.encode(buf, packet.color);
        BeamMaterial.STREAM_CODEC.encode(buf, packet.material);
        WoodType.STREAM_CODEC.encode(buf, packet.wood);
        // The roll is written as a raw 4-byte float with no range enforced here, so any float
        // value passes through unchanged.
        ByteBufCodecs.FLOAT.encode(buf, packet.roll);
    }

    /**
     * Constructor arguments are evaluated left to right, so the two endpoint decodes fill a and b
     * in the order they were written.
     */
    private static ConnectSupportPacket read(RegistryFriendlyByteBuf buf) {
        return new ConnectSupportPacket(
                SupportEndpoint.STREAM_CODEC.decode(buf),
                SupportEndpoint.STREAM_CODEC.decode(buf),
                BeamThickness.STREAM_CODEC.decode(buf),
                SupportBeam.COLOR_CODEC.decode(buf),
                BeamMaterial.STREAM_CODEC.decode(buf),
                WoodType.STREAM_CODEC.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
