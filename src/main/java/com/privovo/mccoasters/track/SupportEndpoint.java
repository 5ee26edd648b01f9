/*
 * Defines what one end of a support beam can attach to: a block face, a point along another beam,
 * or a point along a track connection's spline. The three record kinds share a kind byte, which
 * leads each saved NBT tag and each network message. Saving and encoding branch on the record's
 * type, and loading and decoding branch on that byte. Each reader expects the same keys or field
 * order that its writer used. Both constructors that take a parameter clamp it, so every endpoint
 * built by loading or decoding also has t in [0,1].
 */
package com.privovo.mccoasters.track;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One end of a {@link SupportBeam}. Either:
 *
 * <ul>
 *   <li>{@link BlockEndpoint}: anchored to a block face.
 *   <li>{@link BeamEndpoint}: anchored to a parametric point {@code t} of another beam.
 *   <li>{@link SplineEndpoint}: anchored to a parametric point {@code t} of a track piece's rail
 *       spline.
 * </ul>
 *
 * Serialized with a leading kind byte.
 */
public sealed interface SupportEndpoint
        permits SupportEndpoint.BlockEndpoint, SupportEndpoint.BeamEndpoint, SupportEndpoint.SplineEndpoint {

    /**
     * These numbers are stored in saved tags and sent over the network, so renumbering them would
     * make existing data read back as a different kind.
     */
    byte KIND_BLOCK = 0;
    byte KIND_BEAM = 1;
    byte KIND_SPLINE = 2;

    byte kind();

    /** Clamps a parametric {@code t} to [0,1]; a non-finite {@code t} becomes 0. */
    static float clampT(float t) {
        // NaN fails both comparisons below and would pass through unchanged without this check;
        // infinities also map to 0 here, so +Infinity becomes 0, not 1, while 1.5 becomes 1 and
        // -0.5 becomes 0.
        if (!Float.isFinite(t)) return 0f;
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    // -- kinds --------------------------------------------------------------------------------

    /** Anchored to the face of a block. */
    record BlockEndpoint(BlockPos pos, Direction face) implements SupportEndpoint {
        @Override
        public byte kind() {
            return KIND_BLOCK;
        }
    }

    /** Anchored to a point at parameter {@code t} along another beam. */
    record BeamEndpoint(UUID beamId, float t) implements SupportEndpoint {
        public BeamEndpoint {
            // Clamping in the compact constructor covers every path that builds the record,
            // including load and STREAM_CODEC.decode.
            t = clampT(t);
        }

        @Override
        public byte kind() {
            return KIND_BEAM;
        }
    }

    /** Anchored to a point at parameter {@code t} along a track piece's rail spline. */
    record SplineEndpoint(TrackConnection connection, float t) implements SupportEndpoint {
        public SplineEndpoint {
            t = clampT(t);
            // Storing the canonical form lets two endpoints that name the same connection compare
            // equal; a null connection is kept as null.
            if (connection != null) connection = connection.canonical();
        }

        @Override
        public byte kind() {
            return KIND_SPLINE;
        }
    }

    // -- persistence --------------------------------------------------------------------------

    default CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putByte("kind", kind());
        // Each branch writes its own keys, and load must read exactly these keys for the matching
        // kind byte.
        if (this instanceof BlockEndpoint block) {
            tag.putLong("pos", block.pos().asLong());
            tag.putByte("face", (byte) block.face().get3DDataValue());
        } else if (this instanceof BeamEndpoint beam) {
            tag.putUUID("beam", beam.beamId());
            tag.putFloat("t", beam.t());
        } else if (this instanceof SplineEndpoint spline) {
            tag.putLong("connA", spline.connection().a().asLong());
            tag.putLong("connB", spline.connection().b().asLong());
            tag.putFloat("t", spline.t());
        }
        return tag;
    }

    static SupportEndpoint load(CompoundTag tag) {
        // A tag without a "kind" key reads as 0, so it loads as a block endpoint.
        byte kind = tag.getByte("kind");
        if (kind == KIND_BEAM) {
            return new BeamEndpoint(tag.getUUID("beam"), tag.getFloat("t"));
        }
        if (kind == KIND_SPLINE) {
            BlockPos a = BlockPos.of(tag.getLong("connA"));
            BlockPos b = BlockPos.of(tag.getLong("connB"));
            return new SplineEndpoint(new TrackConnection(a, b).canonical(), tag.getFloat("t"));
        }
        // Reached for KIND_BLOCK and for any unrecognised kind byte, so unknown data still yields
        // a block endpoint rather than failing.
        return new BlockEndpoint(BlockPos.of(tag.getLong("pos")), Direction.from3DDataValue(tag.getByte("face")));
    }

    // -- networking ---------------------------------------------------------------------------

    StreamCodec<RegistryFriendlyByteBuf, SupportEndpoint> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SupportEndpoint decode(RegistryFriendlyByteBuf buf) {
                    // Fields are read in exactly the order encode writes them: kind byte first,
                    // then the kind's fields.
                    byte kind = buf.readByte();
                    if (kind == KIND_BEAM) {
                        UUID id = buf.readUUID();
                        float t = buf.readFloat();
                        return new BeamEndpoint(id, t);
                    }
                    if (kind == KIND_SPLINE) {
                        BlockPos a = BlockPos.of(buf.readLong());
                        BlockPos b = BlockPos.of(buf.readLong());
                        float t = buf.readFloat();
                        return new SplineEndpoint(new TrackConnection(a, b).canonical(), t);
                    }
                    // Block kind and any unknown kind byte fall through to here and read a packed
                    // position long followed by a face byte.
                    BlockPos pos = BlockPos.of(buf.readLong());
                    Direction face = Direction.from3DDataValue(buf.readByte());
                    return new BlockEndpoint(pos, face);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SupportEndpoint ep) {
                    // The kind byte goes first so decode can pick a branch before reading the
                    // fields. The fields then take a fixed layout per kind: UUID plus float for a
                    // beam, two longs plus float for a spline, and long plus byte for a block.
                    buf.writeByte(ep.kind());
                    if (ep instanceof BeamEndpoint beam) {
                        buf.writeUUID(beam.beamId());
                        buf.writeFloat(beam.t());
                    } else if (ep instanceof SplineEndpoint spline) {
                        buf.writeLong(spline.connection().a().asLong());
                        buf.writeLong(spline.connection().b().asLong());
                        buf.writeFloat(spline.t());
                    } else if (ep instanceof BlockEndpoint block) {
                        buf.writeLong(block.pos().asLong());
                        buf.writeByte((byte) block.face().get3DDataValue());
                    }
                }
            };
}
