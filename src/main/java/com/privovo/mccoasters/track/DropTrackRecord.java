/*
 * An immutable snapshot of one drop track's positions, settings and live dock state, held by
 * DropTrackGraph by id. Changes go through the with* methods: each builds a new record that
 * changes only the state, the settings or the color, and withConfig clamps what it is given. save
 * and load convert to and from NBT under short keys, with defaults for missing tags. STREAM_CODEC
 * sends the fields over the network in declaration order, and read expects that same order.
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
 * The persisted identity and configuration of a drop track: its machine,
 * platform ends, bottom and top docks, platform connection, tuneables, dock
 * state, color and coaster variant.
 */
public record DropTrackRecord(
		UUID id,
		BlockPos machinePos,
		BlockPos nearPlatform,
		BlockPos farPlatform,
		BlockPos nearBottom,
		BlockPos farBottom,
		BlockPos nearTop,
		BlockPos farTop,
		TrackConnection platformConn,
		/** Blocks the platform travels in one leg of the lift. */
		int maxHeight,
		int length,
		/** Speed of the lift, in blocks/sec. */
		float liftSpeed,
		/** Clamped to [0, 1]. */
		float accel,
		float launchSpeed,
		LaunchDir launchDir,
		boolean defaultUp,
		DockState dock,
		/** Game time at the start of the current transition. */
		long transitionStartGameTime,
		DyeColor color,
		/** Clamped to [0, 1]. */
		float brakeStrength,
		/** The coaster variant; null becomes {@link CoasterType#DEFAULT}. */
		CoasterType coasterType
) {
	/**
	 * Used when the stored tag has no brakeStrength and by clampBrakeStrength for NaN or infinite
	 * input.
	 */
	public static final float DEFAULT_BRAKE_STRENGTH = 0.5f;

	/**
	 * clampHeight and clampLength apply these bounds; the constructor does not, so values reach
	 * the record exactly as passed.
	 */
	public static final int MIN_HEIGHT = 2;
	public static final int MAX_HEIGHT = 16;

	public static final int MIN_LENGTH = 2;
	public static final int MAX_LENGTH = 12;

	/** Lift speed bounds, blocks/sec. */
	public static final float MIN_LIFT_SPEED = 0.5f;
	public static final float MAX_LIFT_SPEED = 8f;

	public static final float MIN_LAUNCH_SPEED = 2f;
	public static final float MAX_LAUNCH_SPEED = 40f;

	/**
	 * Only a null coasterType is replaced here; no other field is checked or clamped, so callers
	 * use the clamp helpers before constructing.
	 */
	public DropTrackRecord {
		if (coasterType == null) {
			coasterType = CoasterType.DEFAULT;
		}
	}

	/**
	 * Both sides go through canonical() before equals, so the match does not depend on which form
	 * of the connection either caller holds.
	 */
	public boolean isBranch(TrackConnection conn) {
		return platformConn.canonical().equals(conn.canonical());
	}

	public boolean isPlatformEnd(BlockPos pos) {
		return nearPlatform.equals(pos) || farPlatform.equals(pos);
	}

	/**
	 * Covers the four dock positions; with isPlatformEnd it spans the same six positions that
	 * DropTrackGraph indexes by port.
	 */
	public boolean isDock(BlockPos pos) {
		return nearBottom.equals(pos) || farBottom.equals(pos)
				|| nearTop.equals(pos) || farTop.equals(pos);
	}

	/** DOWN for the bottom docks; any other position is treated as UP. */
	public DockState dockStateOf(BlockPos pos) {
		// Platform ends and unrelated positions also return UP, so callers that need a real dock
		// check isDock first.
		return nearBottom.equals(pos) || farBottom.equals(pos) ? DockState.DOWN : DockState.UP;
	}

	/** The dock at {@code platformEnd}'s side in {@code state}. */
	public BlockPos dockFor(BlockPos platformEnd, DockState state) {
		// Any position other than nearPlatform, even an unrelated one, selects the far side.
		boolean near = nearPlatform.equals(platformEnd);
		// TRANSITIONING takes the else branch and returns a bottom dock.
		if (state == DockState.UP) {
			return near ? nearTop : farTop;
		} else {
			return near ? nearBottom : farBottom;
		}
	}

	/**
	 * Ticks for one leg of the vertical traverse ({@code maxHeight} at
	 * {@code liftSpeed}), at least one.
	 */
	public int liftDurationTicks() {
		// With 8 blocks at 2 blocks/sec this is 4 s, which is 80 ticks at 20 ticks per second. A
		// speed of zero or below is raised to 0.01, so 8 blocks give 800 s and 16000 ticks instead
		// of a division by zero.
		float secs = maxHeight / Math.max(0.01f, liftSpeed);
		// The floor of one tick covers a zero height, where the rounding gives 0.
		return Math.max(1, Math.round(secs * 20f));
	}

	/**
	 * Used by DropTrackGraph.setState; every other field, including the config and port positions,
	 * is copied unchanged.
	 */
	public DropTrackRecord withState(DockState dock, long transitionStartGameTime) {
		return new DropTrackRecord(id, machinePos, nearPlatform, farPlatform,
				nearBottom, farBottom, nearTop, farTop, platformConn, maxHeight, length, liftSpeed, accel, launchSpeed, launchDir, defaultUp,
				dock, transitionStartGameTime, color, brakeStrength, coasterType);
	}

	/**
	 * lift speed, acceleration, launch speed and brake strength are clamped; launchDir and
	 * defaultUp pass through, and maxHeight and length are kept as they were. For example, a lift
	 * speed of 10 is stored as 8.
	 */
	public DropTrackRecord withConfig(float liftSpeed, float accel, float launchSpeed, LaunchDir launchDir, boolean defaultUp, float brakeStrength) {
		return new DropTrackRecord(id, machinePos, nearPlatform, farPlatform,
				nearBottom, farBottom, nearTop, farTop, platformConn,
				maxHeight, length, clampLiftSpeed(liftSpeed), clampAccel(accel), clampLaunchSpeed(launchSpeed),
				launchDir, defaultUp, dock, transitionStartGameTime, color, clampBrakeStrength(brakeStrength),
				coasterType);
	}

	public DropTrackRecord withColor(DyeColor color) {
		return new DropTrackRecord(id, machinePos, nearPlatform, farPlatform,
				nearBottom, farBottom, nearTop, farTop, platformConn,
				maxHeight, length, liftSpeed, accel, launchSpeed, launchDir, defaultUp, dock, transitionStartGameTime,
				color, brakeStrength, coasterType);
	}

	/**
	 * For example, 20 becomes 16 and 1 becomes 2.
	 */
	public static int clampHeight(int h) {
		return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, h));
	}

	public static int clampLength(int l) {
		return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, l));
	}

	public static float clampLiftSpeed(float s) {
		return Math.max(MIN_LIFT_SPEED, Math.min(MAX_LIFT_SPEED, s));
	}

	public static float clampLaunchSpeed(float s) {
		return Math.max(MIN_LAUNCH_SPEED, Math.min(MAX_LAUNCH_SPEED, s));
	}

	public static float clampAccel(float a) {
		return Math.max(0f, Math.min(1f, a));
	}

	/**
	 * Clamps the brake strength to [0, 1]; a non-finite value becomes
	 * {@link #DEFAULT_BRAKE_STRENGTH}.
	 */
	public static float clampBrakeStrength(float s) {
		// NaN and infinities are caught first because Math.max and Math.min would otherwise let
		// NaN through.
		if (!Float.isFinite(s)) return DEFAULT_BRAKE_STRENGTH;
		return Math.max(0f, Math.min(1f, s));
	}

	/**
	 * Positions are packed with asLong and enums are stored by name; the coaster type uses
	 * serializedName so that CoasterType.byName can read it back. load must use exactly these
	 * keys.
	 */
	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.putUUID("id", id);
		t.putLong("machine", machinePos.asLong());
		t.putLong("np", nearPlatform.asLong());
		t.putLong("fp", farPlatform.asLong());
		t.putLong("nb", nearBottom.asLong());
		t.putLong("fb", farBottom.asLong());
		t.putLong("nt", nearTop.asLong());
		t.putLong("ft", farTop.asLong());
		// The platform connection is stored as its two endpoints in a, b order, and load rebuilds
		// it in that order.
		t.putLong("conna", platformConn.a().asLong());
		t.putLong("connb", platformConn.b().asLong());
		t.putInt("maxHeight", maxHeight);
		t.putInt("length", length);
		t.putFloat("liftSpeed", liftSpeed);
		t.putFloat("accel", accel);
		t.putFloat("launchSpeed", launchSpeed);
		t.putString("launchDir", launchDir.name());
		t.putBoolean("defaultUp", defaultUp);
		t.putString("dock", dock.name());
		t.putLong("transStart", transitionStartGameTime);
		t.putString("color", color.getSerializedName());
		t.putFloat("brakeStrength", brakeStrength);
		t.putString("coasterType", coasterType.serializedName());
		return t;
	}

	public static DropTrackRecord load(CompoundTag t) {
		// An unknown or empty color name falls back to gray.
		DyeColor color = DyeColor.byName(t.getString("color"), DyeColor.GRAY);
		// Apart from brake strength, the stored tuneables are used as read, without the clamp
		// helpers. Missing defaultUp reads as false and missing transStart as 0, and an empty dock
		// string matches no name, giving DOWN.
		return new DropTrackRecord(
				t.getUUID("id"),
				BlockPos.of(t.getLong("machine")),
				BlockPos.of(t.getLong("np")),
				BlockPos.of(t.getLong("fp")),
				BlockPos.of(t.getLong("nb")),
				BlockPos.of(t.getLong("fb")),
				BlockPos.of(t.getLong("nt")),
				BlockPos.of(t.getLong("ft")),
				new TrackConnection(BlockPos.of(t.getLong("conna")), BlockPos.of(t.getLong("connb"))),
				// Missing tuneables fall back to defaults.
				t.contains("maxHeight") ? t.getInt("maxHeight") : 8,
				t.contains("length") ? t.getInt("length") : 4,
				t.contains("liftSpeed") ? t.getFloat("liftSpeed") : 2f,
				t.contains("accel") ? t.getFloat("accel") : 1f,
				t.contains("launchSpeed") ? t.getFloat("launchSpeed") : 12f,
				LaunchDir.byName(t.getString("launchDir"), LaunchDir.TOWARD_B),
				t.getBoolean("defaultUp"),
				DockState.byName(t.getString("dock"), DockState.DOWN),
				t.getLong("transStart"),
				color == null ? DyeColor.GRAY : color,
				// A missing value gets the default; a stored one passes through the clamp.
				t.contains("brakeStrength")
						? clampBrakeStrength(t.getFloat("brakeStrength"))
						: DEFAULT_BRAKE_STRENGTH,
				// Missing or unknown variants are the default type.
				CoasterType.byName(t.getString("coasterType"), CoasterType.DEFAULT)
		);
	}

	/**
	 * write and read must list the fields in the same order, since the buffer carries no field
	 * names.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DropTrackRecord> STREAM_CODEC =
			StreamCodec.of(DropTrackRecord::write, DropTrackRecord::read);

	/**
	 * Adding a record field means adding it here and in read at the same position.
	 */
	private static void write(RegistryFriendlyByteBuf buf, DropTrackRecord r) {
		UUIDUtil.STREAM_CODEC.encode(buf, r.id);
		BlockPos.STREAM_CODEC.encode(buf, r.machinePos);
		BlockPos.STREAM_CODEC.encode(buf, r.nearPlatform);
		BlockPos.STREAM_CODEC.encode(buf, r.farPlatform);
		BlockPos.STREAM_CODEC.encode(buf, r.nearBottom);
		BlockPos.STREAM_CODEC.encode(buf, r.farBottom);
		BlockPos.STREAM_CODEC.encode(buf, r.nearTop);
		BlockPos.STREAM_CODEC.encode(buf, r.farTop);
		TrackConnection.STREAM_CODEC.encode(buf, r.platformConn);
		ByteBufCodecs.VAR_INT.encode(buf, r.maxHeight);
		ByteBufCodecs.VAR_INT.encode(buf, r.length);
		ByteBufCodecs.FLOAT.encode(buf, r.liftSpeed);
		ByteBufCodecs.FLOAT.encode(buf, r.accel);
		ByteBufCodecs.FLOAT.encode(buf, r.launchSpeed);
		LaunchDir.STREAM_CODEC.encode(buf, r.launchDir);
		ByteBufCodecs.BOOL.encode(buf, r.defaultUp);
		DockState.STREAM_CODEC.encode(buf, r.dock);
		ByteBufCodecs.VAR_LONG.encode(buf, r.transitionStartGameTime);
		// Color goes through the codec that SupportBeam also uses for colors.
		SupportBeam.COLOR_CODEC.encode(buf, r.color);
		ByteBufCodecs.FLOAT.encode(buf, r.brakeStrength);
		// Sent as its serialized name; a name the receiver does not know decodes to
		// CoasterType.DEFAULT.
		CoasterType.STREAM_CODEC.encode(buf, r.coasterType);
	}

	/**
	 * Java evaluates constructor arguments left to right, so the fields are decoded in declaration
	 * order, matching write.
	 */
	private static DropTrackRecord read(RegistryFriendlyByteBuf buf) {
		return new DropTrackRecord(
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
				LaunchDir.STREAM_CODEC.decode(buf),
				ByteBufCodecs.BOOL.decode(buf),
				DockState.STREAM_CODEC.decode(buf),
				ByteBufCodecs.VAR_LONG.decode(buf),
				SupportBeam.COLOR_CODEC.decode(buf),
				ByteBufCodecs.FLOAT.decode(buf),
				CoasterType.STREAM_CODEC.decode(buf)
		);
	}
}
