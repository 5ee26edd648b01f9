/*
 * Immutable description of one turntable: its four dock positions, two platform ends, the platform
 * connection, motion settings, colour and current state. Query methods map between docks, platform
 * ends and configurations, and with-methods return copies that differ in state, settings or
 * colour. The static clamp helpers bound values that users can tune. Persistence goes through save
 * and load, which must use the same keys. Network sync goes through STREAM_CODEC, whose write and
 * read must handle the fields in the same order.
 */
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
 * One turntable: a platform whose ends connect to either the straight docks
 * (A/B) or the rotated docks (C/D), depending on its current state.
 */
public record TurntableTrackRecord(
        UUID id,
        BlockPos machinePos,
        BlockPos straightA,     // straight near dock (spur), A
        BlockPos straightB,     // straight far dock (spur), B
        BlockPos rotatedC,      // rotated near dock, C
        BlockPos rotatedD,      // rotated far dock, D
        BlockPos nearPlatform,  // near platform end
        BlockPos farPlatform,   // far platform end
        TrackConnection platformConn, // near/far platform connection
        int length,             // platform blocks per side, even, 2..12
        float rotationAngle,    // degrees swung per rotation, 15..180
        float rotateSpeed,      // degrees per second, 10..90
        float accel,            // launch acceleration, 0..1
        float cruiseSpeed,      // launch cruise, 1..5
        float launchSpeed,      // launch speed, 1..5
        boolean reverseDrive,   // launch heads back to the near platform
        boolean defaultRotated, // default configuration
        TurntableState state,
        long transitionStartGameTime,
        DyeColor color,
        BlockPos releasePos,    // a redstone signal here releases the turntable
        CoasterType coasterType,
        /// Segment direction override for the platform→A connection.
        boolean reverseA,
        /// Segment direction override for the platform→B connection.
        boolean reverseB) {

    /**
     * Platform length bounds used by clampLength; both are even, so rounding an odd length up
     * never leaves the range.
     */
    public static final int MIN_LENGTH = 2;
    public static final int MAX_LENGTH = 12;

    /**
     * Rotation angle bounds in degrees, applied by clampRotationAngle; withConfig keeps the
     * existing rotationAngle rather than re-clamping it.
     */
    public static final float MIN_ROTATE_ANGLE = 15f;
    public static final float MAX_ROTATE_ANGLE = 180f;

    /**
     * Rotation speed bounds in degrees per second, applied by clampRotateSpeed and so by
     * withConfig.
     */
    public static final float MIN_ROTATE_SPEED = 10f;
    public static final float MAX_ROTATE_SPEED = 90f;

    /**
     * Cruise speed bounds; DEFAULT_CRUISE_SPEED is used when a saved value is missing or not
     * finite.
     */
    public static final float MIN_CRUISE_SPEED = 1f;
    public static final float MAX_CRUISE_SPEED = 5f;
    public static final float DEFAULT_CRUISE_SPEED = 1.5f;

    /**
     * Launch speed bounds; DEFAULT_LAUNCH_SPEED is used when a saved value is missing or not
     * finite.
     */
    public static final float MIN_LAUNCH_SPEED = 1f;
    public static final float MAX_LAUNCH_SPEED = 5f;
    public static final float DEFAULT_LAUNCH_SPEED = 1.5f;

    /**
     * Only coasterType is normalised here, so it is never null after construction; every other
     * component is stored exactly as passed.
     */
    public TurntableTrackRecord {
        if (coasterType == null) coasterType = CoasterType.DEFAULT;
    }

    /// True when {@code conn} is the platform connection (in either path
    /// order).
    public boolean isBranch(TrackConnection conn) {
        return platformConn.canonical().equals(conn.canonical());
    }

    /// Whether {@code pos} is one of the two platform end blocks.
    public boolean isPlatformEnd(BlockPos pos) {
        return nearPlatform.equals(pos) || farPlatform.equals(pos);
    }

    /**
     * True for any of the four docks regardless of the current state; stateForDock tells which
     * configuration a dock belongs to.
     */
    public boolean isDock(BlockPos pos) {
        return straightA.equals(pos) || straightB.equals(pos)
                || rotatedC.equals(pos) || rotatedD.equals(pos);
    }

    /// The configuration whose dock set contains {@code pos} (caller must
    /// pass a dock block). A/B → STRAIGHT, C/D → ROTATED.
    public TurntableState stateForDock(BlockPos pos) {
        // Any position that is not A or B yields ROTATED, even one that is not a dock, so the
        // result only means something for positions that pass isDock.
        return (straightA.equals(pos) || straightB.equals(pos))
                ? TurntableState.STRAIGHT : TurntableState.ROTATED;
    }

    /// The dock belonging to {@code platformEnd} in configuration
    /// {@code s}: STRAIGHT → near→A / far→B; ROTATED → near→C / far→D.
    public BlockPos dockForPlatformEnd(BlockPos platformEnd, TurntableState s) {
        // Every position other than nearPlatform counts as the far end. For example, STRAIGHT with
        // farPlatform gives straightB, and ROTATED with nearPlatform gives rotatedC.
        boolean near = nearPlatform.equals(platformEnd);
        return s == TurntableState.STRAIGHT
                ? (near ? straightA : straightB)
                : (near ? rotatedC : rotatedD);
    }

    /// The platform end the launch drives toward: the near end for a reverse
    /// drive, otherwise the far end.
    public BlockPos driveTargetEnd() {
        return reverseDrive ? nearPlatform : farPlatform;
    }

    /**
     * Copy that replaces only the state and the game time its transition began; geometry, settings
     * and colour carry over unchanged.
     */
    public TurntableTrackRecord withState(TurntableState state, long transitionStartGameTime) {
        return new TurntableTrackRecord(id, machinePos, straightA, straightB,
                rotatedC, rotatedD, nearPlatform, farPlatform, platformConn,
                length, rotationAngle, rotateSpeed, accel, cruiseSpeed, launchSpeed,
                reverseDrive, defaultRotated,
                state, transitionStartGameTime, color, releasePos, coasterType, reverseA, reverseB);
    }

    /**
     * Copy with the tunable settings replaced. Speeds and accel pass through their clamp helpers,
     * while the three reverse flags and defaultRotated are taken as given. Length, rotationAngle,
     * geometry, state and colour are kept. For example, a rotateSpeed of 120 is stored as 90, an
     * accel of -0.5 as 0, and a NaN cruise speed as 1.5.
     */
    public TurntableTrackRecord withConfig(float rotateSpeed, float accel, float cruiseSpeed,
                                           float launchSpeed, boolean reverseDrive,
                                           boolean defaultRotated, boolean reverseA,
                                           boolean reverseB) {
        return new TurntableTrackRecord(id, machinePos, straightA, straightB,
                rotatedC, rotatedD, nearPlatform, farPlatform, platformConn,
                length, rotationAngle,
                clampRotateSpeed(rotateSpeed), clampAccel(accel), clampCruiseSpeed(cruiseSpeed),
                clampLaunchSpeed(launchSpeed), reverseDrive, defaultRotated,
                state, transitionStartGameTime, color, releasePos, coasterType, reverseA, reverseB);
    }

    /**
     * Copy that replaces only the colour.
     */
    public TurntableTrackRecord withColor(DyeColor color) {
        return new TurntableTrackRecord(id, machinePos, straightA, straightB,
                rotatedC, rotatedD, nearPlatform, farPlatform, platformConn,
                length, rotationAngle, rotateSpeed, accel, cruiseSpeed, launchSpeed,
                reverseDrive, defaultRotated,
                state, transitionStartGameTime, color, releasePos, coasterType, reverseA, reverseB);
    }

    /// Rotation duration in ticks for the configured angle and speed.
    public int rotateDurationTicks() {
        // Seconds are angle divided by speed, with the speed floored at 1 so a zero or tiny speed
        // cannot produce a huge or infinite time. For example, 90 degrees at 45 degrees per second
        // is 2 seconds.
        float secs = rotationAngle / Math.max(1f, rotateSpeed);
        // Converts at 20 ticks per second and rounds to the nearest tick, keeping at least 1 so a
        // duration is never zero; the 2 seconds above become 40 ticks, and 15 degrees at 90
        // degrees per second gives 0.1667 s, which becomes 3 ticks.
        return Math.max(1, Math.round(secs * 20f));
    }

    /// Clamped to the valid even length range (round up to even).
    public static int clampLength(int value) {
        // Clamps first, then rounds an odd value up to even: 7 becomes 8, 13 becomes 12 and 0
        // becomes 2.
        value = Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, value));
        return value % 2 == 0 ? value : value + 1;
    }

    public static float clampRotationAngle(float angle) {
        return Math.max(MIN_ROTATE_ANGLE, Math.min(MAX_ROTATE_ANGLE, angle));
    }

    public static float clampRotateSpeed(float speed) {
        return Math.max(MIN_ROTATE_SPEED, Math.min(MAX_ROTATE_SPEED, speed));
    }

    /**
     * Acceleration is kept as a fraction between 0 and 1.
     */
    public static float clampAccel(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static float clampCruiseSpeed(float speed) {
        // NaN or an infinite value returns the default instead of a bound, because Math.min and
        // Math.max pass NaN through unchanged.
        if (!Float.isFinite(speed)) return DEFAULT_CRUISE_SPEED;
        return Math.max(MIN_CRUISE_SPEED, Math.min(MAX_CRUISE_SPEED, speed));
    }

    public static float clampLaunchSpeed(float speed) {
        // The same non-finite fallback as for cruise speed, using DEFAULT_LAUNCH_SPEED.
        if (!Float.isFinite(speed)) return DEFAULT_LAUNCH_SPEED;
        return Math.max(MIN_LAUNCH_SPEED, Math.min(MAX_LAUNCH_SPEED, speed));
    }

    /**
     * Positions are packed with BlockPos.asLong, and platformConn is stored as its two end
     * positions. The state is stored by enum name, and colour and coaster type by their serialized
     * names. Every key here must match the one load reads.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putLong("machine", machinePos.asLong());
        tag.putLong("sa", straightA.asLong());
        tag.putLong("sb", straightB.asLong());
        tag.putLong("rc", rotatedC.asLong());
        tag.putLong("rd", rotatedD.asLong());
        tag.putLong("np", nearPlatform.asLong());
        tag.putLong("fp", farPlatform.asLong());
        tag.putLong("conna", platformConn.a().asLong());
        tag.putLong("connb", platformConn.b().asLong());
        tag.putInt("length", length);
        tag.putFloat("rotAngle", rotationAngle);
        tag.putFloat("rotSpeed", rotateSpeed);
        tag.putFloat("accel", accel);
        tag.putFloat("cruiseSpeed", cruiseSpeed);
        tag.putFloat("launchSpeed", launchSpeed);
        tag.putBoolean("reverseDrive", reverseDrive);
        tag.putBoolean("defaultRotated", defaultRotated);
        tag.putString("state", state.name());
        tag.putLong("transStart", transitionStartGameTime);
        tag.putString("color", color.getSerializedName());
        tag.putLong("release", releasePos.asLong());
        tag.putString("coasterType", coasterType.serializedName());
        tag.putBoolean("reverseA", reverseA);
        tag.putBoolean("reverseB", reverseB);
        return tag;
    }

    /**
     * Reads the keys save writes. For absent keys, load supplies defaults: length 4, angle 90,
     * rotate speed 45, accel 1, cruise and launch 1.5, and the release position falls back to the
     * machine position. Absent boolean keys read as false.
     */
    public static TurntableTrackRecord load(CompoundTag tag) {
        // A missing or unknown colour name gives GRAY, and the null check below covers the case
        // where byName returns null.
        DyeColor color = DyeColor.byName(tag.getString("color"), DyeColor.GRAY);
        TurntableState state = TurntableState.byName(tag.getString("state"),
                TurntableState.STRAIGHT);
        // A turntable saved while not settled comes back as STRAIGHT. The saved transStart is
        // still read, but no transition state refers to it any more.
        if (!state.isSettled()) state = TurntableState.STRAIGHT; // resume as safe default
        return new TurntableTrackRecord(
                tag.getUUID("id"),
                BlockPos.of(tag.getLong("machine")),
                BlockPos.of(tag.getLong("sa")),
                BlockPos.of(tag.getLong("sb")),
                BlockPos.of(tag.getLong("rc")),
                BlockPos.of(tag.getLong("rd")),
                BlockPos.of(tag.getLong("np")),
                BlockPos.of(tag.getLong("fp")),
                new TrackConnection(
                        BlockPos.of(tag.getLong("conna")),
                        BlockPos.of(tag.getLong("connb"))),
                tag.contains("length") ? tag.getInt("length") : 4,
                tag.contains("rotAngle") ? tag.getFloat("rotAngle") : 90f,
                tag.contains("rotSpeed") ? tag.getFloat("rotSpeed") : 45f,
                tag.contains("accel") ? tag.getFloat("accel") : 1f,
                tag.contains("cruiseSpeed")
                        ? clampCruiseSpeed(tag.getFloat("cruiseSpeed")) : DEFAULT_CRUISE_SPEED,
                tag.contains("launchSpeed")
                        ? clampLaunchSpeed(tag.getFloat("launchSpeed")) : DEFAULT_LAUNCH_SPEED,
                tag.getBoolean("reverseDrive"),
                tag.getBoolean("defaultRotated"),
                state,
                tag.getLong("transStart"),
                color == null ? DyeColor.GRAY : color,
                tag.contains("release") ? BlockPos.of(tag.getLong("release"))
                        : BlockPos.of(tag.getLong("machine")),
                CoasterType.byName(tag.getString("coasterType"), CoasterType.DEFAULT),
                tag.getBoolean("reverseA"),
                tag.getBoolean("reverseB"));
    }

    /**
     * Wire codec for client sync. The length uses a var-int and the transition start a var-long,
     * while floats and booleans use fixed encodings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TurntableTrackRecord> STREAM_CODEC =
            StreamCodec.of(TurntableTrackRecord::write, TurntableTrackRecord::read);

    /**
     * Writes fields in record component order. read decodes them positionally into the
     * constructor, so adding, removing or reordering a field needs the same edit in both places;
     * swapping two entries of the same type would silently exchange values.
     */
    private static void write(RegistryFriendlyByteBuf buf, TurntableTrackRecord rec) {
        UUIDUtil.STREAM_CODEC.encode(buf, rec.id);
        BlockPos.STREAM_CODEC.encode(buf, rec.machinePos);
        BlockPos.STREAM_CODEC.encode(buf, rec.straightA);
        BlockPos.STREAM_CODEC.encode(buf, rec.straightB);
        BlockPos.STREAM_CODEC.encode(buf, rec.rotatedC);
        BlockPos.STREAM_CODEC.encode(buf, rec.rotatedD);
        BlockPos.STREAM_CODEC.encode(buf, rec.nearPlatform);
        BlockPos.STREAM_CODEC.encode(buf, rec.farPlatform);
        TrackConnection.STREAM_CODEC.encode(buf, rec.platformConn);
        ByteBufCodecs.VAR_INT.encode(buf, rec.length);
        ByteBufCodecs.FLOAT.encode(buf, rec.rotationAngle);
        ByteBufCodecs.FLOAT.encode(buf, rec.rotateSpeed);
        ByteBufCodecs.FLOAT.encode(buf, rec.accel);
        ByteBufCodecs.FLOAT.encode(buf, rec.cruiseSpeed);
        ByteBufCodecs.FLOAT.encode(buf, rec.launchSpeed);
        ByteBufCodecs.BOOL.encode(buf, rec.reverseDrive);
        ByteBufCodecs.BOOL.encode(buf, rec.defaultRotated);
        TurntableState.STREAM_CODEC.encode(buf, rec.state);
        ByteBufCodecs.VAR_LONG.encode(buf, rec.transitionStartGameTime);
        SupportBeam.COLOR_CODEC.encode(buf, rec.color);
        BlockPos.STREAM_CODEC.encode(buf, rec.releasePos);
        CoasterType.STREAM_CODEC.encode(buf, rec.coasterType);
        ByteBufCodecs.BOOL.encode(buf, rec.reverseA);
        ByteBufCodecs.BOOL.encode(buf, rec.reverseB);
    }

    /**
     * Unlike load, this applies no clamping, defaults or state reset: a TRANSITIONING state or an
     * out-of-range speed arrives exactly as written, and only the constructor's coasterType
     * fallback runs.
     */
    private static TurntableTrackRecord read(RegistryFriendlyByteBuf buf) {
        return new TurntableTrackRecord(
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
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.FLOAT.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                TurntableState.STREAM_CODEC.decode(buf),
                ByteBufCodecs.VAR_LONG.decode(buf),
                SupportBeam.COLOR_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                CoasterType.STREAM_CODEC.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf));
    }
}
