/*
 * Flattens a ride analysis's static facts and its optional measured figures into one record, and
 * moves that record over the network. The codec writes the thirteen static fields, then the two
 * flags, then the measured block. The decoder reads them back through the constructor's arguments,
 * which Java evaluates left to right, so field order, encode order and decode order must stay in
 * step. The of factory builds the record from an analysis and supplies a zero block when nothing
 * was measured.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.track.MeasuredStats;
import com.privovo.mccoasters.track.RideAnalysis;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Transferable view of a {@link RideAnalysis}'s static facts plus the
 * optional measured figures.
 */
public record RideStatsDto(
        // Static facts.
        int anchors, double lengthMeters,
        int brakeAnchors, int launchAnchors, int liftAnchors,
        int switches, int dropTracks, int tiltTracks, int inversions,
        int drops, double tallestDropMeters, int airtimeHills, int helices,
        // Measured gate + figures.
        boolean measured, boolean rideTiming, MeasuredStats dyn) {

    /**
     * Placeholder figures that of puts in dyn when no measurement exists, so of never stores null
     * there; readers should check measured before treating these zeros as real figures.
     */
    private static final MeasuredStats ZERO =
            new MeasuredStats(0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Counts are written as VAR_INT, so a value from 0 to 127 takes one byte, while the two metre
     * values go as full 8-byte doubles.
     */
    public static final StreamCodec<ByteBuf, RideStatsDto> STREAM_CODEC = StreamCodec.of(
            (buf, d) -> {
                ByteBufCodecs.VAR_INT.encode(buf, d.anchors);
                ByteBufCodecs.DOUBLE.encode(buf, d.lengthMeters);
                ByteBufCodecs.VAR_INT.encode(buf, d.brakeAnchors);
                ByteBufCodecs.VAR_INT.encode(buf, d.launchAnchors);
                ByteBufCodecs.VAR_INT.encode(buf, d.liftAnchors);
                ByteBufCodecs.VAR_INT.encode(buf, d.switches);
                ByteBufCodecs.VAR_INT.encode(buf, d.dropTracks);
                ByteBufCodecs.VAR_INT.encode(buf, d.tiltTracks);
                ByteBufCodecs.VAR_INT.encode(buf, d.inversions);
                ByteBufCodecs.VAR_INT.encode(buf, d.drops);
                ByteBufCodecs.DOUBLE.encode(buf, d.tallestDropMeters);
                ByteBufCodecs.VAR_INT.encode(buf, d.airtimeHills);
                ByteBufCodecs.VAR_INT.encode(buf, d.helices);
                // Both flags go before the measured block, each as a single byte.
                ByteBufCodecs.BOOL.encode(buf, d.measured);
                ByteBufCodecs.BOOL.encode(buf, d.rideTiming);
                // The measured block is written even when measured is false, so the decoder always
                // reads the same fixed sequence without branching on the flag.
                MeasuredStats.STREAM_CODEC.encode(buf, d.dyn);
            },
            buf -> new RideStatsDto(
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf), MeasuredStats.STREAM_CODEC.decode(buf)));

    /**
     * A null m means no measurement: measured becomes false and dyn gets ZERO, while rideTiming
     * passes through unchanged either way.
     */
    public static RideStatsDto of(RideAnalysis.Static s, MeasuredStats m,
                                  boolean rideTiming) {
        return new RideStatsDto(s.anchors(), s.lengthMeters(),
                s.brakeAnchors(), s.launchAnchors(), s.liftAnchors(),
                s.switches(), s.dropTracks(), s.tiltTracks(), s.inversions(),
                s.drops(), s.tallestDropMeters(), s.airtimeHills(), s.helices(),
                m != null, rideTiming, m != null ? m : ZERO);
    }
}
