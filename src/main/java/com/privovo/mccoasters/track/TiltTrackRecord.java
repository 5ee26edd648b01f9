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
 * Persistent record of one tilt-track machine: the two dock anchors ({@code entryDock} for the flat
 * pose, {@code tiltedExitDock} for the tilted pose), the platform segment between
 * {@code nearPlatform} and {@code farPlatform}, and its tilt settings. The controller is at
 * {@code machinePos}. Persisted server-side in {@link TiltTrackGraph}.
 *
 * @param entryDock        the dock paired with {@code nearPlatform}; active while flat.
 * @param tiltedExitDock   the dock paired with {@code farPlatform}; active while tilted.
 * @param nearPlatform     the platform end paired with {@code entryDock}.
 * @param farPlatform      the platform end paired with {@code tiltedExitDock}.
 * @param platformConn     the platform segment connection, the branch edge of this machine.
 */
public record TiltTrackRecord(
	UUID id,
	BlockPos machinePos,
	BlockPos entryDock,
	BlockPos tiltedExitDock,
	BlockPos nearPlatform,
	BlockPos farPlatform,
	TrackConnection platformConn,
	int length,
	float tiltAngle,
	float tiltSpeed,
	float accel,
	float cruiseSpeed,
	float brakeZoneBlocks,
	boolean defaultTilted,
	TiltState state,
	long transitionStartGameTime,
	DyeColor color,
	BlockPos releasePos,
	CoasterType coasterType
) {
	/**
	 * Bounds used only by clampLength; the record constructor and load() do not apply them.
	 */
	public static final int MIN_LENGTH = 2;
	public static final int MAX_LENGTH = 12;
	/**
	 * Tilt angle bounds in degrees. With the speed bounds, the longest swing is 90° at 10°/s: 9 s,
	 * or 180 ticks.
	 */
	public static final float MIN_TILT_ANGLE = 15f;
	public static final float MAX_TILT_ANGLE = 90f;
	/** Slowest allowed tilt transition, in degrees/second. */
	public static final float MIN_TILT_SPEED = 10f;
	/** Fastest allowed tilt transition, in degrees/second. */
	public static final float MAX_TILT_SPEED = 180f;

	/** Slowest allowed cruise speed. */
	public static final float MIN_CRUISE_SPEED = 0.5f;
	/** Fastest allowed cruise speed. */
	public static final float MAX_CRUISE_SPEED = 8f;
	/** Default cruise speed, also used when a save has no cruise speed tag (see {@link #load}). */
	public static final float DEFAULT_CRUISE_SPEED = 2f;

	/** Shortest allowed brake zone, in blocks. */
	public static final float MIN_BRAKE_ZONE = 0f;
	/** Longest allowed brake zone, in blocks. */
	public static final float MAX_BRAKE_ZONE = 8f;
	/** Default brake zone length, also used when a save has no brake zone tag (see {@link #load}). */
	public static final float DEFAULT_BRAKE_ZONE = 2f;

	/**
	 * A null coasterType becomes DEFAULT, so save() and the stream codec can always call into it.
	 * This covers read() too. No other field is checked or clamped here.
	 */
	public TiltTrackRecord {
		if (coasterType == null) coasterType = CoasterType.DEFAULT;
	}

	/**
	 * Matches on canonical forms, so a connection built from either end finds the platform
	 * segment.
	 */
	public boolean isBranch(TrackConnection c) { return platformConn.canonical().equals(c.canonical()); }

	/** True if this port is one of the two platform-segment ends ({@link #nearPlatform} or {@link #farPlatform}). */
	public boolean isPlatformEnd(BlockPos port) { return nearPlatform.equals(port) || farPlatform.equals(port); }
	/** True if this port is one of the two docks ({@link #entryDock} or {@link #tiltedExitDock}). */
	public boolean isDock(BlockPos port) { return entryDock.equals(port) || tiltedExitDock.equals(port); }
	/** The settled state a dock belongs to — {@link #entryDock} ⇒ flat, anything else ⇒ tilted. */
	public TiltState stateForDock(BlockPos dock) { return entryDock.equals(dock) ? TiltState.FLAT : TiltState.TILTED; }
	/** The dock that the given platform-segment end pairs with — near ⇒ {@link #entryDock}, otherwise {@link #tiltedExitDock}. */
	public BlockPos dockForPlatformEnd(BlockPos platformEnd) { return nearPlatform.equals(platformEnd) ? entryDock : tiltedExitDock; }

	/** A copy with a new tilt state. */
	public TiltTrackRecord withState(TiltState newState, long startTime) {
		// Only the state and its start time change. startTime is the game time the new state
		// began, the base for tiltDurationTicks.
		return new TiltTrackRecord(id, machinePos, entryDock, tiltedExitDock, nearPlatform, farPlatform, platformConn, length, tiltAngle, tiltSpeed, accel, cruiseSpeed, brakeZoneBlocks, defaultTilted, newState, startTime, color, releasePos, coasterType);
	}

	/**
	 * A copy with the tunable config (tilt speed, acceleration, cruise, brake zone, default pose)
	 * replaced and clamped. The geometry fields and {@link #tiltAngle} are not changed here.
	 */
	public TiltTrackRecord withConfig(float tiltSpeed, float accel, float cruiseSpeed,
		float brakeZoneBlocks, boolean defaultTilted) {
		// Tilt speed, accel, cruise and brake zone are clamped here. Length and tiltAngle keep
		// their values as they are.
		return new TiltTrackRecord(id, machinePos, entryDock, tiltedExitDock, nearPlatform, farPlatform, platformConn,
			length, tiltAngle, clampTiltSpeed(tiltSpeed), clampAccel(accel),
			clampCruiseSpeed(cruiseSpeed), clampBrakeZone(brakeZoneBlocks),
			defaultTilted, state, transitionStartGameTime, color, releasePos, coasterType);
	}

	/** A copy with a new color. */
	public TiltTrackRecord withColor(DyeColor newColor) {
		return new TiltTrackRecord(id, machinePos, entryDock, tiltedExitDock, nearPlatform, farPlatform, platformConn, length, tiltAngle, tiltSpeed, accel, cruiseSpeed, brakeZoneBlocks, defaultTilted, state, transitionStartGameTime, newColor, releasePos, coasterType);
	}

	/**
	 * Ticks for a full swing: {@link #tiltAngle} divided by {@link #tiltSpeed} (deg/sec), at 20
	 * ticks/sec. At least 1 tick.
	 */
	public int tiltDurationTicks() {
		// Speeds under 1°/s count as 1, so a zero or negative speed cannot divide by zero.
		// Example: 80° at 45°/s is about 1.78 s.
		float secs = tiltAngle / Math.max(1f, tiltSpeed);
		// 1.78 s × 20 = 35.6, rounded to 36 ticks. The floor of 1 keeps even a zero angle at one
		// tick.
		return Math.max(1, Math.round(secs * 20f));
	}

	public static int clampLength(int l) { return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, l)); }
	public static float clampTiltAngle(float a) { return Math.max(MIN_TILT_ANGLE, Math.min(MAX_TILT_ANGLE, a)); }
	public static float clampTiltSpeed(float s) { return Math.max(MIN_TILT_SPEED, Math.min(MAX_TILT_SPEED, s)); }
	/**
	 * Acceleration is a fraction from 0 to 1.
	 */
	public static float clampAccel(float a) { return Math.max(0f, Math.min(1f, a)); }

	/**
	 * Clamps a cruise speed to {@link #MIN_CRUISE_SPEED}..{@link #MAX_CRUISE_SPEED}.
	 * Non-finite input → {@link #DEFAULT_CRUISE_SPEED}.
	 */
	public static float clampCruiseSpeed(float s) {
		// NaN would pass through Math.max/min unchanged. Infinities are mapped to the default
		// rather than to a bound.
		if (!Float.isFinite(s)) return DEFAULT_CRUISE_SPEED;
		return Math.max(MIN_CRUISE_SPEED, Math.min(MAX_CRUISE_SPEED, s));
	}

	/**
	 * Clamps a brake zone length to {@link #MIN_BRAKE_ZONE}..{@link #MAX_BRAKE_ZONE}.
	 * Non-finite input → {@link #DEFAULT_BRAKE_ZONE}.
	 */
	public static float clampBrakeZone(float b) {
		// As with cruise speed, NaN would survive the clamp, so non-finite input falls back to the
		// default.
		if (!Float.isFinite(b)) return DEFAULT_BRAKE_ZONE;
		return Math.max(MIN_BRAKE_ZONE, Math.min(MAX_BRAKE_ZONE, b));
	}

	// Persistence

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", id);
		tag.putLong("machine", machinePos.asLong());
		tag.putLong("entry", entryDock.asLong());
		tag.putLong("exit", tiltedExitDock.asLong());
		tag.putLong("np", nearPlatform.asLong());
		tag.putLong("fp", farPlatform.asLong());
		// Endpoints are stored in the order the connection holds, not canonically. isBranch
		// compares canonical forms, so either order still matches.
		tag.putLong("conna", platformConn.a().asLong());
		tag.putLong("connb", platformConn.b().asLong());
		tag.putInt("length", length);
		tag.putFloat("tiltAngle", tiltAngle);
		tag.putFloat("tiltSpeed", tiltSpeed);
		tag.putFloat("accel", accel);
		tag.putFloat("cruiseSpeed", cruiseSpeed);
		tag.putFloat("brakeZone", brakeZoneBlocks);
		tag.putBoolean("defaultTilted", defaultTilted);
		// Stored by enum constant name. A renamed constant will load as FLAT.
		tag.putString("state", state.name());
		tag.putLong("transStart", transitionStartGameTime);
		tag.putString("color", color.getSerializedName());
		tag.putLong("release", releasePos.asLong());
		tag.putString("coasterType", coasterType.serializedName());
		return tag;
	}

	/**
	 * Tags are read by the same keys save() writes. Renaming a key makes older saves take the
	 * fallbacks below.
	 */
	public static TiltTrackRecord load(CompoundTag tag) {
		DyeColor color = DyeColor.byName(tag.getString("color"), DyeColor.GRAY);
		// An unknown or missing state name falls back to FLAT.
		TiltState state = TiltState.byName(tag.getString("state"), TiltState.FLAT);
		// A state saved mid-transition is reset to FLAT.
		if (!state.isSettled()) state = TiltState.FLAT;
		// Older saves get fixed fallbacks: length 4, angle 80°, speed 45°/s, accel 1. Unlike
		// cruise and brake zone, stored values for these are not clamped. transStart is loaded as
		// stored even when the state was reset.
		return new TiltTrackRecord(
			tag.getUUID("id"),
			BlockPos.of(tag.getLong("machine")),
			BlockPos.of(tag.getLong("entry")),
			BlockPos.of(tag.getLong("exit")),
			BlockPos.of(tag.getLong("np")),
			BlockPos.of(tag.getLong("fp")),
			new TrackConnection(BlockPos.of(tag.getLong("conna")), BlockPos.of(tag.getLong("connb"))),
			tag.contains("length") ? tag.getInt("length") : 4,
			tag.contains("tiltAngle") ? tag.getFloat("tiltAngle") : 80f,
			tag.contains("tiltSpeed") ? tag.getFloat("tiltSpeed") : 45f,
			tag.contains("accel") ? tag.getFloat("accel") : 1f,
			// Cruise/brake: missing tags fall back to the defaults; stored values are clamped.
			tag.contains("cruiseSpeed") ? clampCruiseSpeed(tag.getFloat("cruiseSpeed")) : DEFAULT_CRUISE_SPEED,
			tag.contains("brakeZone") ? clampBrakeZone(tag.getFloat("brakeZone")) : DEFAULT_BRAKE_ZONE,
			tag.getBoolean("defaultTilted"),
			state,
			tag.getLong("transStart"),
			color == null ? DyeColor.GRAY : color,
			// Saves without a release tag fall back to machinePos.
			tag.contains("release") ? BlockPos.of(tag.getLong("release")) : BlockPos.of(tag.getLong("machine")),
			CoasterType.byName(tag.getString("coasterType"), CoasterType.DEFAULT)
		);
	}

	/**
	 * write and read must list the same fields in the same order with the same codecs. Unlike
	 * load(), a TRANSITIONING state is sent as is.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TiltTrackRecord> STREAM_CODEC =
		StreamCodec.of(TiltTrackRecord::write, TiltTrackRecord::read);

	private static void write(RegistryFriendlyByteBuf buf, TiltTrackRecord r) {
		UUIDUtil.STREAM_CODEC.encode(buf, r.id);
		BlockPos.STREAM_CODEC.encode(buf, r.machinePos);
		BlockPos.STREAM_CODEC.encode(buf, r.entryDock);
		BlockPos.STREAM_CODEC.encode(buf, r.tiltedExitDock);
		BlockPos.STREAM_CODEC.encode(buf, r.nearPlatform);
		BlockPos.STREAM_CODEC.encode(buf, r.farPlatform);
		TrackConnection.STREAM_CODEC.encode(buf, r.platformConn);
		ByteBufCodecs.VAR_INT.encode(buf, r.length);
		ByteBufCodecs.FLOAT.encode(buf, r.tiltAngle);
		ByteBufCodecs.FLOAT.encode(buf, r.tiltSpeed);
		ByteBufCodecs.FLOAT.encode(buf, r.accel);
		ByteBufCodecs.FLOAT.encode(buf, r.cruiseSpeed);
		ByteBufCodecs.FLOAT.encode(buf, r.brakeZoneBlocks);
		ByteBufCodecs.BOOL.encode(buf, r.defaultTilted);
		TiltState.STREAM_CODEC.encode(buf, r.state);
		// VAR_LONG because game time only grows and often fits in fewer bytes.
		ByteBufCodecs.VAR_LONG.encode(buf, r.transitionStartGameTime);
		SupportBeam.COLOR_CODEC.encode(buf, r.color);
		BlockPos.STREAM_CODEC.encode(buf, r.releasePos);
		CoasterType.STREAM_CODEC.encode(buf, r.coasterType);
	}

	/**
	 * Decoding goes through the constructor, so a null coasterType still becomes DEFAULT.
	 */
	private static TiltTrackRecord read(RegistryFriendlyByteBuf buf) {
		return new TiltTrackRecord(
			UUIDUtil.STREAM_CODEC.decode(buf),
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
			TiltState.STREAM_CODEC.decode(buf),
			ByteBufCodecs.VAR_LONG.decode(buf),
			SupportBeam.COLOR_CODEC.decode(buf),
			BlockPos.STREAM_CODEC.decode(buf),
			CoasterType.STREAM_CODEC.decode(buf)
		);
	}
}
