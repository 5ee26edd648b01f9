package com.privovo.mccoasters.block;

import com.privovo.mccoasters.entity.LaunchCurve;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class TrackAnchorBlockEntity extends BlockEntity {

    private static final String TAG_ORIENTATION = "orientation";
    private static final String TAG_SEGMENT_TYPE = "segmentType";
    private static final String TAG_TARGET_SPEED = "targetSpeed";
    private static final String TAG_BRAKE_STRENGTH = "brakeStrength";
    private static final String TAG_LAUNCH_THRESHOLD = "launchThreshold";
    private static final String TAG_LAUNCH_ACCEL = "launchAccel";
    private static final String TAG_LAUNCH_PROFILE = "launchProfile";
    private static final String TAG_FRICTION_SCALE = "frictionScale";
    private static final String TAG_POWER_FOLLOWS_BEHIND = "powerFollowsBehind";
    private static final String TAG_FLUME_SECTION = "flumeSection";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TANGENT_SCALE = "tangentScale";
    private static final String TAG_REVERSE = "reverse";
    private static final String TAG_HEIGHT_OFFSET = "heightOffset";
    private static final String TAG_LOCAL_OFFSET = "localOffset";
    private static final String TAG_LIFT_TO = "liftTo";

    public static final float DEFAULT_TARGET_SPEED = 10.0f;

    public static final float DEFAULT_BRAKE_STRENGTH = 0.5f;
    public static final float DEFAULT_LAUNCH_THRESHOLD = 1.0f;
    public static final float MAX_LAUNCH_THRESHOLD = 20.0f;
    public static final float DEFAULT_LAUNCH_ACCEL = 0.0f;
    public static final float MAX_LAUNCH_ACCEL = 40.0f;
    /** Default per-anchor friction multiplier. */
    public static final float DEFAULT_FRICTION_SCALE = 1.0f;
    public static final float MIN_FRICTION_SCALE = 0.0f;
    public static final float MAX_FRICTION_SCALE = 10.0f;

    // ---- Per-anchor tangent magnitude scale ----
    public static final float DEFAULT_TANGENT_SCALE = 1.0f;
    public static final float MIN_TANGENT_SCALE = 0.2f;
    public static final float MAX_TANGENT_SCALE = 3.0f;

    // ---- Local-space sub-block offset (spline point only) ----
    /** Offset granularity for the per-anchor local offset, in blocks (1/16). */
    public static final float OFFSET_STEP = 1.0f / 16.0f;
    /** Anchor's local offset is kept inside ±this (rotated to world) so the shifted
     *  spline point stays in the anchor's own block. */
    public static final float IN_BLOCK_LIMIT = 7.0f / 16.0f;

    /** Orientation of the track at this anchor. */
    private Quaternionf orientation = new Quaternionf();

    /** A track-side physics modifier active over this anchor's segment. */
    private AnchorSegmentType segmentType = AnchorSegmentType.NORMAL;

    private float targetSpeed = DEFAULT_TARGET_SPEED;

    private float brakeStrength = DEFAULT_BRAKE_STRENGTH;

    private float launchThreshold = DEFAULT_LAUNCH_THRESHOLD;

    private float launchAccel = DEFAULT_LAUNCH_ACCEL;
    /** Launch curve profile for this anchor. */
    private LaunchCurve.Profile launchProfile = LaunchCurve.Profile.CONSTANT;

    /** Friction-coefficient multiplier for this anchor's segment. */
    private float frictionScale = DEFAULT_FRICTION_SCALE;

    private boolean powerFollowsBehind = false;

    /** Flume section flag; only kept on NORMAL segments. */
    private boolean flumeSection = false;

    /** Locked anchors are exempt from smoothing. */
    private boolean locked = false;
    /** Optional label, at most 64 characters. */
    private String label = "";
    /** Per-anchor multiplier on the tangent magnitude. */
    private float tangentMagnitudeScale = DEFAULT_TANGENT_SCALE;
    private boolean reverse = false;
    /** Local-space offset of the spline point, in the orientation's frame. */
    private final Vector3f localOffset = new Vector3f();
    /** Lift animation. While {@code liftStartGameTime >= 0} the offset eases
     *  {@code liftFromOffset → liftToOffset} over {@code liftDurationTicks}; otherwise
     *  the offset is just {@code liftToOffset} (settled). */
    private float liftFromOffset = 0.0f;
    private float liftToOffset = 0.0f;
    private int liftDurationTicks = 1;
    private long liftStartGameTime = -1L;
    /** Blend between linear (0) and smootherstep (1) easing. */
    private float liftAccel = 1.0f;
    /** Unit direction the lift offset travels along; defaults to world +Y. */
    private final Vector3f liftAxis = new Vector3f(0f, 1f, 0f);
    /** World-space base added to the spline point. */
    private final Vector3f liftBase = new Vector3f();

    // Rotational tilt. When active, the spline point is tiltPivot plus tiltRestOffset
    // rotated by the current tilt angle about tiltAxis.
    private boolean tiltActive = false;
    private final Vector3f tiltPivot = new Vector3f();
    private final Vector3f tiltRestOffset = new Vector3f();
    private final Vector3f tiltAxis = new Vector3f(0f, 1f, 0f);
    private float tiltFromAngle = 0.0f;
    private float tiltToAngle = 0.0f;
    private int tiltDurationTicks = 1;
    private long tiltStartGameTime = -1L;
    private float tiltAccel = 1.0f;

    /** Hidden anchors skip support refresh and ride stats invalidation on change,
     *  and are exempt from smoothing. */
    private boolean hiddenAnchor = false;

    /** Anchor owned by a switch, controlled from {@code ownerController}. */
    private boolean switchOwned = false;
    @Nullable private BlockPos ownerController = null;

    public TrackAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.TRACK_ANCHOR.get(), pos, state);
    }

    /** World-space spline point for {@code pos}'s anchor: the block centre, shifted by
     *  the local offset rotated to world, the lift base and the lift offset along the
     *  lift axis. While tilt is active, the tilted point is used instead. */
    public static Vector3f splinePoint(BlockPos pos, TrackAnchorBlockEntity be) {
        // Tilt replaces the whole computation, so local offset, lift base and lift offset are
        // ignored while tilt is active.
        if (be.tiltActive) return be.tiltSplinePoint(be.getTiltAngle());
        Vector3f wo = be.orientation.transform(new Vector3f(be.localOffset));
        float lift = be.getLiftOffset();
        // Example: pos (10, 64, -3) with no offset or lift gives (10.5, 64.5, -2.5).
        return new Vector3f(
                pos.getX() + 0.5f + wo.x + be.liftBase.x + be.liftAxis.x * lift,
                pos.getY() + 0.5f + wo.y + be.liftBase.y + be.liftAxis.y * lift,
                pos.getZ() + 0.5f + wo.z + be.liftBase.z + be.liftAxis.z * lift);
    }

    /** Like {@link #splinePoint}, but with lift and tilt interpolated by
     *  {@code partialTicks} between the previous and the current tick. */
    public static Vector3f splinePointAnimated(BlockPos pos, TrackAnchorBlockEntity be,
                                               float partialTicks) {
        if (be.tiltActive) return be.tiltSplinePoint(be.getTiltAngle(partialTicks));
        Vector3f wo = be.orientation.transform(new Vector3f(be.localOffset));
        float lift = be.getLiftOffset(partialTicks);
        return new Vector3f(
                pos.getX() + 0.5f + wo.x + be.liftBase.x + be.liftAxis.x * lift,
                pos.getY() + 0.5f + wo.y + be.liftBase.y + be.liftAxis.y * lift,
                pos.getZ() + 0.5f + wo.z + be.liftBase.z + be.liftAxis.z * lift);
    }

    /** Copy of the anchor's local-space spline offset. Rotate through
     *  {@link #getOrientation} for world. */
    public Vector3f getLocalOffset() {
        return new Vector3f(localOffset);
    }

    public boolean isSwitchOwned() { return switchOwned; }

    @Nullable
    public BlockPos getOwnerController() { return ownerController; }

    public void setSwitchOwned(boolean owned, @Nullable BlockPos controller) {
        switchOwned = owned;
        // The controller is kept only while owned. Releasing clears it, so no owner position is
        // saved for a free anchor.
        ownerController = owned ? controller : null;
        markDirtyAndBroadcast();
    }

    /** Apply a new local offset, clamping it so the shifted spline point can't escape
     *  this anchor's own block (see {@link #IN_BLOCK_LIMIT}). */
    public void setLocalOffset(Vector3f offset) {
        this.localOffset.set(clampLocalOffset(offset, this.orientation));
        markDirtyAndBroadcast();
    }

    /**
     * Quantize to 1/16 steps and clamp each world component to ±{@link #IN_BLOCK_LIMIT}.
     * If anything was clamped, the clamped world vector is returned in the local frame.
     */
    public static Vector3f clampLocalOffset(Vector3f offset, Quaternionf orientation) {
        // Quantize first: each component rounds to the nearest 1/16, so 0.03 becomes 0 and 0.04
        // becomes 0.0625. The limit is then checked in world space because the block bounds are
        // world-aligned.
        Vector3f q = new Vector3f(
                Math.round(offset.x / OFFSET_STEP) * OFFSET_STEP,
                Math.round(offset.y / OFFSET_STEP) * OFFSET_STEP,
                Math.round(offset.z / OFFSET_STEP) * OFFSET_STEP);
        // Block centre 0.5 plus or minus 7/16 keeps each world coordinate between 1/16 and 15/16
        // inside the anchor's block.
        Vector3f world = orientation.transform(new Vector3f(q));
        boolean clamped = false;
        if (Math.abs(world.x) > IN_BLOCK_LIMIT) { world.x = Math.signum(world.x) * IN_BLOCK_LIMIT; clamped = true; }
        if (Math.abs(world.y) > IN_BLOCK_LIMIT) { world.y = Math.signum(world.y) * IN_BLOCK_LIMIT; clamped = true; }
        if (Math.abs(world.z) > IN_BLOCK_LIMIT) { world.z = Math.signum(world.z) * IN_BLOCK_LIMIT; clamped = true; }
        // With nothing clamped the quantized local vector is returned as is. A clamped result is
        // rotated back and need not lie on the 1/16 grid. With identity orientation, x = 0.5
        // rounds to 8/16, exceeds 7/16 and comes back as 0.4375.
        if (!clamped) return q;
        // Rotate the clamped world vector back into the orientation's own frame.
        return new Quaternionf(orientation).conjugate().transform(world);
    }

    /** Current lift offset (blocks), sampled at the current tick. */
    public float getLiftOffset() { return liftOffsetAt(level == null ? 0L : level.getGameTime(), 0f); }

    /** Lift offset interpolated by {@code partialTicks} between the previous and the
     *  current tick. */
    public float getLiftOffset(float partialTicks) {
        // Without a level, time 0 is used. An animation with a later start then reads as its from
        // value.
        long gt = level == null ? 0L : level.getGameTime();
        // Sampling the previous and current whole ticks and blending by partialTicks keeps render
        // frames between ticks smooth.
        float prev = liftOffsetAt(gt - 1L, 0f);
        float cur = liftOffsetAt(gt, 0f);
        return prev + (cur - prev) * partialTicks;
    }

    private float liftOffsetAt(long gameTime, float partial) {
        // A negative start means settled: the value is liftToOffset whatever the time.
        if (liftStartGameTime < 0) return liftToOffset;
        float elapsed = (gameTime - liftStartGameTime) + partial;
        // A start still in the future holds the from offset until that tick.
        if (elapsed <= 0f) return liftFromOffset;
        if (elapsed >= liftDurationTicks) return liftToOffset;
        // Duration is at least 1, so this never divides by zero. Example: 0 to 2 over 20 ticks, 5
        // ticks in, gives t = 0.25. Smootherstep there is about 0.1035, so the offset is about
        // 0.207 with accel 1 and 0.5 with accel 0.
        float t = elapsed / liftDurationTicks;
        return liftFromOffset + (liftToOffset - liftFromOffset) * ease(t, liftAccel);
    }
    /** Blends linear progress with smootherstep by {@code accel}, clamped to [0, 1]. */
    private static float ease(float t, float accel) {
        // Smootherstep 6t^5 - 15t^4 + 10t^3 gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope
        // at both ends.
        float smoother = t * t * t * (t * (t * 6f - 15f) + 10f);
        // accel is clamped here, not when stored. Any stored value works: 0 or below is linear, 1
        // or above is full smootherstep.
        return t + (smoother - t) * Math.max(0f, Math.min(1f, accel));
    }

    /** The lift offset this anchor settles to once its animation elapses — also the
     *  offset it rests at when no animation is running. */
    public float getLiftToOffset() { return liftToOffset; }

    /** True while a lift animation window is still running. */
    public boolean isLiftAnimating() {
        // Without a level this is always false, even while a window is set.
        return liftStartGameTime >= 0 && level != null
                && (level.getGameTime() - liftStartGameTime) < liftDurationTicks;
    }

    /** Start a lift animation from {@code from} to {@code to} over {@code durationTicks}
     *  beginning at {@code startGameTime}; a negative start means the offset is
     *  {@code to} immediately. */
    public void setLiftAnimation(float from, float to, int durationTicks, long startGameTime, float accel) {
        this.liftFromOffset = from;
        this.liftToOffset = to;
        // Duration is floored at 1 tick so interpolation never divides by zero. A start in the
        // future delays the move until that tick.
        this.liftDurationTicks = Math.max(1, durationTicks);
        this.liftStartGameTime = startGameTime;
        this.liftAccel = accel;
        markDirtyAndBroadcast();
    }

    public boolean isHiddenAnchor() { return hiddenAnchor; }

    public void setHiddenAnchor(boolean hidden) {
        this.hiddenAnchor = hidden;
        markDirtyAndBroadcast();
    }

    public boolean isLocked() { return locked; }

    public void setLocked(boolean v) {
        this.locked = v;
        markDirtyAndBroadcast();
    }

    /** True when track smoothing must leave this anchor alone. */
    public boolean isSmoothExempt() { return locked || switchOwned || hiddenAnchor; }

    /** Set the lift axis; normalized, or world +Y if degenerate. */
    public void setLiftAxis(Vector3f axis) {
        this.liftAxis.set(axis);
        // A squared length up to 1e-9 (length about 3e-5) counts as zero and falls back to +Y
        // instead of being normalized.
        if (liftAxis.lengthSquared() > 1e-9f) liftAxis.normalize();
        else this.liftAxis.set(0f, 1f, 0f);
        markDirtyAndBroadcast();
    }
    public void setLiftBase(Vector3f base) {
        this.liftBase.set(base);
        markDirtyAndBroadcast();
    }

    /** Settle the lift at {@code offset} with no animation. */
    public void setLiftSettled(float offset) {
        this.liftFromOffset = offset;
        this.liftToOffset = offset;
        this.liftDurationTicks = 1;
        // A start of -1 makes liftOffsetAt return the offset directly, whatever the game time.
        this.liftStartGameTime = -1L;
        markDirtyAndBroadcast();
    }

    // ---- Rotational tilt ----
    public Vector3f getTiltPivot() { return new Vector3f(tiltPivot); }
    public Vector3f getTiltAxis() { return new Vector3f(tiltAxis); }

    /** Activate tilt with the given pivot, rest offset from the pivot and rotation axis
     *  (normalized unless degenerate). */
    public void setTiltFrame(Vector3f pivot, Vector3f restOffset, Vector3f axis) {
        this.tiltActive = true;
        this.tiltPivot.set(pivot);
        this.tiltRestOffset.set(restOffset);
        this.tiltAxis.set(axis);
        // An axis with squared length up to 1e-9 is stored as given, not normalized.
        if (tiltAxis.lengthSquared() > 1e-9f) tiltAxis.normalize();
        markDirtyAndBroadcast();
    }
    /** Seed the settled (non-animating) tilt angle (radians). */
    public void setTiltSettled(float angleRad) {
        this.tiltFromAngle = angleRad;
        this.tiltToAngle = angleRad;
        this.tiltDurationTicks = 1;
        this.tiltStartGameTime = -1L;
        markDirtyAndBroadcast();
    }
    /** Start tilt animation: rotate {@code fromRad → toRad} over {@code durationTicks}.
     *  {@code startGameTime < 0} snaps. {@code accel} shapes the ease (same convention
     *  as {@link #setLiftAnimation}). */
    public void setTiltAnimation(float fromRad, float toRad, int durationTicks,
                                 long startGameTime, float accel) {
        this.tiltFromAngle = fromRad;
        this.tiltToAngle = toRad;
        this.tiltDurationTicks = Math.max(1, durationTicks);
        this.tiltStartGameTime = startGameTime;
        this.tiltAccel = accel;
        markDirtyAndBroadcast();
    }
    /** Target tilt angle to settle at once the window elapses. */
    public float getTiltToAngle() { return tiltToAngle; }
    /** True while a tilt rotation window is still running. */
    public boolean isTiltAnimating() {
        return tiltStartGameTime >= 0 && level != null
                && (level.getGameTime() - tiltStartGameTime) < tiltDurationTicks;
    }
    private float tiltAngleAt(long gameTime, float partial) {
        if (tiltStartGameTime < 0) return tiltToAngle;
        float elapsed = (gameTime - tiltStartGameTime) + partial;
        if (elapsed <= 0f) return tiltFromAngle;
        if (elapsed >= tiltDurationTicks) return tiltToAngle;
        float t = elapsed / tiltDurationTicks;
        return tiltFromAngle + (tiltToAngle - tiltFromAngle) * ease(t, tiltAccel);
    }
    /** Current tilt angle (radians), sampled at the current tick. */
    public float getTiltAngle() { return tiltAngleAt(level == null ? 0L : level.getGameTime(), 0f); }
    /** Tilt angle interpolated by {@code partialTicks} between the previous and the
     *  current tick. */
    public float getTiltAngle(float partialTicks) {
        long gt = level == null ? 0L : level.getGameTime();
        float prev = tiltAngleAt(gt - 1L, 0f);
        float cur = tiltAngleAt(gt, 0f);
        return prev + (cur - prev) * partialTicks;
    }
    /** World position for the given tilt angle: the rest offset rotated about
     *  {@link #tiltAxis}, added to the pivot. */
    private Vector3f tiltSplinePoint(float angleRad) {
        // The rotation is about an axis through the pivot. Example: rest offset (1, 0, 0), axis
        // +Y, angle pi/2 gives (0, 0, -1) before the pivot is added.
        Vector3f v = new Vector3f(tiltRestOffset)
                .rotateAxis(angleRad, tiltAxis.x, tiltAxis.y, tiltAxis.z);
        return v.add(tiltPivot);
    }
    /** The orientation with the current tilt about {@link #tiltAxis} applied;
     *  the plain orientation when tilt is inactive. */
    public Quaternionf animatedOrientation() { return animatedOrientationAt(getTiltAngle()); }
    /** Partial-tick variant of {@link #animatedOrientation()}. */
    public Quaternionf animatedOrientation(float partialTicks) {
        return animatedOrientationAt(getTiltAngle(partialTicks));
    }
    private Quaternionf animatedOrientationAt(float angleRad) {
        if (!tiltActive) return getOrientation();
        Quaternionf rot = new Quaternionf().rotationAxis(
                angleRad, tiltAxis.x, tiltAxis.y, tiltAxis.z);
        // rot times orientation applies the orientation first, then the tilt about the world-space
        // tilt axis. The result goes to a new quaternion, so the stored orientation is unchanged.
        return rot.mul(this.orientation, new Quaternionf());
    }

    // Refresh block light on load.
    @Override public void onLoad() {
        super.onLoad();
        if (level != null) level.getLightEngine().checkBlock(getBlockPos());
    }

    // ---- Getters / mutators ----

    public Quaternionf getOrientation() {
        // A copy, so callers cannot change the stored orientation in place.
        return new Quaternionf(orientation);
    }

    public AnchorSegmentType getSegmentType() { return segmentType; }

    public float getTargetSpeed() { return targetSpeed; }

    public float getBrakeStrength() { return brakeStrength; }

    public float getLaunchThreshold() { return launchThreshold; }
    public float getLaunchAccel() { return launchAccel; }
    public LaunchCurve.Profile getLaunchProfile() { return launchProfile; }

    public float getFrictionScale() { return frictionScale; }

    public boolean isPowerFollowsBehind() { return powerFollowsBehind; }

    public boolean isFlumeSection() { return flumeSection; }

    public boolean isReverse() { return reverse; }

    public String getLabel() { return label; }

    public float getTangentMagnitudeScale() { return tangentMagnitudeScale; }

    public void setOrientation(Quaternionf q) {
        // Copied and normalized, so the caller's quaternion is not shared and later rotations stay
        // pure.
        this.orientation = new Quaternionf(q).normalize();
        markDirtyAndBroadcast();
    }

    /**
     * This overload changes only type and speed. Reverse, brake, launch, friction and flume
     * settings keep their current values.
     */
    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed) {
        this.segmentType = type;
        this.targetSpeed = targetSpeed;
        markDirtyAndBroadcast();
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse) {
        this.segmentType = type;
        this.targetSpeed = targetSpeed;
        this.reverse = reverse;
        markDirtyAndBroadcast();
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse, float brakeStrength) {
        // Each shorter overload fills the missing arguments from the current fields and delegates,
        // ending in the full form below.
        setSegmentConfig(type, targetSpeed, reverse, brakeStrength, this.launchThreshold);
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse, float brakeStrength, float launchThreshold) {
        setSegmentConfig(type, targetSpeed, reverse, brakeStrength, launchThreshold,
                this.frictionScale, this.powerFollowsBehind, this.launchAccel);
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse, float brakeStrength, float launchThreshold, float frictionScale, boolean powerFollowsBehind, float launchAccel) {
        setSegmentConfig(type, targetSpeed, reverse, brakeStrength, launchThreshold,
                frictionScale, powerFollowsBehind, launchAccel, this.flumeSection);
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse, float brakeStrength, float launchThreshold, float frictionScale, boolean powerFollowsBehind, float launchAccel, boolean flumeSection) {
        setSegmentConfig(type, targetSpeed, reverse, brakeStrength, launchThreshold,
                frictionScale, powerFollowsBehind, launchAccel, flumeSection, this.launchProfile);
    }

    public void setSegmentConfig(AnchorSegmentType type, float targetSpeed, boolean reverse, float brakeStrength, float launchThreshold, float frictionScale, boolean powerFollowsBehind, float launchAccel, boolean flumeSection, LaunchCurve.Profile launchProfile) {
        this.segmentType = type;
        this.targetSpeed = targetSpeed;
        this.reverse = reverse;
        // Setters and loadAdditional share these clamp helpers, so set and loaded values obey the
        // same ranges.
        this.brakeStrength = clampBrakeStrength(brakeStrength);
        this.launchThreshold = clampLaunchThreshold(launchThreshold);
        this.frictionScale = clampFrictionScale(frictionScale);
        this.powerFollowsBehind = powerFollowsBehind;
        this.launchAccel = clampLaunchAccel(launchAccel);
        // A null profile falls back to CONSTANT, which is also the value left out of the tag.
        this.launchProfile = launchProfile == null ? LaunchCurve.Profile.CONSTANT : launchProfile;
        // The flume flag is dropped for any type but NORMAL, even when requested.
        this.flumeSection = flumeSection && type == AnchorSegmentType.NORMAL;
        markDirtyAndBroadcast();
    }

    private static float clampBrakeStrength(float s) {
        // NaN or infinity resets to the default. Otherwise the strength is held in [0, 1].
        if (!Float.isFinite(s)) {
            return DEFAULT_BRAKE_STRENGTH;
        }
        return Math.max(0f, Math.min(1f, s));
    }

    private static float clampLaunchAccel(float a) {
        // Non-finite or non-positive input becomes 0, which is the default. Larger values cap at
        // 40. Example: -3 gives 0 and 55 gives 40.
        if (!Float.isFinite(a) || a <= 0f) {
            return 0.0f;
        }
        return Math.min(MAX_LAUNCH_ACCEL, a);
    }

    private static float clampFrictionScale(float f) {
        if (!Float.isFinite(f)) {
            return DEFAULT_FRICTION_SCALE;
        }
        // Held in [0, 10]. NaN or infinity gives the default of 1.
        return Math.max(MIN_FRICTION_SCALE, Math.min(MAX_FRICTION_SCALE, f));
    }

    private static float clampLaunchThreshold(float t) {
        if (!Float.isFinite(t)) {
            return DEFAULT_LAUNCH_THRESHOLD;
        }
        // Held in [0, 20]. NaN or infinity gives the default of 1.
        return Math.max(0f, Math.min(MAX_LAUNCH_THRESHOLD, t));
    }

    public void setLabel(String label) {
        // Truncated to 64 UTF-16 chars. Null is stored as the empty string.
        if (label != null && label.length() > 64) label = label.substring(0, 64);
        this.label = label == null ? "" : label;
        markDirtyAndBroadcast();
    }

    public void setTangentMagnitudeScale(float scale) {
        // Example: 0.1 becomes 0.2 and 5 becomes 3.
        this.tangentMagnitudeScale = Math.max(MIN_TANGENT_SCALE, Math.min(MAX_TANGENT_SCALE, scale));
        markDirtyAndBroadcast();
    }

    private void markDirtyAndBroadcast() {
        setChanged();
        // Client-side calls only mark the entity changed. On the server, UPDATE_CLIENTS sends this
        // entity's update packet to watching clients.
        if (level instanceof ServerLevel sl) {
            BlockState state = getBlockState();
            sl.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
            // Hidden anchors skip support refresh and ride stats invalidation.
            if (hiddenAnchor) return;
            // After clients are told, supports along connections at this position are refreshed
            // and ride stats for it invalidated. Every setter reaches this through
            // markDirtyAndBroadcast.
            refreshSupportsAlongConnections(sl);
            RideStats.get(sl).invalidate(sl, getBlockPos());
        }
    }

    private void refreshSupportsAlongConnections(ServerLevel sl) {
        TrackGraph graph = TrackGraph.get(sl);
        if (graph == null) return;
        for (TrackConnection conn : graph.findConnectionsAt(getBlockPos())) {
            WoodenSupportMask.refreshNearConnection(sl, conn);
        }
    }

    // ---- NBT persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Most values are written only when they differ from their defaults, and loadAdditional
        // restores the default for each missing key. A default assumed here must match the one
        // assumed there. getUpdateTag reuses this output for client sync.
        super.saveAdditional(tag, registries);
        tag.putFloat("orientation_x", orientation.x());
        tag.putFloat("orientation_y", orientation.y());
        tag.putFloat("orientation_z", orientation.z());
        tag.putFloat("orientation_w", orientation.w());
        tag.putString(TAG_SEGMENT_TYPE, segmentType.name());
        tag.putFloat(TAG_TARGET_SPEED, targetSpeed);
        if (brakeStrength != DEFAULT_BRAKE_STRENGTH) tag.putFloat(TAG_BRAKE_STRENGTH, brakeStrength);
        if (launchThreshold != DEFAULT_LAUNCH_THRESHOLD) tag.putFloat(TAG_LAUNCH_THRESHOLD, launchThreshold);
        if (launchAccel != DEFAULT_LAUNCH_ACCEL) tag.putFloat(TAG_LAUNCH_ACCEL, launchAccel);
        if (launchProfile != LaunchCurve.Profile.CONSTANT) tag.putString(TAG_LAUNCH_PROFILE, launchProfile.serializedName());
        if (frictionScale != DEFAULT_FRICTION_SCALE) tag.putFloat(TAG_FRICTION_SCALE, frictionScale);
        if (flumeSection) tag.putBoolean(TAG_FLUME_SECTION, true);
        if (powerFollowsBehind) tag.putBoolean(TAG_POWER_FOLLOWS_BEHIND, true);
        if (!label.isEmpty()) tag.putString(TAG_LABEL, label);
        if (tangentMagnitudeScale != DEFAULT_TANGENT_SCALE) tag.putFloat(TAG_TANGENT_SCALE, tangentMagnitudeScale);
        if (reverse) tag.putBoolean(TAG_REVERSE, true);
        if (localOffset.lengthSquared() != 0f) {
            tag.putFloat("localOffset_x", localOffset.x);
            tag.putFloat("localOffset_y", localOffset.y);
            tag.putFloat("localOffset_z", localOffset.z);
        }
        // Lift is written while an animation start is set or the settled target is non-zero. A
        // lift settled at 0 is left out and loads back as settled 0. liftFromOffset only matters
        // while liftStartGameTime >= 0.
        if (liftStartGameTime >= 0 || liftToOffset != 0f) {
            tag.putFloat(TAG_LIFT_TO, liftToOffset);
            tag.putFloat(TAG_LIFT_TO + "_from", liftFromOffset);
            tag.putLong(TAG_LIFT_TO + "_start", liftStartGameTime);
            tag.putInt(TAG_LIFT_TO + "_dur", liftDurationTicks);
            tag.putFloat(TAG_LIFT_TO + "_accel", liftAccel);
        }
        // The default axis is exactly +Y, so only a different axis is written. Loading without
        // these keys restores +Y.
        if (liftAxis.x != 0f || liftAxis.y != 1f || liftAxis.z != 0f) {
            tag.putFloat("liftTo_ax", liftAxis.x);
            tag.putFloat("liftTo_ay", liftAxis.y);
            tag.putFloat("liftTo_az", liftAxis.z);
        }
        if (liftBase.lengthSquared() != 0f) {
            tag.putFloat("liftTo_bx", liftBase.x);
            tag.putFloat("liftTo_by", liftBase.y);
            tag.putFloat("liftTo_bz", liftBase.z);
        }
        if (hiddenAnchor) tag.putBoolean("hiddenAnchor", true);
        if (locked) tag.putBoolean("locked", true);
        if (switchOwned) {
            tag.putBoolean("switchOwned", true);
            if (ownerController != null) tag.putLong("switchOwner", ownerController.asLong());
        }
        // Tilt state is written as one group, and only while tilt is active.
        if (tiltActive) {
            tag.putBoolean("tiltActive", true);
            tag.putFloat("tiltPx", tiltPivot.x);
            tag.putFloat("tiltPy", tiltPivot.y);
            tag.putFloat("tiltPz", tiltPivot.z);
            tag.putFloat("tiltRx", tiltRestOffset.x);
            tag.putFloat("tiltRy", tiltRestOffset.y);
            tag.putFloat("tiltRz", tiltRestOffset.z);
            tag.putFloat("tiltAx", tiltAxis.x);
            tag.putFloat("tiltAy", tiltAxis.y);
            tag.putFloat("tiltAz", tiltAxis.z);
            tag.putFloat("tiltFrom", tiltFromAngle);
            tag.putFloat("tiltTo", tiltToAngle);
            tag.putLong("tiltStart", tiltStartGameTime);
            tag.putInt("tiltDur", tiltDurationTicks);
            tag.putFloat("tiltAccel", tiltAccel);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Orientation is read before the offsets because the heightOffset conversion below rotates
        // by it.
        if (tag.contains("orientation_w")) {
            this.orientation = new Quaternionf(
                    tag.getFloat("orientation_x"), tag.getFloat("orientation_y"),
                    tag.getFloat("orientation_z"), tag.getFloat("orientation_w")).normalize();
        }
        if (tag.contains(TAG_SEGMENT_TYPE)) {
            try {
                // An unknown constant name falls back to NORMAL instead of failing the load.
                this.segmentType = AnchorSegmentType.valueOf(tag.getString(TAG_SEGMENT_TYPE));
            } catch (IllegalArgumentException ignored) {
                this.segmentType = AnchorSegmentType.NORMAL;
            }
        }
        // Without a saved speed, the current value is kept.
        if (tag.contains(TAG_TARGET_SPEED)) {
            this.targetSpeed = tag.getFloat(TAG_TARGET_SPEED);
        }
        this.brakeStrength = tag.contains(TAG_BRAKE_STRENGTH)
                ? clampBrakeStrength(tag.getFloat(TAG_BRAKE_STRENGTH))
                : DEFAULT_BRAKE_STRENGTH;
        this.launchThreshold = tag.contains(TAG_LAUNCH_THRESHOLD)
                ? clampLaunchThreshold(tag.getFloat(TAG_LAUNCH_THRESHOLD))
                : DEFAULT_LAUNCH_THRESHOLD;
        this.launchAccel = tag.contains(TAG_LAUNCH_ACCEL)
                ? clampLaunchAccel(tag.getFloat(TAG_LAUNCH_ACCEL))
                : DEFAULT_LAUNCH_ACCEL;
        this.launchProfile = tag.contains(TAG_LAUNCH_PROFILE)
                ? LaunchCurve.Profile.byName(tag.getString(TAG_LAUNCH_PROFILE))
                : LaunchCurve.Profile.CONSTANT;
        this.frictionScale = tag.contains(TAG_FRICTION_SCALE)
                ? clampFrictionScale(tag.getFloat(TAG_FRICTION_SCALE))
                : DEFAULT_FRICTION_SCALE;
        this.powerFollowsBehind = tag.contains(TAG_POWER_FOLLOWS_BEHIND)
                && tag.getBoolean(TAG_POWER_FOLLOWS_BEHIND);
        this.flumeSection = tag.contains(TAG_FLUME_SECTION)
                && tag.getBoolean(TAG_FLUME_SECTION);
        this.label = tag.contains(TAG_LABEL) ? tag.getString(TAG_LABEL) : "";
        this.tangentMagnitudeScale = tag.contains(TAG_TANGENT_SCALE)
                ? Math.max(MIN_TANGENT_SCALE, Math.min(MAX_TANGENT_SCALE, tag.getFloat(TAG_TANGENT_SCALE)))
                : DEFAULT_TANGENT_SCALE;
        this.reverse = tag.contains(TAG_REVERSE) && tag.getBoolean(TAG_REVERSE);
        if (tag.contains("localOffset_x")) {
            this.localOffset.set(tag.getFloat("localOffset_x"), tag.getFloat("localOffset_y"),
                    tag.getFloat("localOffset_z"));
        } else if (tag.contains(TAG_HEIGHT_OFFSET)) {
            // Older saves stored a world-Y height; convert it into the orientation's frame.
            float h = tag.getFloat(TAG_HEIGHT_OFFSET);
            // The conjugate undoes the rotation splinePoint applies, so the world shift stays
            // straight up. With identity orientation a saved height of 0.5 becomes local (0, 0.5,
            // 0).
            this.localOffset.set(new Quaternionf(orientation).conjugate()
                    .transform(new Vector3f(0f, h, 0f)));
        } else {
            this.localOffset.set(0f, 0f, 0f);
        }
        if (tag.contains(TAG_LIFT_TO)) {
            this.liftToOffset = tag.getFloat(TAG_LIFT_TO);
            // Without a `from` value the lift settles at `to`.
            this.liftFromOffset = tag.contains(TAG_LIFT_TO + "_from")
                    ? tag.getFloat(TAG_LIFT_TO + "_from") : this.liftToOffset;
            // A missing start means the lift is settled at its to offset.
            this.liftStartGameTime = tag.contains(TAG_LIFT_TO + "_start")
                    ? tag.getLong(TAG_LIFT_TO + "_start") : -1L;
            this.liftDurationTicks = tag.contains(TAG_LIFT_TO + "_dur")
                    ? Math.max(1, tag.getInt(TAG_LIFT_TO + "_dur")) : 1;
            this.liftAccel = tag.contains(TAG_LIFT_TO + "_accel")
                    ? tag.getFloat(TAG_LIFT_TO + "_accel") : 1f;
        } else {
            this.liftToOffset = 0f;
            this.liftFromOffset = 0f;
            this.liftStartGameTime = -1L;
            this.liftDurationTicks = 1;
            this.liftAccel = 1f;
        }
        // No saved axis → vertical.
        if (tag.contains("liftTo_ax")) {
            this.liftAxis.set(tag.getFloat("liftTo_ax"), tag.getFloat("liftTo_ay"), tag.getFloat("liftTo_az"));
            // Same degenerate-axis rule as setLiftAxis.
            if (liftAxis.lengthSquared() > 1e-9f) liftAxis.normalize(); else liftAxis.set(0f, 1f, 0f);
        } else {
            this.liftAxis.set(0f, 1f, 0f);
        }
        if (tag.contains("liftTo_bx")) {
            this.liftBase.set(tag.getFloat("liftTo_bx"), tag.getFloat("liftTo_by"), tag.getFloat("liftTo_bz"));
        } else {
            this.liftBase.set(0f, 0f, 0f);
        }
        this.hiddenAnchor = tag.contains("hiddenAnchor") && tag.getBoolean("hiddenAnchor");
        this.locked = tag.contains("locked") && tag.getBoolean("locked");
        this.switchOwned = tag.contains("switchOwned") && tag.getBoolean("switchOwned");
        // The owner position is restored only for switch-owned anchors.
        this.ownerController = switchOwned && tag.contains("switchOwner")
                ? BlockPos.of(tag.getLong("switchOwner")) : null;

        this.tiltActive = tag.contains("tiltActive") && tag.getBoolean("tiltActive");
        if (tiltActive) {
            this.tiltPivot.set(tag.getFloat("tiltPx"), tag.getFloat("tiltPy"), tag.getFloat("tiltPz"));
            this.tiltRestOffset.set(tag.getFloat("tiltRx"), tag.getFloat("tiltRy"), tag.getFloat("tiltRz"));
            this.tiltAxis.set(tag.getFloat("tiltAx"), tag.getFloat("tiltAy"), tag.getFloat("tiltAz"));
            if (tiltAxis.lengthSquared() > 1e-9f) tiltAxis.normalize();
            this.tiltFromAngle = tag.getFloat("tiltFrom");
            this.tiltToAngle = tag.getFloat("tiltTo");
            this.tiltStartGameTime = tag.contains("tiltStart") ? tag.getLong("tiltStart") : -1L;
            this.tiltDurationTicks = tag.contains("tiltDur")
                    ? Math.max(1, tag.getInt("tiltDur")) : 1;
            this.tiltAccel = tag.contains("tiltAccel") ? tag.getFloat("tiltAccel") : 1f;
        }
    }

    // ---- Client sync ----

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reusing saveAdditional gives clients the same fields as a save.
        // ClientboundBlockEntityDataPacket.create(this) builds its payload from this tag.
        saveAdditional(tag, registries);
        return tag;
    }
}
