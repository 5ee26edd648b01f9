/*
 * Holds a cart's measured ride stats as an immutable record, so every update returns a new
 * instance. A ride starts with fromSample, which seeds top speed and all six G extremes from one
 * sample. Merge then widens them with each later sample. The two time totals are set only through
 * withRideTime and withTotalAirtime, since merge carries them over unchanged. The same nine values
 * go over the network through STREAM_CODEC and to the world save through save and load, each in
 * its own fixed layout.
 */
package com.privovo.mccoasters.track;

import com.privovo.mccoasters.math.GForce;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Measured ride stats folded live by a cart: per-axis G extremes plus top speed, ride time and total airtime.
 */
public record MeasuredStats(float topSpeed, float gLongMax, float gLongMin, float gLatMax, float gLatMin, float gVertMax, float gVertMin,
        float rideTimeSeconds, float totalAirtimeSeconds) {
    /** Nine floats in component order. */
    public static final StreamCodec<ByteBuf, MeasuredStats> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                // The floats carry no field tags, so this write order must match the decode order
                // below exactly; reordering either side silently swaps values between fields.
                ByteBufCodecs.FLOAT.encode(buf, m.topSpeed);
                ByteBufCodecs.FLOAT.encode(buf, m.gLongMax);
                ByteBufCodecs.FLOAT.encode(buf, m.gLongMin);
                ByteBufCodecs.FLOAT.encode(buf, m.gLatMax);
                ByteBufCodecs.FLOAT.encode(buf, m.gLatMin);
                ByteBufCodecs.FLOAT.encode(buf, m.gVertMax);
                ByteBufCodecs.FLOAT.encode(buf, m.gVertMin);
                ByteBufCodecs.FLOAT.encode(buf, m.rideTimeSeconds);
                ByteBufCodecs.FLOAT.encode(buf, m.totalAirtimeSeconds);
            },
            buf -> new MeasuredStats(
                    ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf)));

    /** The first sample seeds every extreme, so a ride whose G never crosses zero still reports its true extremes. */
    public static MeasuredStats fromSample(float speed, GForce.Triple g) {
        // Speed is kept as a magnitude, so a cart moving backward still counts: a speed of -12
        // records a top speed of 12.
        float s = Math.abs(speed);
        // Ride time and airtime start at 0 and are filled in later through the with methods.
        return new MeasuredStats(s, g.longitudinal(), g.longitudinal(), g.lateral(), g.lateral(), g.vertical(), g.vertical(), 0, 0);
    }

    /** Live fold of one sample into the extremes; ride time and airtime carry over unchanged. */
    public MeasuredStats merge(float speed, GForce.Triple g) {
        // Extremes only widen: with gVertMax 2.5 and gVertMin 0.9, a sample vertical of 1.8 leaves
        // both unchanged, while a sample of 0.4 lowers gVertMin to 0.4.
        return new MeasuredStats(
                Math.max(topSpeed, Math.abs(speed)),
                Math.max(gLongMax, g.longitudinal()), Math.min(gLongMin, g.longitudinal()),
                Math.max(gLatMax, g.lateral()), Math.min(gLatMin, g.lateral()),
                Math.max(gVertMax, g.vertical()), Math.min(gVertMin, g.vertical()),
                rideTimeSeconds, totalAirtimeSeconds);
    }

    public MeasuredStats withRideTime(float seconds) {
        return new MeasuredStats(topSpeed, gLongMax, gLongMin, gLatMax, gLatMin, gVertMax, gVertMin, seconds, totalAirtimeSeconds);
    }

    public MeasuredStats withTotalAirtime(float seconds) {
        return new MeasuredStats(topSpeed, gLongMax, gLongMin, gLatMax, gLatMin, gVertMax, gVertMin, rideTimeSeconds, seconds);
    }

    /**
     * These tag keys must stay in step with the keys read in load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putFloat("top", topSpeed);
        t.putFloat("loMax", gLongMax);
        t.putFloat("loMin", gLongMin);
        t.putFloat("laMax", gLatMax);
        t.putFloat("laMin", gLatMin);
        t.putFloat("veMax", gVertMax);
        t.putFloat("veMin", gVertMin);
        t.putFloat("rideTime", rideTimeSeconds);
        t.putFloat("airtime", totalAirtimeSeconds);
        return t;
    }

    /**
     * CompoundTag.getFloat yields 0 for a missing key, so a tag without some key loads that stat
     * as zero.
     */
    public static MeasuredStats load(CompoundTag t) {
        return new MeasuredStats(
                t.getFloat("top"), t.getFloat("loMax"), t.getFloat("loMin"),
                t.getFloat("laMax"), t.getFloat("laMin"), t.getFloat("veMax"), t.getFloat("veMin"),
                t.getFloat("rideTime"), t.getFloat("airtime"));
    }
}
