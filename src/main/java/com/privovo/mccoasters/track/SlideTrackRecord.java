package com.privovo.mccoasters.track;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

/**
 * One persisted slide mechanism: a platform branch between two platform ends, and the dock ports for its
 * default and slid states.
 *
 * Which dock pair a coaster routes through is the record's {@link SlideTrackState}.
 *
 * @param id               stable identifier of this slide track
 * @param machinePos       the transition-machine anchor
 * @param defaultEntry     dock port paired with the near platform end in the default state
 * @param defaultExit      dock port paired with the far platform end in the default state
 * @param slidEntry        dock port paired with the near platform end in the slid state
 * @param slidExit         dock port paired with the far platform end in the slid state
 * @param nearPlatform     near end of the platform branch
 * @param farPlatform      far end of the platform branch
 * @param platformConn     connection joining the two platform ends
 * @param length           stored-track tile count (2-12)
 * @param slideDistance    slide-rail tile count (1-12)
 * @param slideSpeed       slide rate in blocks per second (0.5 to 8; default 2)
 * @param accel            acceleration rate, clamped to 0-1 (default 1.0)
 * @param cruiseSpeed      target cruise speed (1 to 5; default 1.5)
 * @param moveOffSpeed     move-off speed (1 to 5; default 1.5)
 * @param reverseDrive     {@code false}: the train is driven toward {@link #farPlatform}; {@code true}: toward
 *                         {@link #nearPlatform}
 * @param defaultSlid      whether the slid state is the default one
 * @param state            current positional state. A {@link SlideTrackState#TRANSITIONING} state is never
 *                         restored on load; it falls back to {@link SlideTrackState#DEFAULT}.
 * @param transitionStartGameTime  game time when the current transition started
 * @param color            cosmetic dye color. Defaults to gray.
 * @param releasePos       the block whose redstone signal releases this track. Defaults to {@link #machinePos}.
 * @param coasterType      which coaster category owns this slide track.
 */
public record SlideTrackRecord(
        UUID id,
        BlockPos machinePos,
        BlockPos defaultEntry, BlockPos defaultExit,
        BlockPos slidEntry, BlockPos slidExit,
        BlockPos nearPlatform, BlockPos farPlatform,
        TrackConnection platformConn,
        int length, int slideDistance,
        float slideSpeed,
        float accel,
        float cruiseSpeed,
        float moveOffSpeed,
        boolean reverseDrive,
        boolean defaultSlid,
        SlideTrackState state, long transitionStartGameTime,
        DyeColor color,
        BlockPos releasePos,
        CoasterType coasterType
) {

    /** Tile-count bounds for the stored track length. */
    public static final int MIN_LENGTH = 2;
    public static final int MAX_LENGTH = 12;
    /** Tile-count bounds for the slide rail length. */
    public static final int MIN_SLIDE_DISTANCE = 1;
    public static final int MAX_SLIDE_DISTANCE = 12;

    /** Slide speed bounds (blocks/second). Fractions allowed. */
    public static final float MIN_SLIDE_SPEED = 0.5f;
    public static final float MAX_SLIDE_SPEED = 8.0f;
    public static final float DEFAULT_SLIDE_SPEED = 2.0f;
    public static final float MIN_CRUISE_SPEED = 1.0f;
    public static final float MAX_CRUISE_SPEED = 5.0f;
    public static final float DEFAULT_CRUISE_SPEED = 1.5f;
    public static final float MIN_MOVEOFF_SPEED = 1.0f;
    public static final float MAX_MOVEOFF_SPEED = 5.0f;
    public static final float DEFAULT_MOVEOFF_SPEED = 1.5f;

    /**
     * Only coasterType is normalized here. Every other field, including a null color or an
     * out-of-range number, is stored as given, so ranges come from the clamp helpers and
     * withConfig.
     */
    public SlideTrackRecord {
        if (coasterType == null) coasterType = CoasterType.DEFAULT;
    }

    /**
     * Both sides go through canonical() before comparing, so a connection that equals the branch
     * only in canonical form still counts as this branch.
     */
    public boolean isBranch(TrackConnection conn) {
        return platformConn.canonical().equals(conn.canonical());
    }

    public boolean isPlatformEnd(BlockPos pos) {
        return nearPlatform.equals(pos) || farPlatform.equals(pos);
    }

    public boolean isDock(BlockPos pos) {
        return defaultEntry.equals(pos) || defaultExit.equals(pos)
                || slidEntry.equals(pos) || slidExit.equals(pos);
    }

    /** Which static state a given dock port belongs to (default vs slid pair). */
    public SlideTrackState stateForDock(BlockPos pos) {
        // Any position outside the default pair yields SLID, including one that is not a dock at
        // all; call isDock first when that matters.
        return (defaultEntry.equals(pos) || defaultExit.equals(pos))
                ? SlideTrackState.DEFAULT : SlideTrackState.SLID;
    }

    /** The dock to route through for {@code state}, given which platform end we entered by. */
    public BlockPos dockForPlatformEnd(BlockPos platformEnd, SlideTrackState s) {
        // Any position other than nearPlatform is treated as the far end, and any state other than
        // DEFAULT, including TRANSITIONING, picks the slid pair.
        boolean near = nearPlatform.equals(platformEnd);
        return s == SlideTrackState.DEFAULT
                ? (near ? defaultEntry : defaultExit)
                : (near ? slidEntry : slidExit);
    }

    /** The platform end the train is driven toward. */
    public BlockPos driveTargetEnd() {
        return reverseDrive ? nearPlatform : farPlatform;
    }

    /** Returns a copy with a new state + transition start. */
    public SlideTrackRecord withState(SlideTrackState newState, long startGameTime) {
        // Only state and transition start change; the settings are copied without clamping.
        return new SlideTrackRecord(id, machinePos, defaultEntry, defaultExit, slidEntry, slidExit,
                nearPlatform, farPlatform, platformConn, length, slideDistance, slideSpeed, accel,
                cruiseSpeed, moveOffSpeed, reverseDrive, defaultSlid, newState, startGameTime, color, releasePos, coasterType);
    }

    /** Returns a copy with new runtime-tunable settings (slide speed, accel, cruise/move-off speeds, drive flag, default side). */
    public SlideTrackRecord withConfig(float newSlideSpeed, float newAccel, float newCruiseSpeed, float newMoveOffSpeed,
                                       boolean newReverseDrive, boolean newDefaultSlid) {
        // The four speeds are clamped on the way in; length, slide distance, state and positions
        // carry over unchanged.
        return new SlideTrackRecord(id, machinePos, defaultEntry, defaultExit, slidEntry, slidExit,
                nearPlatform, farPlatform, platformConn, length, slideDistance,
                clampSlideSpeed(newSlideSpeed), clampAccel(newAccel), clampCruiseSpeed(newCruiseSpeed),
                clampMoveOffSpeed(newMoveOffSpeed), newReverseDrive, newDefaultSlid, state, transitionStartGameTime, color, releasePos, coasterType);
    }

    /** Returns a copy with a new cosmetic dye color. */
    public SlideTrackRecord withColor(DyeColor newColor) {
        return new SlideTrackRecord(id, machinePos, defaultEntry, defaultExit, slidEntry, slidExit,
                nearPlatform, farPlatform, platformConn, length, slideDistance, slideSpeed, accel,
                cruiseSpeed, moveOffSpeed, reverseDrive, defaultSlid, state, transitionStartGameTime, newColor, releasePos, coasterType);
    }

    /** Ticks to slide {@code slideDistance} blocks at {@link #slideSpeed} (blocks/second). */
    public int slideDurationTicks() {
        // The 0.01 floor keeps a zero speed from dividing by zero, and the result is at least one
        // tick. At 20 ticks per second, 2 tiles at 2 b/s is 1 s, or 20 ticks; 1 tile at 8 b/s is
        // 0.125 s, or 2.5, rounded to 3.
        float secs = slideDistance / Math.max(0.01f, slideSpeed);
        return Math.max(1, Math.round(secs * 20f));
    }

    /**
     * Clamps to 2-12, so 0 becomes 2 and 20 becomes 12.
     */
    public static int clampLength(int l) { return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, l)); }
    public static int clampSlideDistance(int d) { return Math.max(MIN_SLIDE_DISTANCE, Math.min(MAX_SLIDE_DISTANCE, d)); }
    public static float clampSlideSpeed(float s) {
        // NaN and infinities fall back to the default rather than a bound, since min/max would
        // pass NaN through and pin infinity to an edge. Otherwise 10 becomes 8 and 0.2 becomes
        // 0.5.
        if (!Float.isFinite(s)) return DEFAULT_SLIDE_SPEED;
        return Math.max(MIN_SLIDE_SPEED, Math.min(MAX_SLIDE_SPEED, s));
    }
    /**
     * Clamps to 0-1, so 1.5 becomes 1 and -0.2 becomes 0.
     */
    public static float clampAccel(float a) { return Math.max(0f, Math.min(1f, a)); }
    public static float clampCruiseSpeed(float s) {
        // Same rule as clampSlideSpeed over 1-5: non-finite gives the 1.5 default, 7 becomes 5,
        // 0.5 becomes 1.
        if (!Float.isFinite(s)) return DEFAULT_CRUISE_SPEED;
        return Math.max(MIN_CRUISE_SPEED, Math.min(MAX_CRUISE_SPEED, s));
    }
    public static float clampMoveOffSpeed(float s) {
        if (!Float.isFinite(s)) return DEFAULT_MOVEOFF_SPEED;
        return Math.max(MIN_MOVEOFF_SPEED, Math.min(MAX_MOVEOFF_SPEED, s));
    }

    // ===== persistence ===========================================================================

    public CompoundTag save() {
        // Keys here must match the ones load reads. Positions are stored as packed longs from
        // BlockPos.asLong and rebuilt with BlockPos.of.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putLong("machine", machinePos.asLong());
        tag.putLong("de", defaultEntry.asLong());
        tag.putLong("dx", defaultExit.asLong());
        tag.putLong("se", slidEntry.asLong());
        tag.putLong("sx", slidExit.asLong());
        tag.putLong("np", nearPlatform.asLong());
        tag.putLong("fp", farPlatform.asLong());
        // The branch is stored as its two endpoints in a/b order and rebuilt in that order on
        // load.
        tag.putLong("conna", platformConn.a().asLong());
        tag.putLong("connb", platformConn.b().asLong());
        tag.putInt("length", length);
        tag.putInt("slideDist", slideDistance);
        tag.putFloat("slideSpeed", slideSpeed);
        tag.putFloat("accel", accel);
        tag.putFloat("cruiseSpeed", cruiseSpeed);
        tag.putFloat("moveOff", moveOffSpeed);
        tag.putBoolean("reverseDrive", reverseDrive);
        tag.putBoolean("defaultSlid", defaultSlid);
        // State is saved by name, so reordering the enum leaves saves readable; the network form
        // uses the ordinal instead.
        tag.putString("state", state.name());
        tag.putLong("transStart", transitionStartGameTime);
        tag.putString("color", color.getSerializedName());
        tag.putLong("release", releasePos.asLong());
        tag.putString("coasterType", coasterType.serializedName());
        return tag;
    }

    public static SlideTrackRecord load(CompoundTag tag) {
        // An unknown or absent color name falls back to gray, and the null check below also covers
        // a null result.
        DyeColor dye = DyeColor.byName(tag.getString("color"), DyeColor.GRAY);
        SlideTrackState savedState = SlideTrackState.byName(tag.getString("state"), SlideTrackState.DEFAULT);
        if (!savedState.isSettled()) savedState = SlideTrackState.DEFAULT; // never resume mid-TRANSITIONING
        // Keys missing from older tags get defaults: length 4, slide distance 2, accel 1.0, speeds
        // at their defaults, booleans false, transition start 0. Saved speeds are re-clamped,
        // while length, slide distance and accel are used as stored.
        return new SlideTrackRecord(
                tag.getUUID("id"),
                BlockPos.of(tag.getLong("machine")),
                BlockPos.of(tag.getLong("de")),
                BlockPos.of(tag.getLong("dx")),
                BlockPos.of(tag.getLong("se")),
                BlockPos.of(tag.getLong("sx")),
                BlockPos.of(tag.getLong("np")),
                BlockPos.of(tag.getLong("fp")),
                new TrackConnection(BlockPos.of(tag.getLong("conna")), BlockPos.of(tag.getLong("connb"))),
                tag.contains("length") ? tag.getInt("length") : 4,
                tag.contains("slideDist") ? tag.getInt("slideDist") : 2,
                tag.contains("slideSpeed") ? clampSlideSpeed(tag.getFloat("slideSpeed")) : DEFAULT_SLIDE_SPEED,
                tag.contains("accel") ? tag.getFloat("accel") : 1.0f,
                tag.contains("cruiseSpeed") ? clampCruiseSpeed(tag.getFloat("cruiseSpeed")) : DEFAULT_CRUISE_SPEED,
                tag.contains("moveOff") ? clampMoveOffSpeed(tag.getFloat("moveOff")) : DEFAULT_MOVEOFF_SPEED,
                tag.getBoolean("reverseDrive"),
                tag.getBoolean("defaultSlid"),
                savedState,
                tag.getLong("transStart"),
                dye == null ? DyeColor.GRAY : dye,
                // releasePos defaults to the machine pos when no release position was saved.
                tag.contains("release") ? BlockPos.of(tag.getLong("release")) : BlockPos.of(tag.getLong("machine")),
                CoasterType.byName(tag.getString("coasterType"), CoasterType.DEFAULT));
    }

    // ===== network sync ==========================================================================

    public static final StreamCodec<RegistryFriendlyByteBuf, SlideTrackRecord> STREAM_CODEC =
            StreamCodec.of(SlideTrackRecord::write, SlideTrackRecord::read);

    /**
     * The stream is positional: read must decode the same fields in the same order with the same
     * codecs, or every later field shifts.
     */
    private static void write(RegistryFriendlyByteBuf buf, SlideTrackRecord r) {
        UUIDUtil.STREAM_CODEC.encode(buf, r.id);
        BlockPos.STREAM_CODEC.encode(buf, r.machinePos);
        BlockPos.STREAM_CODEC.encode(buf, r.defaultEntry);
        BlockPos.STREAM_CODEC.encode(buf, r.defaultExit);
        BlockPos.STREAM_CODEC.encode(buf, r.slidEntry);
        BlockPos.STREAM_CODEC.encode(buf, r.slidExit);
        BlockPos.STREAM_CODEC.encode(buf, r.nearPlatform);
        BlockPos.STREAM_CODEC.encode(buf, r.farPlatform);
        TrackConnection.STREAM_CODEC.encode(buf, r.platformConn);
        ByteBufCodecs.VAR_INT.encode(buf, r.length);
        ByteBufCodecs.VAR_INT.encode(buf, r.slideDistance);
        ByteBufCodecs.FLOAT.encode(buf, r.slideSpeed);
        ByteBufCodecs.FLOAT.encode(buf, r.accel);
        ByteBufCodecs.FLOAT.encode(buf, r.cruiseSpeed);
        ByteBufCodecs.FLOAT.encode(buf, r.moveOffSpeed);
        ByteBufCodecs.BOOL.encode(buf, r.reverseDrive);
        ByteBufCodecs.BOOL.encode(buf, r.defaultSlid);
        // Sent by ordinal, whereas save uses the name.
        SlideTrackState.STREAM_CODEC.encode(buf, r.state);
        ByteBufCodecs.VAR_LONG.encode(buf, r.transitionStartGameTime);
        SupportBeam.COLOR_CODEC.encode(buf, r.color);
        BlockPos.STREAM_CODEC.encode(buf, r.releasePos);
        CoasterType.STREAM_CODEC.encode(buf, r.coasterType);
    }

    /**
     * Each decode consumes the next field, so the argument order here is the wire order produced
     * by write.
     */
    private static SlideTrackRecord read(RegistryFriendlyByteBuf buf) {
        return new SlideTrackRecord(
                UUIDUtil.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                TrackConnection.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                SlideTrackState.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_LONG.decode(buf),
                SupportBeam.COLOR_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                CoasterType.STREAM_CODEC.decode(buf));
    }
}
