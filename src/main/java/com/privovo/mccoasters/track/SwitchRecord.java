package com.privovo.mccoasters.track;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One switch-track: an entry anchor, two branch arms (A and B) with their exits, and the
 * route state deciding which arm a coaster takes.
 *
 * <p>{@code active} is the route currently in effect and {@code target} the route being
 * thrown to; {@code transitioning} is set while a throw started at {@code throwStartGameTime}
 * and lasting {@code throwDurationTicks} is in progress.
 */
public record SwitchRecord(
    UUID id,
    BlockPos machinePos,
    BlockPos entry,
    BlockPos exitA,
    BlockPos exitB,
    TrackConnection connA,
    TrackConnection connB,
    SwitchRoute active,
    SwitchRoute target,
    SwitchRoute defaultRoute,
    boolean transitioning,
    long throwStartGameTime,
    int throwDurationTicks,
    SwitchSide side,
    CoasterType coasterType,
    int length,
    // Each fork's lateral (right-of-travel) offset in blocks from the entry cell, per EXIT:
    // latA/latB position the A/B branch arms (negative = left, positive = right, 0 = the
    // entry's own blocked cell). Independent per branch → asymmetric forks (e.g. lat -3 and
    // -1). Legacy saves without these fields infer them from {@link #side}.
    int latA,
    int latB
) {
    /**
     * Both arms are stored canonical so equality and isBranch do not depend on which end a
     * connection was built from. Only a length of zero or below is replaced; larger values are
     * kept as given. The lateral check runs after clampLat, so two values that clamp to the same
     * lateral are also reset.
     */
    public SwitchRecord { if (connA != null) connA = connA.canonical(); if (connB != null) connB = connB.canonical(); if (coasterType == null) coasterType = CoasterType.DEFAULT; if (length <= 0) length = DEFAULT_LENGTH; // Both forks at the same lateral would collapse the switch into a single track — reset
        // to A=0 / B=1 so degenerate data still yields two distinct arms.
        latA = com.privovo.mccoasters.track.SwitchGeometry.clampLat(latA); latB = com.privovo.mccoasters.track.SwitchGeometry.clampLat(latB); if (latA == latB) { latA = 0; latB = 1; } }

    /** Arm length in cells; {@link #clampLength} clamps to {@code [MIN_LENGTH, MAX_LENGTH]}. */
    public static final int MIN_LENGTH = 2;
    public static final int MAX_LENGTH = 12;
    public static final int DEFAULT_LENGTH = 3;
    /**
     * For example, 0 becomes 2, 20 becomes 12 and 5 stays 5. The constructor does not call this.
     */
    public static int clampLength(int l) { return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, l)); }

    /**
     * Any route other than A, null included, selects connB.
     */
    public TrackConnection connFor(SwitchRoute route) {
        return route == SwitchRoute.A ? connA : connB;
    }

    public TrackConnection activeConn() {
        return connFor(active);
    }

    /** True if {@code conn} is one of this switch's branch arms. */
    public boolean isBranch(TrackConnection conn) {
        // The argument is made canonical too, so a connection given in either direction still
        // matches its arm.
        TrackConnection c = conn.canonical();

        return connA.canonical().equals(c) || connB.canonical().equals(c);
    }

    /**
     * Only the route state changes; geometry and config are copied. Going through the constructor
     * applies its normalisation again.
     */
    public SwitchRecord withState(SwitchRoute active, SwitchRoute target, boolean transitioning, long throwStartGameTime) {
        return new SwitchRecord(
            this.id, this.machinePos, this.entry, this.exitA, this.exitB, this.connA, this.connB,
            active, target, this.defaultRoute, transitioning, throwStartGameTime,
            this.throwDurationTicks, this.side, this.coasterType, this.length, this.latA, this.latB
        );
    }

    /**
     * The throw duration is stored as given, with no range check here.
     */
    public SwitchRecord withConfig(SwitchRoute defaultRoute, int throwDurationTicks) {
        return new SwitchRecord(
            this.id, this.machinePos, this.entry, this.exitA, this.exitB, this.connA, this.connB,
            this.active, this.target, defaultRoute, this.transitioning, this.throwStartGameTime,
            throwDurationTicks, this.side, this.coasterType, this.length, this.latA, this.latB
        );
    }

    /**
     * Every key written here must be read back under the same name in load. Routes and side are
     * saved by name, so reordering those enums does not break saves.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();

        t.putUUID("id", id);
        t.putLong("machine", machinePos.asLong());
        t.putLong("entry", entry.asLong());
        t.putLong("exitA", exitA.asLong());
        t.putLong("exitB", exitB.asLong());
        // Conns serialized as canonical flat fields (a+b each).
        t.putLong("connAa", connA.a().asLong());
        t.putLong("connAb", connA.b().asLong());
        t.putLong("connBa", connB.a().asLong());
        t.putLong("connBb", connB.b().asLong());
        t.putString("active", active.name());
        t.putString("target", target.name());
        t.putString("default", defaultRoute.name());
        t.putBoolean("transitioning", transitioning);
        t.putLong("throwStart", throwStartGameTime);
        t.putInt("duration", throwDurationTicks);
        t.putString("side", side.name());
        t.putString("coasterType", coasterType.serializedName());
        t.putInt("length", length);
        t.putInt("latA", latA);
        t.putInt("latB", latB);
        return t;
    }

    /**
     * Missing keys fall back instead of failing. A missing target or default copies the resolved
     * active route, and a missing duration becomes 15 ticks.
     */
    public static SwitchRecord load(CompoundTag t) {
        // Fallback when "active" is missing or unknown: use route A rather than crashing.
        SwitchRoute active = SwitchRoute.byName(t.getString("active"), SwitchRoute.A);

        return new SwitchRecord(
            t.getUUID("id"),
            BlockPos.of(t.getLong("machine")),
            BlockPos.of(t.getLong("entry")),
            BlockPos.of(t.getLong("exitA")),
            BlockPos.of(t.getLong("exitB")),
            new TrackConnection(BlockPos.of(t.getLong("connAa")), BlockPos.of(t.getLong("connAb"))).canonical(),
            new TrackConnection(BlockPos.of(t.getLong("connBa")), BlockPos.of(t.getLong("connBb"))).canonical(),
            active,
            SwitchRoute.byName(t.getString("target"), active),
            SwitchRoute.byName(t.getString("default"), active),
            t.getBoolean("transitioning"),
            t.getLong("throwStart"),
            t.contains("duration") ? t.getInt("duration") : 15,
            SwitchSide.byName(t.getString("side"), SwitchSide.RIGHT),
            CoasterType.byName(t.getString("coasterType"), CoasterType.DEFAULT),
            t.contains("length") ? t.getInt("length") : DEFAULT_LENGTH,
            // latA/latB absent on legacy saves: latA defaults to 0, latB to +1 for a RIGHT
            // side and -1 for LEFT.
            t.contains("latA") ? t.getInt("latA") : 0,
            t.contains("latB") ? t.getInt("latB") : (SwitchSide.byName(t.getString("side"), SwitchSide.RIGHT) == SwitchSide.RIGHT ? 1 : -1)
        );
    }

    /**
     * Network form. write and read must keep exactly the same field order, because nothing is
     * keyed on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SwitchRecord> STREAM_CODEC =
        StreamCodec.of(SwitchRecord::write, SwitchRecord::read);

    /**
     * Field order here must match the argument order in read. Enums go as ordinals, so both sides
     * need the same enum order.
     */
    private static void write(RegistryFriendlyByteBuf buf, SwitchRecord r) {
        UUIDUtil.STREAM_CODEC.encode(buf, r.id);
        BlockPos.STREAM_CODEC.encode(buf, r.machinePos);
        BlockPos.STREAM_CODEC.encode(buf, r.entry);
        BlockPos.STREAM_CODEC.encode(buf, r.exitA);
        BlockPos.STREAM_CODEC.encode(buf, r.exitB);
        TrackConnection.STREAM_CODEC.encode(buf, r.connA);
        TrackConnection.STREAM_CODEC.encode(buf, r.connB);
        SwitchRoute.STREAM_CODEC.encode(buf, r.active);
        SwitchRoute.STREAM_CODEC.encode(buf, r.target);
        SwitchRoute.STREAM_CODEC.encode(buf, r.defaultRoute);
        ByteBufCodecs.BOOL.encode(buf, r.transitioning);
        ByteBufCodecs.VAR_LONG.encode(buf, r.throwStartGameTime);
        ByteBufCodecs.VAR_INT.encode(buf, r.throwDurationTicks);
        SwitchSide.STREAM_CODEC.encode(buf, r.side);
        CoasterType.STREAM_CODEC.encode(buf, r.coasterType);
        ByteBufCodecs.VAR_INT.encode(buf, r.length);
        ByteBufCodecs.VAR_INT.encode(buf, r.latA);
        ByteBufCodecs.VAR_INT.encode(buf, r.latB);
    }

    /**
     * Decodes in the order write encodes; the constructor then normalises the result just as it
     * does for saved data.
     */
    private static SwitchRecord read(RegistryFriendlyByteBuf buf) {
        return new SwitchRecord(
            UUIDUtil.STREAM_CODEC.decode(buf),
            BlockPos.STREAM_CODEC.decode(buf),
            BlockPos.STREAM_CODEC.decode(buf),
            BlockPos.STREAM_CODEC.decode(buf),
            BlockPos.STREAM_CODEC.decode(buf),
            TrackConnection.STREAM_CODEC.decode(buf),
            TrackConnection.STREAM_CODEC.decode(buf),
            SwitchRoute.STREAM_CODEC.decode(buf),
            SwitchRoute.STREAM_CODEC.decode(buf),
            SwitchRoute.STREAM_CODEC.decode(buf),
            ByteBufCodecs.BOOL.decode(buf),
            ByteBufCodecs.VAR_LONG.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf),
            SwitchSide.STREAM_CODEC.decode(buf),
            CoasterType.STREAM_CODEC.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf)
        );
    }
}
