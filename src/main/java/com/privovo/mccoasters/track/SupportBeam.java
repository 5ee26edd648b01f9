package com.privovo.mccoasters.track;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

/**
 * A structural support beam strung between two {@link SupportEndpoint}s (block
 * faces, other beams, or points along a track spline). Pure value record with a
 * network format ({@link #STREAM_CODEC}).
 *
 * <p>{@link #id} identifies the beam; {@link #hasLadder} marks a climbable variant.
 */
public record SupportBeam(
    UUID id,
    SupportEndpoint a,
    SupportEndpoint b,
    BeamThickness thickness,
    DyeColor color,
    boolean hasLadder,
    BeamMaterial material,
    WoodType wood,
    float roll
) {
    /** Null-tolerant constructor: a missing material or wood falls back to its default. */
    public SupportBeam {
        // The compact constructor reassigns the parameters before the fields are set. This means
        // the decoder and the canonical constructor also get these fallbacks.
        if (material == null) material = BeamMaterial.DEFAULT;
        if (wood == null) wood = WoodType.DEFAULT;
    }

    /** Overload that defaults {@link #material} to {@link BeamMaterial#STEEL}, {@link #wood} to oak and {@link #roll} to zero. */
    public SupportBeam(UUID id, SupportEndpoint a, SupportEndpoint b, BeamThickness thickness,
                       DyeColor color, boolean hasLadder) {
        // STEEL and OAK are passed explicitly here, not the DEFAULT constants used for nulls.
        this(id, a, b, thickness, color, hasLadder, BeamMaterial.STEEL, WoodType.OAK, 0f);
    }

    /** Convenience: true for a wooden-material beam. */
    public boolean isWooden() {
        return material == BeamMaterial.WOODEN;
    }

    /** {@link DyeColor} as a network codec, encoded by ordinal. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DyeColor> COLOR_CODEC =
        ByteBufCodecs.<DyeColor>idMapper(i -> DyeColor.values()[i], DyeColor::ordinal).cast();

    /** Field-by-field network codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupportBeam> STREAM_CODEC = StreamCodec.of(
        SupportBeam::write,
        SupportBeam::read
    );

    /**
     * The field order here must match read() exactly, since the format carries no tags.
     */
    private static void write(RegistryFriendlyByteBuf buf, SupportBeam b) {
        UUIDUtil.STREAM_CODEC.encode(buf, b.id);
        SupportEndpoint.STREAM_CODEC.encode(buf, b.a);
        SupportEndpoint.STREAM_CODEC.encode(buf, b.b);
        BeamThickness.STREAM_CODEC.encode(buf, b.thickness);
        COLOR_CODEC.encode(buf, b.color);
        ByteBufCodecs.BOOL.encode(buf, b.hasLadder);
        BeamMaterial.STREAM_CODEC.encode(buf, b.material);
        WoodType.STREAM_CODEC.encode(buf, b.wood);
        ByteBufCodecs.FLOAT.encode(buf, b.roll);
    }

    private static SupportBeam read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, which makes these decodes consume the buffer in
        // write() order.
        return new SupportBeam(
            UUIDUtil.STREAM_CODEC.decode(buf),
            SupportEndpoint.STREAM_CODEC.decode(buf),
            SupportEndpoint.STREAM_CODEC.decode(buf),
            BeamThickness.STREAM_CODEC.decode(buf),
            COLOR_CODEC.decode(buf),
            ByteBufCodecs.BOOL.decode(buf),
            BeamMaterial.STREAM_CODEC.decode(buf),
            WoodType.STREAM_CODEC.decode(buf),
            ByteBufCodecs.FLOAT.decode(buf)
        );
    }

    /** True when either endpoint is anchored to the given block cell. */
    public boolean touchesBlock(BlockPos pos) {
        return isBlockAt(a, pos) || isBlockAt(b, pos);
    }

    /** True when either endpoint references the given beam. */
    public boolean referencesBeam(UUID beamId) {
        return isBeamRef(a, beamId) || isBeamRef(b, beamId);
    }

    private static boolean isBlockAt(SupportEndpoint ep, BlockPos pos) {
        // Only block endpoints can match; beam and spline endpoints always return false.
        return ep instanceof SupportEndpoint.BlockEndpoint be && be.pos().equals(pos);
    }

    private static boolean isBeamRef(SupportEndpoint ep, UUID beamId) {
        return ep instanceof SupportEndpoint.BeamEndpoint be && be.beamId().equals(beamId);
    }
}
