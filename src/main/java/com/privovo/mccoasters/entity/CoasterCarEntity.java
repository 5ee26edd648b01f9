package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.ClientConfig;
import com.privovo.mccoasters.ClientHooks;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.collision.ObbBlockResolver;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.item.TrackCouplerItem;
import com.privovo.mccoasters.math.GForce;
import com.privovo.mccoasters.math.QuatPack;
import com.privovo.mccoasters.math.RapidsWobble;
import com.privovo.mccoasters.math.Reconciliation;
import com.privovo.mccoasters.math.SpinDynamics;
import com.privovo.mccoasters.math.WaterFlowTime;
import com.privovo.mccoasters.network.SelectSeatPacket;
import com.privovo.mccoasters.network.UpdateSeatAssignmentPacket;
import com.privovo.mccoasters.track.CartDesigns;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DockState;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.DropTrackRouting;
import com.privovo.mccoasters.track.LaunchDir;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.RunProfile;
import com.privovo.mccoasters.track.SegmentPower;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SlideTrackRouting;
import com.privovo.mccoasters.track.SlideTrackState;
import com.privovo.mccoasters.track.TiltState;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TiltTrackRouting;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.TurntableState;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import com.privovo.mccoasters.track.TurntableTrackRouting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A coaster car on the track. The lead car of a train runs the whole train on the server each
 * tick: forces and segment actuators, machines, the move along every car's {@link CoasterCarPath},
 * crashes and contacts, spinning bearings, telemetry, and the synced state the client draws from.
 * Followers keep their own path, moved by the lead by the same distance.
 *
 * <p>On the client a car has no path of its own: each tick it adopts the synced pose, spins and
 * felt G, and between server updates it runs on at the synced speed, easing the corrections away.
 */
public class CoasterCarEntity extends Entity {

    // --- Synced data ---
    /** The coaster type's serialized name. */
    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
    /** Stamped design name, "" when unstamped. */
    private static final EntityDataAccessor<String> DATA_DESIGN =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
    /** The lead's UUID, "" when this car leads. */
    private static final EntityDataAccessor<String> DATA_LEAD =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
    /** The car's place in its train (0 = the lead) and the train's number of cars. */
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SIZE =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.INT);
    /** Body orientation, {@link QuatPack}. */
    private static final EntityDataAccessor<Long> DATA_ORIENT =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    /** Train speed in blocks a second along the path. */
    private static final EntityDataAccessor<Float> DATA_VEL =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.FLOAT);
    /** The path frame: connection ends, the anchor counted from, and the arc (negative = none). */
    private static final EntityDataAccessor<Long> DATA_CONN_A =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_CONN_B =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_FROM =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_ARC =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.FLOAT);
    /** Bearing angles, {@link BearingSpinSync} (slots 0-3 and 4-7). */
    private static final EntityDataAccessor<Long> DATA_SPIN0 =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_SPIN1 =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);
    /** A rapids raft's turn about the car's up axis, in degrees. */
    private static final EntityDataAccessor<Float> DATA_RAFT =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.FLOAT);
    /** Last felt lateral (high 32 bits) and longitudinal G (low 32 bits) as float bits. */
    private static final EntityDataAccessor<Long> DATA_FELT =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);

    /** One server tick, in seconds. */
    private static final float DT = 0.05f;
    /** Train speed (m/s) under which a train counts as parked. */
    private static final float PARKED_SPEED = 0.05f;
    /** Rider input: W pushes up to PUSH_MAX, S slows (m/s², m/s). */
    private static final float PUSH_ACCEL = 2f, PUSH_MAX = 4f, SLOW_DECEL = 4f;
    /** How hard flowing water carries a water-ride boat up to the flow speed (m/s²). */
    private static final float FLOW_ACCEL = 1f;
    /** A seated rider's weight on a spinning part, in voxel cells. */
    private static final float RIDER_CELLS = 200f;
    /** Felt vertical G below which a tick counts as airtime. */
    private static final float AIRTIME_G = 0.1f;
    /** Entering water faster than this (m/s) splashes. */
    private static final float SPLASH_SPEED = 5f;
    /**
     * A block or wreck stops the train when it pushes back this deep (blocks) against the motion:
     * along a push-out normal whose dot with the motion is below IMPACT_FACING, so a face ahead
     * counts, and the ground under the car or a wall beside it does not.
     */
    private static final double IMPACT_DEPTH = 0.02, IMPACT_FACING = -0.5;
    /** Longest move (blocks) tested at once against the world: under the 0.35 a block at rail height overlaps a body. */
    private static final float MAX_STEP = 0.25f;
    /** Parking on a platform: done within this distance (blocks) below this speed (m/s). */
    private static final float PARK_EPS = 0.05f, PARK_SPEED = 0.3f;
    /** How far (blocks) a seat may lie off the player's view ray and still be picked. */
    private static final double SEAT_PICK_RADIUS = 0.8;
    /** Share of the way to the target bob that the client's bob scale moves each tick. */
    private static final float BOB_EASE = 0.1f;

    // False while Entity's constructor runs, before this class's fields exist.
    private final boolean constructed;

    /** The live place on the track; server only (the client reads the synced frame). */
    @Nullable private CoasterCarPath path;
    /** Arc distance behind the lead and the train's length (server). */
    private float trainOffset;
    private float trainLength;
    /** Whether an item was spent on the car, so taking it away gives one back. */
    private boolean paidFor = true;

    /** Body orientation this tick and last tick, for the renderer's interpolation. */
    private final Quaternionf orient = new Quaternionf();
    private final Quaternionf prevOrient = new Quaternionf();
    /** Client: whether a synced frame has arrived, so the car has a pose to draw. */
    private boolean hasPose;
    /** Client render smoothing, written by the renderer. */
    public float bendLeanSmoothed;

    /** Seat per rider, on both sides. */
    private final Map<UUID, Integer> seats = new HashMap<>();

    /** Bearing spin per partition part, in the renderer's degrees and degrees a tick. */
    private final float[] spinDeg = new float[CartDesign.MAX_BEARINGS];
    private final float[] spinRate = new float[CartDesign.MAX_BEARINGS];
    // The raft's spin (degrees and degrees a tick), the rapids bob scale now and a tick ago, the
    // last felt G the bearings were driven by, and whether the car was in water last tick.
    private float raftDeg, raftRate;
    private float bobScale, prevBobScale;
    private float feltLat, feltLong;
    private boolean wasWet;
    /** The ride this lead is timing, for this session. */
    @Nullable private BlockPos timingRoot;

    /** Made through the entity type, for a car placed by the item or loaded from a save. */
    public CoasterCarEntity(EntityType<? extends CoasterCarEntity> type, Level level) {
        super(type, level);
        // Blocks may be placed into the space the car takes up.
        blocksBuilding = false;
        // Set before the setPos below, because makeBoundingBox only looks up the real hitbox once
        // this flag is true.
        this.constructed = true;
        // Rebuilds the bounding box now that the hitbox can be resolved.
        setPos(getX(), getY(), getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A fresh car leads a train of one and has no path frame yet (arc -1).
        builder.define(DATA_TYPE, CoasterType.DEFAULT.serializedName());
        builder.define(DATA_DESIGN, "");
        builder.define(DATA_LEAD, "");
        builder.define(DATA_INDEX, 0);
        builder.define(DATA_SIZE, 1);
        builder.define(DATA_ORIENT, QuatPack.pack(new Quaternionf()));
        builder.define(DATA_VEL, 0f);
        builder.define(DATA_CONN_A, 0L);
        builder.define(DATA_CONN_B, 0L);
        builder.define(DATA_FROM, 0L);
        builder.define(DATA_ARC, -1f);
        builder.define(DATA_SPIN0, 0L);
        builder.define(DATA_SPIN1, 0L);
        builder.define(DATA_RAFT, 0f);
        builder.define(DATA_FELT, 0L);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Seeds the client's base position from the spawn position. Otherwise the first client
        // ticks would place the car near the world origin until the server's first update.
        basePosX = getX();
        basePosY = getY();
        basePosZ = getZ();
    }

    // ---- Train membership ---------------------------------------------------------------------

    /** Live cars of the train led by {@code leadUuid} near {@code near}: the lead first, then by index. */
    public static List<CoasterCarEntity> findTrainMembers(ServerLevel level, UUID leadUuid, CoasterCarEntity near) {
        // The reach covers the whole train from any of its cars, with room to spare on curves. For
        // example, a train 10 blocks long is searched 20.5 blocks around the car.
        double reach = near.trainLength * 1.25 + 8.0;
        List<CoasterCarEntity> cars = new ArrayList<>(level.getEntitiesOfClass(CoasterCarEntity.class,
                near.getBoundingBox().inflate(reach), c -> !c.isRemoved() && leadUuid.equals(c.leadUuid())));
        // false sorts before true, so the lead itself comes first.
        cars.sort(Comparator.comparing((CoasterCarEntity c) -> !c.getUUID().equals(leadUuid))
                .thenComparingInt(CoasterCarEntity::positionIndex));
        return cars;
    }

    // The synced lead string last parsed and its UUID, so it is parsed once per change.
    private String leadParsedFrom = "";
    private UUID leadParsed;

    /** The lead's UUID; this car's own when it leads. */
    public UUID leadUuid() {
        String s = entityData.get(DATA_LEAD);
        if (s.isEmpty()) return getUUID();
        if (!s.equals(leadParsedFrom)) {
            leadParsed = UUID.fromString(s);
            leadParsedFrom = s;
        }
        return leadParsed;
    }

    /** Whether this car leads its train, and so moves it on the server. */
    private boolean isLead() { return entityData.get(DATA_LEAD).isEmpty(); }

    /** The car's place in its train, 0 for the lead. */
    public int positionIndex() { return entityData.get(DATA_INDEX); }

    /** The number of cars in the train. */
    public int trainSize() { return entityData.get(DATA_SIZE); }

    /** Arc distance from the lead to the last car (server only; 0 for a train of one). */
    public float trainLength() { return trainLength; }

    /** Joins a train: {@code lead} null = this car leads; its index and the train's size. */
    public void setTrainMembership(@Nullable UUID lead, int index, int size) {
        // A car naming itself as lead is stored as "" too, so isLead holds for it.
        entityData.set(DATA_LEAD, lead == null || lead.equals(getUUID()) ? "" : lead.toString());
        entityData.set(DATA_INDEX, index);
        entityData.set(DATA_SIZE, size);
    }

    /**
     * Sets how far behind the lead the car sits, for a caller that has already put its path there;
     * the lead re-seats a car only when this differs from the spacing's offset.
     */
    public void setTrainOffset(float offset) { trainOffset = offset; }

    /** This car's coupling spacing, its design's link spacing. */
    public float carSpacing() { return effectiveDesign().linkSpacing(); }

    // ---- Path -----------------------------------------------------------------------------------

    /** Puts a fresh car at rest on the track as a train of one. */
    public void initPath(TrackConnection connection, BlockPos fromAnchor, float arcLength) {
        setTrainMembership(null, 0, 1);
        trainOffset = 0f;
        trainLength = 0f;
        placeOn(new CoasterCarPath(connection, fromAnchor, arcLength, 0f));
    }

    /** Re-seats the car at {@code frame} moving at {@code velocity}. */
    public void initPathFromFrame(CoasterCarPath.CarFrame frame, float velocity) {
        placeOn(new CoasterCarPath(frame.connection(), frame.fromAnchor(), frame.arcLength(), velocity));
    }

    /** Takes {@code p} as the car's path, poses the car on it and syncs the new frame. */
    private void placeOn(CoasterCarPath p) {
        path = p;
        CoasterCarPath.Sample s = p.sample(level());
        // Without geometry the car keeps its old pose; the frame is still synced.
        if (s != null) {
            applyPose(s);
            // A placed car appears at once, not turning in from its old pose.
            prevOrient.set(orient);
        }
        publish();
    }

    /** A copy of the car's path; on the client, rebuilt from the synced frame (null when none). */
    @Nullable
    public CoasterCarPath pathSnapshot() {
        // A copy, so the caller can walk or move it without moving the car.
        if (!level().isClientSide) return path == null ? null : path.copy();
        CoasterCarPath.CarFrame f = effectiveCurrentFrame();
        return f == null ? null : new CoasterCarPath(f.connection(), f.fromAnchor(), f.arcLength(), entityData.get(DATA_VEL));
    }

    /** The live path (server); its velocity is the train's when called on the lead. */
    @Nullable
    public CoasterCarPath livePath() { return path; }

    /** The car's track frame: the live path on the server, the synced one on the client. */
    @Nullable
    public CoasterCarPath.CarFrame effectiveCurrentFrame() {
        if (!level().isClientSide) return path == null ? null : path.frame();
        // The arc stays at its -1 default until the server has published a path.
        if (entityData.get(DATA_ARC) < 0f) return null;
        return new CoasterCarPath.CarFrame(
                new TrackConnection(BlockPos.of(entityData.get(DATA_CONN_A)), BlockPos.of(entityData.get(DATA_CONN_B))),
                BlockPos.of(entityData.get(DATA_FROM)), entityData.get(DATA_ARC));
    }

    /** The train speed in blocks a second (signed, + = car forward). */
    public float effectiveLeadVelocity() {
        // On the server a follower's path carries the train's speed too: the lead sets it each
        // tick.
        if (!level().isClientSide) return path == null ? 0f : path.velocity();
        return entityData.get(DATA_VEL);
    }

    /** The train is on the track and at rest. */
    public boolean isParked() {
        return (level().isClientSide ? hasPose : path != null) && Math.abs(effectiveLeadVelocity()) < PARKED_SPEED;
    }

    // ---- Orientation and render state ---------------------------------------------------------

    /** The body orientation (a copy): local -Z forward, +Y up. */
    public Quaternionf renderOrientation() { return new Quaternionf(orient); }

    /** The body orientation a tick earlier (a copy), to interpolate from. */
    public Quaternionf prevRenderOrientation() { return new Quaternionf(prevOrient); }

    /** Whether the car has a pose to draw: a synced frame on the client, a path on the server. */
    public boolean hasRenderPose() { return level().isClientSide ? hasPose : path != null; }

    /** Client: how much of the rapids bob to draw, 0 to 1, eased in and out; and a tick earlier. */
    public float bobScale() { return bobScale; }
    public float prevBobScale() { return prevBobScale; }
    /** A rapids raft's turn (degrees) and its rate (degrees a tick), for the renderer. */
    public float raftSpinDeg() { return raftDeg; }
    public float raftSpinRate() { return raftRate; }

    /** The seat, hitbox, raise and mass layout of the car's coaster type. */
    public CartLayout cartLayout() { return CartLayouts.forType(coasterType()); }

    /** How far an inverted car drops below the rail so its top clears it. */
    public float hangOffset() {
        derive();
        return hang;
    }

    /** The collision box, lifted by the layout raise and lowered by the hang. */
    public CartHitbox.HitboxShape hitbox() {
        derive();
        return box;
    }

    // ---- Type and design --------------------------------------------------------------------

    /** The car's coaster type; an unknown synced name reads as the default. */
    public CoasterType coasterType() {
        return CoasterType.byName(entityData.get(DATA_TYPE), CoasterType.DEFAULT);
    }

    /** Sets the coaster type, which picks the preset design and the layout. */
    public void setCoasterType(CoasterType type) { entityData.set(DATA_TYPE, type.serializedName()); }

    /** The stamped design name, "" when unstamped. */
    public String designName() { return entityData.get(DATA_DESIGN); }

    /** Stamps a design by name; null or "" unstamps, so the layout's or preset design applies. */
    public void setDesignName(@Nullable String name) { entityData.set(DATA_DESIGN, name == null ? "" : name); }

    /** Whether an item was spent on the car (not in creative), so removing it gives one back. */
    public boolean wasPaidFor() { return paidFor; }

    /** Records whether an item was spent on the car. */
    public void setPaidFor(boolean paid) { paidFor = paid; }

    /** An anchor of the layout the car is on, or null without a frame. */
    @Nullable
    private BlockPos layoutAnchor() {
        CoasterCarPath.CarFrame f = effectiveCurrentFrame();
        return f == null ? null : f.connection().a();
    }

    /** Whether the layout the car is on is stamped inverted; false without a frame. */
    public boolean isInvertedLayout() {
        BlockPos a = layoutAnchor();
        if (a == null) return false;
        return level() instanceof ServerLevel sl ? CoasterLayouts.get(sl).invertedOf(a) : ClientHooks.isInvertedLayout(a);
    }

    /** Resolved live: the stamped design, else the layout's, else the type's preset; empty designs skipped. */
    public CartDesign effectiveDesign() {
        String name = designName();
        BlockPos layout = layoutAnchor();
        CartDesign d = null;
        // Each side resolves from its own store: the saved designs and layouts on the server, the
        // synced copies on the client.
        if (level() instanceof ServerLevel sl) {
            if (!name.isEmpty()) d = usable(CartDesigns.get(sl).get(name));
            // The layout's design is asked for only when no stamped design was found.
            String assigned = d == null && layout != null ? CoasterLayouts.get(sl).designOf(layout) : null;
            if (assigned != null) d = usable(CartDesigns.get(sl).get(assigned));
        } else {
            if (!name.isEmpty()) d = usable(ClientHooks.resolveCartDesignByName(name));
            if (d == null && layout != null) d = usable(ClientHooks.resolveCartDesign(layout));
        }
        return d != null ? d : CartDesignPresets.defaultFor(coasterType(), isInvertedLayout());
    }

    // The design last checked by usable and its answer; designs are immutable, so identity holds.
    private CartDesign usableChecked;
    private boolean usableResult;

    /** {@code d} when it has filled cells, else null; the count is taken once per design. */
    @Nullable
    private CartDesign usable(@Nullable CartDesign d) {
        if (d == null) return null;
        if (d != usableChecked) {
            usableChecked = d;
            usableResult = d.filledCount() > 0;
        }
        return usableResult ? d : null;
    }

    // Values derived from the design, rebuilt when the design or the inverted flag changes.
    private CartDesign derivedFor;
    private boolean derivedInverted;
    private CartHitbox.HitboxShape box;
    @Nullable private CartSpinPartition partition;
    private float mass = 1f, dragArea = 1f, hang;

    /** Rebuilds the hitbox, hang, spin partition, mass and drag area when their inputs changed. */
    private void derive() {
        CartDesign d = effectiveDesign();
        boolean inv = isInvertedLayout();
        // The design is compared by identity: a new or edited design is a new object.
        if (d == derivedFor && inv == derivedInverted && box != null) return;
        derivedFor = d;
        derivedInverted = inv;
        CartDesign.CollisionBox cb = d.collisionBox();
        if (cb == null) cb = CartDesignPresets.defaultCollisionBox(coasterType(), inv);
        // A design built upright hangs its top just under the rail; a hanging design (its top at
        // or below the rail already) needs nothing.
        hang = inv && cb.height() > 0f ? cb.height() + TrackGeometry.railCollisionRadius(coasterType()) : 0f;
        float lift = cartLayout().raise() - hang;
        // The collision box's height is its top, so the lift moves the top and the bottom alike.
        box = new CartHitbox.HitboxShape(cb.length(), cb.width(), cb.height() + lift, cb.bottomInset() + lift,
                cb.centerX(), cb.centerZ());
        partition = CartSpinPartition.of(d);
        // Mass and drag area relative to the stock narrow car.
        CartDesign stock = CartDesignPresets.defaultFor(CoasterType.DEFAULT, false);
        int filled = d.filledCount();
        // For example, a design with twice the stock car's filled cells weighs 2. A design with no
        // cells takes the layout's mass instead.
        mass = filled > 0 ? filled / (float) stock.filledCount() : cartLayout().mass();
        dragArea = d.frontalVoxelArea() / (float) Math.max(1, stock.frontalVoxelArea());
    }

    /** Mass of this car; the stock narrow car weighs 1. */
    public float damageMass() {
        derive();
        return mass;
    }

    /** The design's split into spinning parts, one per bearing; null when it has none. */
    @Nullable
    public CartSpinPartition spinPartition() {
        derive();
        return partition;
    }

    // ---- Spinning bearings ------------------------------------------------------------------

    /** Part {@code i}'s spin in the renderer's degrees; 0 outside the slots. */
    public float bearingSpinDeg(int i) { return i >= 0 && i < spinDeg.length ? spinDeg[i] : 0f; }

    /** Part {@code i}'s spin rate in degrees a tick; 0 outside the slots. */
    public float bearingSpinRate(int i) { return i >= 0 && i < spinRate.length ? spinRate[i] : 0f; }

    /** Cart-local pivot of the seats on part {@code i}, in the seats' frame. */
    public Vector3f bearingSpinPivotCartLocal(int i) {
        CartSpinPartition p = spinPartition();
        if (p == null || i < 0 || i >= p.parts().size()) return new Vector3f();
        CartSpinPartition.Part part = p.parts().get(i);
        // Turned by the design's drive direction, as seatPosCartLocal turns the seats.
        return new Vector3f(part.pivotX(), part.pivotY(), part.pivotZ())
                .rotateY((float) Math.toRadians(effectiveDesign().forward() * 90.0));
    }

    /** The felt lateral G that last drove the bearings (synced, for the spin debug view). */
    public float bearingFeltLateral() { return feltLat; }

    /** The felt longitudinal G that last drove the bearings (synced, for the spin debug view). */
    public float bearingFeltLongitudinal() { return feltLong; }

    /** The driving bearing of a seat, or -1. */
    private int bearingOfSeat(int seat) {
        CartSpinPartition p = spinPartition();
        // A seized partition turns as one with the car, so no seat spins.
        int b = p == null || p.seized() ? -1 : p.seatBearingIndex(seat);
        // Bearings past the synced slots are not simulated.
        return b < spinDeg.length ? b : -1;
    }

    /** Whether the car is a rapids raft, which also turns as a whole on the water. */
    private boolean isRaft() { return coasterType().gauge().equals(TrackGauge.RAPIDS); }

    /** Spin rate (deg/tick) carrying the seat: its bearing, plus the raft's on rapids. */
    public float seatSpinRate(int seatIdx) {
        int b = bearingOfSeat(seatIdx);
        // The raft carries the bearing, so their rates add.
        return (b >= 0 ? spinRate[b] : 0f) + (isRaft() ? raftRate : 0f);
    }

    /** The seat's spin at {@code partial} in the car frame, or null when it does not spin. */
    @Nullable
    public Quaternionf seatSpinQuaternion(int seatIdx, float partial) {
        int b = bearingOfSeat(seatIdx);
        // Run on from the last tick's angle by the rate, as the renderer draws the parts.
        Quaternionf q = b >= 0 ? bearingRotation(b, spinDeg[b] + spinRate[b] * partial) : null;
        if (!isRaft()) return q;
        Quaternionf raft = new Quaternionf().rotateY((float) Math.toRadians(raftDeg + raftRate * partial));
        // The raft turns the whole car, so its turn comes first and the bearing's inside it.
        return q == null ? raft : raft.mul(q);
    }

    /** Part {@code i}'s turn by {@code deg} in the car frame (the renderer draws in an X/Y-flipped frame). */
    private Quaternionf bearingRotation(int i, float deg) {
        CartSpinPartition p = spinPartition();
        float rad = (float) Math.toRadians(deg);
        if (p == null || i >= p.parts().size()) return new Quaternionf();
        // The renderer's X runs against the car's X and its Y against the car's Y; its Y angle is
        // negated as well, so only X comes out negated here.
        return switch (p.parts().get(i).bearing().axis()) {
            case X -> new Quaternionf().rotateX(-rad);
            case Y -> new Quaternionf().rotateY(rad);
            case Z -> new Quaternionf().rotateZ(rad);
        };
    }

    // ---- Seats and passengers ---------------------------------------------------------------

    /** The rider's seat, or -1 when none is assigned. */
    public int seatIndexOf(UUID rider) { return seats.getOrDefault(rider, -1); }

    /** Whether someone other than {@code rider} holds {@code seat}. */
    public boolean isSeatOccupiedByOther(int seat, UUID rider) {
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            if (e.getValue() == seat && !e.getKey().equals(rider)) return true;
        }
        return false;
    }

    /** The lowest seat that {@code rider} holds or no one holds, or -1 when the car is full. */
    public int firstFreeSeatExcluding(UUID rider) {
        for (int i = 0; i < effectiveDesign().seatCount(); i++) {
            if (!isSeatOccupiedByOther(i, rider)) return i;
        }
        return -1;
    }

    /** Seats a rider (server) and tells the clients tracking the car. */
    public void assignSeat(UUID rider, int seat) {
        seats.put(rider, seat);
        PacketDistributor.sendToPlayersTrackingEntity(this, new UpdateSeatAssignmentPacket(getId(), rider, seat));
    }

    /** Sends every seat assignment to one player, who has just started tracking the car. */
    public void sendAllSeatAssignmentsTo(ServerPlayer player) {
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            PacketDistributor.sendToPlayer(player, new UpdateSeatAssignmentPacket(getId(), e.getKey(), e.getValue()));
        }
    }

    /** Client side of {@link #assignSeat}; a negative seat frees the rider's seat. */
    public void receiveSeatAssignment(UUID rider, int seat) {
        if (seat < 0) seats.remove(rider);
        else seats.put(rider, seat);
    }

    // A design without seats still carries one rider.
    private int maxRiders() { return Math.max(1, effectiveDesign().seatCount()); }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < maxRiders();
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // A rider who picked a seat before boarding keeps it; anyone else takes the first free one.
        if (!level().isClientSide && seatIndexOf(passenger.getUUID()) < 0) {
            int seat = firstFreeSeatExcluding(passenger.getUUID());
            if (seat >= 0) assignSeat(passenger.getUUID(), seat);
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Both sides drop the seat; the server also tells the tracking clients, as assignSeat
        // does, so their seat maps stay the same as its own.
        if (seats.remove(passenger.getUUID()) != null && !level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntity(this, new UpdateSeatAssignmentPacket(getId(), passenger.getUUID(), -1));
        }
    }

    /** Riders sit at their seats, carried by the bearing and raft spin. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        int seat = seatIndexOf(passenger.getUUID());
        // Until the assignment arrives (on the client), the boarding order stands in for the seat.
        if (seat < 0) seat = getPassengers().indexOf(passenger);
        Vector3f w = bodyWithRaft().transform(seatLocal(seat));
        callback.accept(passenger, getX() + w.x, getY() + w.y, getZ() + w.z);
    }

    /** The body orientation, turned by the raft's spin on rapids. */
    private Quaternionf bodyWithRaft() {
        Quaternionf q = new Quaternionf(orient);
        return isRaft() ? q.rotateY((float) Math.toRadians(raftDeg)) : q;
    }

    /** A seat's car-local position with its bearing spin, the raise and the hang. */
    private Vector3f seatLocal(int seat) {
        CartDesign d = effectiveDesign();
        Vector3f p;
        if (seat < 0 || seat >= d.seats().size()) {
            // No such seat (a design without seats, or a stale index): half a block over the rail.
            p = new Vector3f(0f, 0.5f, 0f);
        } else {
            p = d.seatPosCartLocal(d.seats().get(seat));
            int b = bearingOfSeat(seat);
            if (b >= 0) {
                // Turned about the bearing's pivot: moved there, turned, and moved back.
                Vector3f pivot = bearingSpinPivotCartLocal(b);
                bearingRotation(b, spinDeg[b]).transform(p.sub(pivot)).add(pivot);
            }
        }
        return p.add(0f, cartLayout().raise() - hangOffset(), 0f);
    }

    /** The free seat nearest the player's view ray, within {@link #SEAT_PICK_RADIUS}, or -1. */
    private int seatUnderCrosshair(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        int best = -1;
        double bestSq = SEAT_PICK_RADIUS * SEAT_PICK_RADIUS;
        Quaternionf body = bodyWithRaft();
        for (int i = 0; i < effectiveDesign().seatCount(); i++) {
            if (isSeatOccupiedByOther(i, player.getUUID())) continue;
            Vector3f w = body.transform(seatLocal(i));
            Vec3 rel = new Vec3(getX() + w.x - eye.x, getY() + w.y - eye.y, getZ() + w.z - eye.z);
            // t is the seat's distance along the ray and dSq its squared distance off the ray.
            double t = rel.dot(look);
            double dSq = rel.lengthSqr() - t * t;
            // Only seats in front of the eye count.
            if (t > 0 && dSq < bestSq) {
                bestSq = dSq;
                best = i;
            }
        }
        return best;
    }

    /**
     * Tries spots beside and above the car, taking the first where one of the rider's dismount
     * poses fits without collision; otherwise the car's own position.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        // Half the larger of the box's width and height, plus 0.6, clears the car's box.
        double reach = Math.max(getBbWidth(), getBbHeight()) * 0.5 + 0.6;
        float yaw = (float) Math.toRadians(-getYRot());
        // ±X, then ±Z in the car's yaw frame, then on top.
        Vec3[] candidates = {
                new Vec3(reach, 0, 0).yRot(yaw), new Vec3(-reach, 0, 0).yRot(yaw),
                new Vec3(0, 0, reach).yRot(yaw), new Vec3(0, 0, -reach).yRot(yaw),
                new Vec3(0, getBbHeight() + 0.1, 0),
        };
        // The first spot where any of the rider's poses fits without a collision wins.
        for (Vec3 off : candidates) {
            Vec3 spot = position().add(off);
            for (net.minecraft.world.entity.Pose pose : rider.getDismountPoses()) {
                if (level().noCollision(rider, rider.getLocalBoundsForPose(pose).move(spot.x, spot.y, spot.z))) return spot;
            }
        }
        // Nowhere fits: the rider is left at the car.
        return position();
    }

    // ---- Interaction -----------------------------------------------------------------------

    /**
     * The coupler selects or couples; a car item re-skins (sneaking keeps its backward placing);
     * otherwise board, at the seat under the crosshair.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // The coupler handles the click itself, sneaking or not.
        if (held.getItem() instanceof TrackCouplerItem) return TrackCouplerItem.handleClick(this, player);
        if (held.getItem() instanceof CoasterCarItem) {
            // Sneaking passes the click on to the item, which then places a car facing backward.
            if (player.isSecondaryUseActive()) return InteractionResult.PASS;
            // An unstamped item unstamps the car, back to the layout's or preset design.
            if (!level().isClientSide) setDesignName(CoasterCarItem.stampedDesign(held));
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Sneaking passes the click on; a rider of this car, or anyone at a full car, cannot
        // board.
        if (player.isSecondaryUseActive() || player.getVehicle() == this
                || getPassengers().size() >= maxRiders()) return InteractionResult.PASS;
        // The client knows where the player looks, so it picks the seat and tells the server; the
        // server's own interact does the boarding.
        if (level().isClientSide) {
            int seat = seatUnderCrosshair(player);
            if (seat >= 0) PacketDistributor.sendToServer(new SelectSeatPacket(getId(), seat));
            return InteractionResult.sidedSuccess(true);
        }
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /** A player's hit breaks an empty car: the item goes to the player when it was paid for. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // On the client, or once removed, the hit is taken and nothing happens.
        if (level().isClientSide || isRemoved()) return true;
        // Only a player's hit breaks the car, and a ridden car is never broken.
        if (isInvulnerableTo(source) || !(source.getEntity() instanceof Player p) || !getPassengers().isEmpty()) return false;
        leaveTrain((ServerLevel) level());
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        removeCar(p);
        return true;
    }

    /** Coaster tools, sneaking, riding this train or a block in hand click through the car. */
    @Override
    public boolean isPickable() {
        if (isRemoved()) return false;
        // The server always lets the car be picked; only the client looks at what the player holds.
        return !level().isClientSide || !(ClientHooks.cartShouldPassThrough(this) || ClientHooks.holdingPlaceableBlock());
    }

    // Nothing bumps into the car or pushes it: only the lead moves it, along the track.
    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected AABB makeBoundingBox() {
        // Called from Entity's constructor before this class's fields are set; a one-block box
        // stands in until then.
        if (!constructed) return new AABB(getX() - 0.5, getY(), getZ() - 0.5, getX() + 0.5, getY() + 1.0, getZ() + 0.5);
        return CartHitbox.worldAabb(position(), orient, hitbox());
    }

    // ---- Removal ---------------------------------------------------------------------------

    /** Removes the car; its item goes to {@code to} (else drops) when it was paid for, never in creative. */
    private void removeCar(@Nullable Player to) {
        if (paidFor && !(to != null && to.getAbilities().instabuild)) {
            ItemStack item = CoasterCarItem.itemFor(designName());
            // Dropped at the car when there is no player or the player's inventory is full.
            if (to == null || !to.addItem(item)) spawnAtLocation(item);
        }
        ejectPassengers();
        discard();
    }

    /** Before this car goes alone: the cars ahead keep their lead, the cars behind form a train. */
    private void leaveTrain(ServerLevel sl) {
        List<CoasterCarEntity> cars = findTrainMembers(sl, leadUuid(), this);
        int k = cars.indexOf(this);
        if (k < 0) return;
        // The lead leaving leaves the cars ahead empty, and the next car leads the rest.
        regroup(cars.subList(0, k));
        regroup(cars.subList(k + 1, cars.size()));
    }

    /** Makes {@code cars}, in order, a train led by the first of them. */
    private static void regroup(List<CoasterCarEntity> cars) {
        for (int i = 0; i < cars.size(); i++) {
            cars.get(i).setTrainMembership(i == 0 ? null : cars.get(0).getUUID(), i, cars.size());
        }
    }

    /**
     * Takes the whole train off the track. A crash (and running off an end faster than a crawl)
     * throws wrecks with the riders aboard while wrecks and collisions are on and the cap allows;
     * everything else drops the paid-for items quietly.
     */
    private static void derailTrain(ServerLevel sl, List<CoasterCarEntity> cars, DerailCause cause, float speed, float v) {
        boolean wrecks = cause.isCrash() && Config.wrecksOnCrash && Config.collisionEnabled
                && (cause != DerailCause.RAN_OFF_END || CrashDamage.fastEnough(speed));
        for (CoasterCarEntity c : cars) {
            if (c.isRemoved()) continue;
            // The cap is asked once per wreck, so a long train may throw some wrecks and drop the
            // rest.
            if (wrecks && WreckedCarEntity.underCap(sl)) {
                // The wreck leaves along the car's forward at the train speed, in blocks a tick.
                Vector3f f = c.orient.transform(new Vector3f(0f, 0f, -1f));
                // Running off an end gives no impact speed, so the wreck pitches over instead of
                // tumbling.
                WreckedCarEntity w = WreckedCarEntity.spawnFrom(sl, c, new Vec3(f.x, f.y, f.z).scale(v / 20.0),
                        cause == DerailCause.RAN_OFF_END ? 0f : speed);
                for (Entity rider : List.copyOf(c.getPassengers())) {
                    rider.stopRiding();
                    rider.startRiding(w);
                }
                // No item here: the wreck carries the paid-for flag and hands the item back later.
                c.discard();
            } else {
                c.removeCar(null);
            }
        }
    }

    // ---- Tick ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // The client only follows the server's state.
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        if (path == null || !trackExists(sl, path)) {
            // The track went away under the car.
            leaveTrain(sl);
            removeCar(null);
            return;
        }
        // Followers wait for their lead, which moves the whole train.
        if (isLead()) leadTick(sl);
    }

    /** Whether the path's connection is still in the graph and both its anchors still stand. */
    private static boolean trackExists(ServerLevel sl, CoasterCarPath p) {
        TrackConnection c = p.connection();
        return TrackGraph.get(sl).contains(c.a(), c.b()) && CoasterCarPath.geo(sl, c) != null;
    }

    /** One physics step of the whole train. */
    private void leadTick(ServerLevel sl) {
        List<CoasterCarEntity> cars = findTrainMembers(sl, getUUID(), this);
        // A guard: the lead always sorts first, unless it has been removed and so is not found.
        if (cars.isEmpty() || cars.get(0) != this) return;
        for (CoasterCarEntity c : cars) {
            if (c.path == null || !trackExists(sl, c.path)) return; // that car drops out on its own tick
        }
        fitTrain(sl, cars);
        int n = cars.size();
        CoasterCarPath.Sample[] s = samples(sl, cars);
        if (s == null) return;

        // The new speed: forces first, then the segment under the train, then any machine, each
        // working on the last one's result.
        float v0 = path.velocity();
        float v = nextVelocity(sl, cars, s, v0);
        v = actuate(sl, cars, v);
        v = machines(sl, cars, v);

        // Move every car by the same distance; a car running out of track takes the train off. The
        // move goes in steps no longer than MAX_STEP, each tested against the world, so a fast train
        // meets a block's face instead of stepping so deep into it that the push-out points up.
        List<CoasterCarPath> before = new ArrayList<>(n);
        float speed = Math.abs(v);
        // For example, at 30 m/s a tick moves 1.5 blocks, taken in 6 steps; a train at rest still
        // takes one.
        int steps = Math.max(1, (int) Math.ceil(speed * DT / MAX_STEP));
        boolean blocked = false;
        for (int k = 0; k < steps && !blocked; k++) {
            // Each step starts from copies, so a blocked step can be taken back.
            before.clear();
            for (CoasterCarEntity c : cars) before.add(c.path.copy());
            boolean onTrack = true;
            // Only the lead reports the anchors it passes, for auto-bank and the ride's stopwatch.
            for (CoasterCarEntity c : cars) {
                onTrack &= c.path.advance(v * DT / steps, sl, c == this ? a -> passAnchor(sl, a, speed) : null);
            }
            // A car ran out of track: the train comes off from where the cars stood last tick.
            if (!onTrack) {
                derailTrain(sl, cars, DerailCause.RAN_OFF_END, speed, v);
                return;
            }
            s = samples(sl, cars);
            // A connection without geometry: the cars' own ticks take them off.
            if (s == null) return;
            // A blocked step ends the move; below, it is taken back or the train wrecks.
            blocked = Config.collisionEnabled && blockedByWorld(sl, cars, s, v);
        }

        if (Config.collisionEnabled) {
            if (blocked) {
                // Above the derail speed a hit takes the train off the track.
                if (speed > Config.derailImpactSpeed) {
                    derailTrain(sl, cars, DerailCause.WORLD_IMPACT, speed, v);
                    return;
                }
                // Below the derail speed the train stops at the obstacle, where its last clear step left it.
                for (int i = 0; i < n; i++) cars.get(i).path = before.get(i);
                v = 0f;
                s = samples(sl, cars);
                if (s == null) return;
            }
            v = contacts(sl, cars, s, v);
            // A hard enough contact has derailed this train too.
            if (isRemoved()) return;
            // The contact may have backed the train off, so the poses are sampled again.
            s = samples(sl, cars);
            if (s == null) return;
        }

        // The tick's change of speed is the longitudinal acceleration the riders feel.
        float accel = (v - v0) / DT;
        AnchorSegmentType leadSeg = CoasterCarPath.outgoingSegmentType(sl, path.connection());
        GForce.Triple leadG = null;
        // Every car takes the train's speed and its new pose, then steps its spins and syncs.
        for (int i = 0; i < n; i++) {
            CoasterCarEntity c = cars.get(i);
            c.path.setVelocity(v);
            c.applyPose(s[i]);
            // Each car feels its own slope and curve at the train's speed.
            GForce.Triple g = GForce.feltG(s[i].forward(), s[i].right(), s[i].up(), v, s[i].curvature(),
                    accel, (float) Config.gravity);
            // The lead's G stands for the whole train in the ride's telemetry.
            if (i == 0) leadG = g;
            c.stepSpins(sl, g, i == 0 ? leadSeg : CoasterCarPath.outgoingSegmentType(sl, c.path.connection()), speed);
            c.publish();
        }
        // Run-over damage at the final poses and speed, after any stop or contact.
        if (Config.collisionEnabled) runOver(sl, cars, v);
        sampleRide(sl, speed, leadG);
    }

    /** Indices, sizes and offsets from the cars' spacings; a follower off its offset is re-seated behind the lead. */
    private void fitTrain(ServerLevel sl, List<CoasterCarEntity> cars) {
        int n = cars.size();
        float[] spacings = new float[n];
        for (int i = 0; i < n; i++) spacings[i] = cars.get(i).carSpacing();
        // For example, spacings 2, 3 and 2 give offsets 0, 2.5 and 5.
        float[] off = TrainSpacing.offsets(spacings);
        float len = TrainSpacing.totalLength(off);
        for (int i = 0; i < n; i++) {
            CoasterCarEntity c = cars.get(i);
            // Only a car that joined, or a train that gained or lost cars, needs its membership
            // set.
            if (c.positionIndex() != i || c.trainSize() != n) c.setTrainMembership(i == 0 ? null : getUUID(), i, n);
            // Every car holds the length, so a search from any of them reaches the whole train.
            c.trainLength = len;
            // A car's offset changes when a car was added or taken out, or a design's spacing
            // changed; the follower is then walked back from the lead to its new place.
            if (Math.abs(c.trainOffset - off[i]) > 1e-3f) {
                c.trainOffset = off[i];
                CoasterCarPath.CarFrame f = i == 0 ? null : path.walkBackward(off[i], sl);
                // Where the track ends within that reach, the car stays where it is.
                if (f != null) c.path = new CoasterCarPath(f.connection(), f.fromAnchor(), f.arcLength(), path.velocity());
            }
        }
    }

    /** Each car's path sample, in train order; null when any car's connection has no geometry. */
    @Nullable
    private static CoasterCarPath.Sample[] samples(ServerLevel sl, List<CoasterCarEntity> cars) {
        CoasterCarPath.Sample[] s = new CoasterCarPath.Sample[cars.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = cars.get(i).path.sample(sl);
            if (s[i] == null) return null;
        }
        return s;
    }

    // ---- Forces ----------------------------------------------------------------------------

    /**
     * Gravity along the track, air drag (by frontal area over mass) and water drag, the flow of a
     * water ride and the riders' W, then rolling friction scaled by the anchors' friction, and
     * last the riders' S.
     */
    private float nextVelocity(ServerLevel sl, List<CoasterCarEntity> cars, CoasterCarPath.Sample[] s, float v) {
        int n = cars.size();
        float g = (float) Config.gravity;
        float slope = 0f, area = 0f, trainMass = 0f, friction = 0f, wet = 0f, a = 0f;
        int input = 0;
        // Slope, friction and wetness are averaged over the cars below. Frontal area and mass are
        // summed, so a train of like cars meets the same air drag as one of them alone.
        for (int i = 0; i < n; i++) {
            CoasterCarEntity c = cars.get(i);
            slope += s[i].forward().y;
            area += c.dragArea();
            trainMass += c.damageMass();
            friction += c.frictionScale(sl);
            if (c.wetCheck(sl, s[i], Math.abs(v))) wet++;
            // Flowing water carries a boat on a plain stretch up to the flow speed.
            BlockPos out = CoasterCarPath.outgoingAnchor(sl, c.path.connection());
            if (out != null && c.coasterType().style() == TrackStyle.WATER
                    && sl.getBlockEntity(out) instanceof TrackAnchorBlockEntity be
                    && be.getSegmentType() == AnchorSegmentType.NORMAL) {
                // The water runs away from the outgoing anchor.
                float dir = out.equals(c.path.fromAnchor()) ? 1f : -1f;
                // Each car on flowing water adds its share of the push.
                if (v * dir < WaterFlowTime.FLOW_V0) a += dir * FLOW_ACCEL / n;
            }
            // Any rider's W or S steers the train; when riders disagree, the last one found wins.
            for (Entity p : c.getPassengers()) {
                if (p instanceof Player pl && pl.zza != 0f) input = pl.zza > 0f ? 1 : -1;
            }
        }
        // The forward's y is the sine of the slope, so gravity pulls back uphill and on downhill.
        // For example, on a 30° drop (y = -0.5) at g 9.8 it adds 4.9 m/s².
        a -= g * slope / n;
        // Drag grows with the square of the speed and always works against the motion. For one
        // stock car at 20 m/s the default air drag of 0.002 takes 0.8 m/s².
        a -= Math.signum(v) * (float) (Config.airDrag * area / Math.max(0.01f, trainMass)
                + Config.waterDrag * wet / n) * v * v;
        // W only pushes a train that is slower than PUSH_MAX.
        if (input > 0 && v < PUSH_MAX) a += PUSH_ACCEL;
        float nv = v + a * DT;
        // Rolling friction takes a fixed amount of speed a tick and stops a train it would carry
        // past zero, so a parked train stays put on the level. At the default 0.03 and g 9.8, with
        // anchors at scale 1, that is about 0.015 m/s a tick.
        float f = (float) (Config.rollingFriction * g) * friction / n * DT;
        nv = Math.abs(nv) <= f ? 0f : nv - Math.signum(nv) * f;
        // S slows the train toward a stop, whichever way it runs.
        return input < 0 ? brakeToward(nv, 0f, SLOW_DECEL) : nv;
    }

    /** Frontal area relative to the stock narrow car. */
    private float dragArea() {
        derive();
        return dragArea;
    }

    /** The anchors' friction scale, blended along the connection. */
    private float frictionScale(ServerLevel sl) {
        TrackConnection c = path.connection();
        // With an anchor missing the scale is a plain 1.
        if (!(sl.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity a)
                || !(sl.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity b)) return 1f;
        float len = path.connectionLength(sl);
        // The arc is counted from a, whichever end the path counts from.
        float fromA = path.fromAnchor().equals(c.a()) ? path.arcLength() : len - path.arcLength();
        // For example, a quarter of the way from a scale of 1 to a scale of 2 gives 1.25.
        float t = len > 1e-4f ? Mth.clamp(fromA / len, 0f, 1f) : 0f;
        return Mth.lerp(t, a.getFrictionScale(), b.getFrictionScale());
    }

    /** Whether the car sits in water (a water block or a flooded section); splashes on entry. */
    private boolean wetCheck(ServerLevel sl, CoasterCarPath.Sample s, float speed) {
        boolean wet = sl.getFluidState(BlockPos.containing(s.position().x, s.position().y, s.position().z)).is(FluidTags.WATER)
                || CoasterCarPath.outgoingFlumeSection(sl, path.connection());
        // Only on the tick the car goes in, and only when fast enough.
        if (wet && !wasWet && speed > SPLASH_SPEED) {
            // The same sound and particles as a wreck's splash: the big sound from 9 m/s, louder
            // and with more spray the faster the car.
            boolean big = speed >= 9f;
            if (Config.audioEnabled) {
                sl.playSound(null, getX(), getY(), getZ(),
                        (big ? MCCoastersSounds.WATER_SPLASH_BIG : MCCoastersSounds.WATER_SPLASH_SMALL).get(),
                        SoundSource.NEUTRAL, Mth.clamp(0.4f + speed / 12f, 0.4f, 1.6f), 1f);
            }
            // At 10 m/s this gives 100 particles; the 300 cap is reached at about 18.7 m/s.
            sl.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.4, getZ(),
                    (int) Math.min(300.0, 20 + speed * speed * 0.8), 0.9, 0.5, 0.9, 0.4);
        }
        wasWet = wet;
        return wet;
    }

    /**
     * Slows {@code v} by {@code decel} (m/s²) for a tick, to no less than {@code target}; a train
     * already slower is left alone.
     */
    private static float brakeToward(float v, float target, float decel) {
        float mag = Math.abs(v);
        if (mag <= target) return v;
        // The sign is kept: a brake never turns the train around.
        return Math.signum(v) * Math.max(target, mag - decel * DT);
    }

    /** Moves {@code v} toward {@code target} by at most {@code step}. */
    private static float approach(float v, float target, float step) {
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    /**
     * Lifts, launches and brakes under any car of the train, each anchor once: a powered lift
     * brings the train up to at least its speed and an unpowered one stops rollback; a launch
     * pushes to its speed (the way the train moves when faster than the threshold, else forward)
     * and brakes to a stop unpowered; a brake eases to its speed, or to a stop unpowered.
     */
    private float actuate(ServerLevel sl, List<CoasterCarEntity> cars, float v) {
        float trainMass = 0f;
        for (CoasterCarEntity c : cars) trainMass += c.damageMass();
        // With the option on, a heavier train takes longer to launch and to brake.
        float massScale = Config.massAffectsActuators ? 1f / Math.max(0.01f, trainMass) : 1f;
        Set<BlockPos> seen = new HashSet<>();
        for (CoasterCarEntity c : cars) {
            // A segment's settings live on its outgoing anchor; cars sharing a segment act once.
            BlockPos out = CoasterCarPath.outgoingAnchor(sl, c.path.connection());
            if (out == null || !seen.add(out) || !(sl.getBlockEntity(out) instanceof TrackAnchorBlockEntity be)) continue;
            AnchorSegmentType type = be.getSegmentType();
            if (type == AnchorSegmentType.NORMAL) continue;
            // Redstone at the anchor, or the segment behind's power when the anchor follows it.
            boolean powered = SegmentPower.effectivePowered(sl, out);
            // The segment runs forward from its outgoing anchor; Reverse flips it.
            float dir = (out.equals(c.path.fromAnchor()) ? 1f : -1f) * (be.isReverse() ? -1f : 1f);
            switch (type) {
                // Along the segment: never below its speed when powered, never backward when not.
                case LIFT_HILL -> v = Math.max(v * dir, powered ? be.getTargetSpeed() : 0f) * dir;
                case LSM_LAUNCH -> {
                    if (powered) {
                        // A train already moving fast is pushed on its own way, so a launch can
                        // also fire a train that rolls back into it.
                        float d = Math.abs(v) > be.getLaunchThreshold() ? Math.signum(v) : dir;
                        float target = be.getTargetSpeed(), along = v * d;
                        // A train at or over the target is left alone.
                        if (along < target) {
                            // The anchor's own acceleration, or the configured one when it has
                            // none, shaped by the launch profile.
                            float acc = (be.getLaunchAccel() > 0f ? be.getLaunchAccel() : (float) Config.lsmLaunchAccel)
                                    * LaunchCurve.accelFactor(be.getLaunchProfile(), along, target) * massScale;
                            v = Math.min(target, along + acc * DT) * d;
                        }
                    } else {
                        // Unpowered, the launch track works as a brake and holds the train.
                        v = brakeToward(v, 0f, (float) Config.brakeDecel * massScale);
                    }
                }
                case BRAKE -> {
                    float decel = BrakeCurve.decelForStrength(be.getBrakeStrength(), (float) Config.brakeDecel);
                    // An instant stop stays instant whatever the train weighs.
                    if (decel < BrakeCurve.INSTANT_DECEL) decel *= massScale;
                    v = brakeToward(v, powered ? be.getTargetSpeed() : 0f, decel);
                }
                default -> { }
            }
        }
        return v;
    }

    // ---- Machines --------------------------------------------------------------------------

    /** The first car on a machine platform hands the train to that machine. */
    private float machines(ServerLevel sl, List<CoasterCarEntity> cars, float v) {
        for (CoasterCarEntity c : cars) {
            TrackConnection conn = c.path.connection();
            DropTrackRecord drop = DropTrackRouting.recAtBranch(sl, conn);
            if (drop != null) return dropTrack(sl, c, drop, v);
            TiltTrackRecord tilt = TiltTrackRouting.recAtBranch(sl, conn);
            if (tilt != null) {
                // The train is held while the platform moves.
                if (tilt.state() == TiltState.TRANSITIONING) return 0f;
                // Tilted, the train is held until released, then left to the forces.
                if (tilt.state() == TiltState.TILTED) return TiltTrackRouting.isReleased(sl, tilt) ? v : 0f;
                // Flat: park the nose brakeZoneBlocks short of the far end.
                float len = c.path.connectionLength(sl);
                // The nose is half the lead's spacing ahead of the lead, which sits trainOffset
                // ahead of this car.
                float nose = cars.get(0).carSpacing() * 0.5f;
                return park(sl, c, tilt.farPlatform(), c.trainOffset + nose, len - tilt.brakeZoneBlocks(), tilt.cruiseSpeed(), v);
            }
            TurntableTrackRecord turn = TurntableTrackRouting.recAtBranch(sl, conn);
            if (turn != null) {
                if (turn.state() == TurntableState.TRANSITIONING) return 0f;
                // Released: the train is driven off toward the turntable's drive target end.
                if (TurntableTrackRouting.isReleased(sl, turn)) {
                    return drive(c, turn.driveTargetEnd(), turn.launchSpeed(), turn.accel(), v);
                }
                // Until released, the train is parked on the middle of the platform and held there.
                return parkCentred(sl, c, turn.farPlatform(), turn.cruiseSpeed(), v);
            }
            SlideTrackRecord slide = SlideTrackRouting.recAtBranch(sl, conn);
            if (slide != null) {
                if (slide.state() == SlideTrackState.TRANSITIONING) return 0f;
                // Released: the train is driven off toward the slide's drive target end.
                if (SlideTrackRouting.isReleased(sl, slide)) {
                    return drive(c, slide.driveTargetEnd(), slide.moveOffSpeed(), slide.accel(), v);
                }
                return parkCentred(sl, c, slide.farPlatform(), slide.cruiseSpeed(), v);
            }
        }
        return v;
    }

    /** Drop track: holds while the platform moves; the powered launch block fires the car off, else it brakes and holds. */
    private static float dropTrack(ServerLevel sl, CoasterCarEntity c, DropTrackRecord rec, float v) {
        if (rec.dock() == DockState.TRANSITIONING) return 0f;
        // The launch block sits under the platform's far bottom anchor.
        if (sl.hasNeighborSignal(rec.farBottom().below())) {
            TrackConnection pc = rec.platformConn().canonical();
            float d = toward(c.path, rec.launchDir() == LaunchDir.TOWARD_B ? pc.b() : pc.a());
            float along = v * d;
            // Pushed up to the launch speed along the launch direction; a faster train keeps its
            // speed.
            return along < rec.launchSpeed() ? Math.min(rec.launchSpeed(), along + (float) Config.lsmLaunchAccel * DT) * d : v;
        }
        return brakeToward(v, 0f, BrakeCurve.decelForStrength(rec.brakeStrength(), (float) Config.brakeDecel));
    }

    /** +1 when the path's forward runs toward {@code end} of its connection, else -1. */
    private static float toward(CoasterCarPath p, BlockPos end) {
        // Forward runs away from the anchor the path counts from, so toward the other end.
        return end.equals(p.connection().other(p.fromAnchor())) ? 1f : -1f;
    }

    /** Drives the train toward {@code end} at {@code speed}; {@code accel} (0..1) scales the launch acceleration. */
    private static float drive(CoasterCarEntity c, BlockPos end, float speed, float accel, float v) {
        float d = toward(c.path, end);
        // A tenth of the launch acceleration at least, so a zero setting still moves the train.
        return approach(v * d, speed, (float) Config.lsmLaunchAccel * Math.max(0.1f, accel) * DT) * d;
    }

    /** Parks the train's centre on the platform's middle. */
    private float parkCentred(ServerLevel sl, CoasterCarEntity c, BlockPos far, float cruise, float v) {
        float len = c.path.connectionLength(sl);
        // The lead is trainOffset ahead of this car, and the train's centre half its length behind
        // the lead.
        return park(sl, c, far, c.trainOffset - trainLength * 0.5f, len * 0.5f, cruise, v);
    }

    /**
     * Brings the point {@code ahead} blocks in front of car {@code c} to {@code stop} blocks from
     * the platform's end opposite {@code far}, at no more than {@code cruise}, and holds it there.
     */
    private static float park(ServerLevel sl, CoasterCarEntity c, BlockPos far, float ahead, float stop, float cruise, float v) {
        float d = toward(c.path, far);
        float len = c.path.connectionLength(sl);
        float point = c.path.arcLength() + ahead;
        // pos and err are measured from the end opposite far, positive toward far.
        float pos = d > 0f ? point : len - point;
        float err = stop - pos;
        float along = v * d;
        // Close enough and slow enough: the train stops dead and is held there.
        if (Math.abs(err) < PARK_EPS && Math.abs(along) < PARK_SPEED) return 0f;
        float decel = (float) Config.brakeDecel;
        // The fastest speed that can still brake to a stop at the point: v² = 2·a·distance. With
        // the default brake of 15 m/s², 2 blocks out the train may still run at about 7.7 m/s.
        float want = Math.signum(err) * Math.min(cruise, (float) Math.sqrt(2f * decel * Math.abs(err)));
        return approach(along, want, decel * DT) * d;
    }

    // ---- Crashes and contacts --------------------------------------------------------------

    /** Whether a car's hitbox runs into a solid block or a wreck against its motion. */
    private static boolean blockedByWorld(ServerLevel sl, List<CoasterCarEntity> cars, CoasterCarPath.Sample[] s, float v) {
        // A train at rest runs into nothing.
        if (v == 0f) return false;
        for (int i = 0; i < cars.size(); i++) {
            // The box at the car's new sample; the entity itself has not moved yet.
            CartHitbox.HitboxShape shape = cars.get(i).hitbox();
            CartHitbox.WorldObb obb = CartHitbox.worldObbOf(s[i].position(), s[i].orientation(), shape);
            AABB env = CartHitbox.worldAabb(s[i].position(), s[i].orientation(), shape);
            // The search is inflated so that wrecks whose oriented box reaches into the envelope
            // are still found.
            List<StructureCapsuleProvider.StructureCapsule> wrecks = new ArrayList<>();
            for (WreckedCarEntity w : sl.getEntitiesOfClass(WreckedCarEntity.class, env.inflate(1.5), e -> !e.isRemoved())) {
                StructureCapsuleProvider.StructureCapsule cap = StructureCapsuleProvider.wreckCapsule(w);
                if (cap != null) wrecks.add(cap);
            }
            ObbBlockResolver.Resolution r = ObbBlockResolver.resolve(obb, ObbBlockResolver.solidBoxesIn(sl, env), wrecks);
            // A graze shallower than IMPACT_DEPTH does not count.
            if (!r.hit() || r.depth() < IMPACT_DEPTH) continue;
            // The push-out normal must point back against the way the train moves.
            Vector3f t = new Vector3f(s[i].forward()).mul(Math.signum(v));
            if (r.normal().x * t.x + r.normal().y * t.y + r.normal().z * t.z < IMPACT_FACING) return true;
        }
        return false;
    }

    /**
     * Cars of another train within the coupling gap along the track: a closing contact stops both
     * trains dead, or with momentum-conserving contact (never on water rides) exchanges an
     * impulse; riders of both are hurt by the impulse, and a big enough one derails both. This
     * train then backs off the overlap.
     */
    private float contacts(ServerLevel sl, List<CoasterCarEntity> cars, CoasterCarPath.Sample[] s, float v) {
        UUID me = getUUID();
        float myMass = 0f;
        for (CoasterCarEntity c : cars) myMass += c.damageMass();
        float shift = 0f;
        for (int i = 0; i < cars.size(); i++) {
            CoasterCarEntity c = cars.get(i);
            Vec3 at = s[i].position();
            // A broad pass around the car, wider than any gap to a car of ordinary spacing.
            AABB near = new AABB(at, at).inflate(c.carSpacing() + 4.0);
            for (CoasterCarEntity o : sl.getEntitiesOfClass(CoasterCarEntity.class, near,
                    e -> !e.isRemoved() && e.path != null && !e.leadUuid().equals(me))) {
                // Two cars touch closer than the gap they would keep if coupled.
                float gap = TrainSpacing.gap(c.carSpacing(), o.carSpacing());
                double chord = at.distanceTo(o.position());
                // The straight line is never longer than the track, so it rules out most pairs
                // cheaply.
                if (chord >= gap) continue;
                // The distance along the track, ahead first, then behind; a car on a track
                // passing close by but not joined is never met.
                Float ahead = c.path.seek(gap, o.path.frame(), sl, false);
                Float behind = ahead != null ? null : c.path.seek(gap, o.path.frame(), sl, true);
                if (ahead == null && behind == null) continue;
                float along = ahead != null ? ahead : -behind;
                if (!ContactSeparation.inContact(chord, along, gap, false)) continue;
                // The other train's speed lives on its lead's path.
                if (!(sl.getEntity(o.leadUuid()) instanceof CoasterCarEntity ol) || ol.path == null) continue;
                // side is +1 when the other car is ahead of this one along the track.
                float side = Math.signum(along);
                Vector3f fo = o.orient.transform(new Vector3f(0f, 0f, -1f));
                // Each train's share of its speed toward the other car, so that j1·v + j2·v2 is the
                // closing speed; the other car's facing decides the sign of its share.
                float j1 = side;
                float j2 = -side * Math.signum(fo.dot(s[i].forward()));
                float v2 = ol.path.velocity();
                boolean elastic = Config.elasticCartContact && !coasterType().isWater() && !o.coasterType().isWater();
                ElasticContact.Result r = ElasticContact.solve(j1, myMass, v, j2, o.trainSize() * o.damageMass(), v2,
                        elastic ? (float) Config.cartRestitution : 0f);
                // A no-op means the two are not closing: already parting or at rest.
                if (r.isNoOp()) continue;
                // The closing speed and this train's speed before the exchange, kept for the damage
                // and the wrecks. Without elastic contact both trains stop dead.
                float closing = j1 * v + j2 * v2, v1 = v;
                v = elastic ? r.v1() : 0f;
                ol.path.setVelocity(elastic ? r.v2() : 0f);
                List<CoasterCarEntity> others = findTrainMembers(sl, ol.getUUID(), ol);
                // Riders are hurt only from the crash speed up; the damage scales with the impulse.
                if (CrashDamage.fastEnough(closing)) {
                    float dmg = CrashDamage.damage(Config.crashTrainDamagePerImpulse, 1, 1f, r.impulse());
                    hurtRiders(sl, cars, o, dmg);
                    hurtRiders(sl, others, c, dmg);
                }
                if (r.impulse() > Config.crashDerailImpulse) {
                    // Each wreck leaves at its own train's speed from before the contact.
                    derailTrain(sl, others, DerailCause.TRAIN_IMPACT, closing, v2);
                    derailTrain(sl, cars, DerailCause.TRAIN_IMPACT, closing, v1);
                    return 0f;
                }
                // Away from the other car by the depth of the overlap; the last contact found sets
                // it.
                shift = -side * (float) ContactSeparation.overlap(gap, Math.abs(along));
            }
        }
        // Backing off reports no anchors, and at a track end the paths simply stop there.
        if (shift != 0f) {
            for (CoasterCarEntity c : cars) c.path.advance(shift, sl, null);
        }
        return v;
    }

    /** Hurts every rider of {@code cars}, crediting the car {@code by} that hit them. */
    private static void hurtRiders(ServerLevel sl, List<CoasterCarEntity> cars, Entity by, float dmg) {
        for (CoasterCarEntity c : cars) {
            // A copy, since a rider killed by the hit leaves the car while the loop runs.
            for (Entity p : List.copyOf(c.getPassengers())) {
                if (p instanceof LivingEntity le) le.hurt(CoasterDamageTypes.vehicleCollision(sl, by), dmg);
            }
        }
    }

    /** A moving train hurts the living things its cars overlap, but not its own riders or the exempt. */
    private void runOver(ServerLevel sl, List<CoasterCarEntity> cars, float v) {
        float speed = Math.abs(v);
        // Below the crash speed a car only nudges what it touches.
        if (!CrashDamage.fastEnough(speed)) return;
        UUID me = getUUID();
        // The train's first living rider is credited with the damage.
        Entity credit = null;
        for (CoasterCarEntity c : cars) {
            for (Entity p : c.getPassengers()) {
                if (credit == null && p instanceof LivingEntity) credit = p;
            }
        }
        for (CoasterCarEntity c : cars) {
            CartHitbox.HitboxShape shape = c.hitbox();
            Vec3 pos = c.position();
            Quaternionf q = c.orient;
            // The inflated box is only a broad pass; each candidate must also touch the oriented
            // hitbox.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(0.3),
                    x -> !x.isRemoved() && !x.getType().is(MCCoastersEntityTags.CART_COLLISION_EXEMPT)
                            && !(x.getVehicle() instanceof CoasterCarEntity r && r.leadUuid().equals(me))
                            && CartHitbox.obbIntersectsAabb(pos, q, shape, x.getBoundingBox()))) {
                // A rider of another car or a wreck takes the rider factor, anyone else the
                // pedestrian one.
                boolean rider = e.getVehicle() instanceof CoasterCarEntity || e.getVehicle() instanceof WreckedCarEntity;
                double k = rider ? Config.cartCrashRiderDamage : Config.cartCrashPedestrianDamage;
                // The whole train's momentum (its size times this car's mass) is behind the hit.
                e.hurt(CoasterDamageTypes.vehicleCollision(sl, c, e == credit ? null : credit),
                        CrashDamage.damage(k, cars.size(), c.damageMass(), speed));
            }
        }
    }

    // ---- Spin ------------------------------------------------------------------------------

    /**
     * Steps the bearings from the felt G (riders weigh on their part): inert on water rides and
     * empty parts, eased square (a horizontal bearing upright) on a typed segment. A rapids raft
     * spins with the felt G and the white water, settling on typed segments.
     */
    private void stepSpins(ServerLevel sl, GForce.Triple g, AnchorSegmentType seg, float speed) {
        feltLat = g.lateral();
        feltLong = g.longitudinal();
        CartSpinPartition p = spinPartition();
        // A seized partition or a water ride leaves every bearing still.
        int parts = p == null || p.seized() || coasterType().isWater() ? 0 : Math.min(p.parts().size(), spinDeg.length);
        for (int i = 0; i < spinDeg.length; i++) {
            CartSpinPartition.Part part = i < parts ? p.parts().get(i) : null;
            // A still part keeps its angle and stops turning.
            if (part == null || part.freeCount() == 0) {
                spinRate[i] = 0f;
                continue;
            }
            CartDesign.Axis axis = part.bearing().axis();
            // Physics angle about the car's +axis; the renderer turns X the other way.
            float sgn = axis == CartDesign.Axis.X ? -1f : 1f;
            float th = spinDeg[i] * sgn, om = spinRate[i] * sgn;
            SpinDynamics.State st;
            // On a lift, launch or brake the part settles: a vertical bearing to the nearest half
            // turn, a horizontal one upright.
            if (seg != AnchorSegmentType.NORMAL) {
                st = SpinDynamics.stepReturn(th, om,
                        axis == CartDesign.Axis.Y ? SpinDynamics.HALF_TURN_SNAP : SpinDynamics.UPRIGHT_SNAP);
            } else {
                float[] m = loadedPart(p, i, part);
                // The arm and forces in each bearing's plane, in stepTorque's (x, z).
                st = switch (axis) {
                    case Y -> SpinDynamics.stepTorque(th, om, g.lateral(), g.longitudinal(), -m[0], m[1], m[2]);
                    case X -> SpinDynamics.stepTorque(th, om, -g.longitudinal(), -g.vertical(), m[1], m[0], m[2]);
                    case Z -> SpinDynamics.stepTorque(th, om, g.vertical(), -g.lateral(), m[1], -m[0], m[2]);
                };
            }
            // Wrapped, so the angle stays small and keeps its float precision as it turns.
            spinDeg[i] = (st.thetaDeg() * sgn) % 360f;
            spinRate[i] = st.omega() * sgn;
        }
        if (isRaft()) {
            SpinDynamics.State st;
            if (seg != AnchorSegmentType.NORMAL) {
                st = SpinDynamics.stepReturn(raftDeg, raftRate);
            } else {
                // The white water's sway pushes on the raft as a sideways and lengthways force.
                Vector3f water = RapidsWobble.offset(sl.getGameTime() * 0.05, speed);
                float[] m = raftLoad();
                st = SpinDynamics.stepTorque(raftDeg, raftRate, g.lateral() + water.x, g.longitudinal() + water.z,
                        m[0], m[1], m[2]);
            }
            raftDeg = st.thetaDeg() % 360f;
            raftRate = st.omega();
        }
    }

    /** Whether the rider with {@code id} is still aboard; a seat entry can outlast the rider. */
    private boolean riderAboard(UUID id) {
        for (Entity p : getPassengers()) {
            if (p.getUUID().equals(id)) return true;
        }
        return false;
    }

    /** Part {@code i}'s centre of mass (u, v, in cells from its bearing) and inertia with its seated riders. */
    private float[] loadedPart(CartSpinPartition p, int i, CartSpinPartition.Part part) {
        CartDesign d = effectiveDesign();
        CartDesign.Axis[] uv = CartSpinPartition.perpAxes(part.bearing().axis());
        // Sums weighted by cells: the part's own cells first, then each rider as RIDER_CELLS cells.
        double n = part.freeCount(), su = part.comU() * n, sv = part.comV() * n, si = part.inertia() * n;
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            int seat = e.getValue();
            // Only riders still aboard, in a seat of this design that sits on this part.
            if (seat >= d.seats().size() || p.seatBearingIndex(seat) != i || !riderAboard(e.getKey())) continue;
            CartDesign.Seat st = d.seats().get(seat);
            // The seat's cell centre, measured from the bearing's centre in the part's plane.
            float du = cell(uv[0], st) + 0.5f - part.bearing().centre(uv[0]);
            float dv = cell(uv[1], st) + 0.5f - part.bearing().centre(uv[1]);
            su += RIDER_CELLS * du;
            sv += RIDER_CELLS * dv;
            si += RIDER_CELLS * (du * du + dv * dv);
            n += RIDER_CELLS;
        }
        // The inertia is floored as the partition floors it, so a part with its weight near the
        // axis does not spin up wildly.
        return new float[] { (float) (su / n), (float) (sv / n), Math.max(CartSpinPartition.INERTIA_MIN, (float) (si / n)) };
    }

    /** The seat's grid cell along axis {@code a}. */
    private static int cell(CartDesign.Axis a, CartDesign.Seat s) {
        return a == CartDesign.Axis.X ? s.x() : a == CartDesign.Axis.Y ? s.y() : s.z();
    }

    /** The raft's centre of mass (car x, z in cells) from its riders, and a disc's inertia. */
    private float[] raftLoad() {
        CartDesign d = effectiveDesign();
        // The empty raft is taken as balanced on its centre, so only the riders move the centre of
        // mass.
        double n = Math.max(1, d.filledCount()), sx = 0, sz = 0;
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            if (e.getValue() >= d.seats().size() || !riderAboard(e.getKey())) continue;
            // Seat positions are in blocks; eight cells make a block.
            Vector3f at = d.seatPosCartLocal(d.seats().get(e.getValue()));
            sx += RIDER_CELLS * at.x * 8f;
            sz += RIDER_CELLS * at.z * 8f;
            n += RIDER_CELLS;
        }
        // A round raft as wide as the design's larger side: a disc's inertia is r²/2 per cell.
        float r = Math.max(d.sizeX(), d.sizeZ()) * 0.5f;
        return new float[] { (float) (sx / n), (float) (sz / n), Math.max(CartSpinPartition.INERTIA_MIN, r * r * 0.5f) };
    }

    // ---- Telemetry -------------------------------------------------------------------------

    /** An anchor passed by the lead: the speed for auto-bank, and the ride's stopwatch. */
    private void passAnchor(ServerLevel sl, BlockPos anchor, float speed) {
        // Every pass is recorded for auto-bank, whether the ride is being timed or not.
        RunProfile.record(sl, anchor, speed);
        RideStats rs = RideStats.get(sl);
        // Stats are kept per ride, under its layout's root anchor.
        BlockPos root = CoasterLayouts.rootOf(sl, anchor, TrackGraph.get(sl).getAll());
        UUID timer = rs.timingCartOf(root);
        if (timer == null) {
            // The next car over the start line of an unmeasured ride starts the clock.
            if (anchor.equals(rs.referenceOf(root)) && !rs.isMeasured(root)) {
                rs.beginTiming(root, getUUID(), sl.getGameTime());
                timingRoot = root;
            }
        } else if (timer.equals(getUUID())) {
            BlockPos finish = rs.finishOf(root);
            // It stops at the finish line, or back at the start without one.
            if (anchor.equals(finish != null ? finish : rs.referenceOf(root))) {
                float secs = (sl.getGameTime() - rs.timingStartOf(root)) / 20f;
                // A run of no time is not recorded, since a ride time of 0 means unmeasured.
                if (secs > 0f) {
                    rs.recordRideTime(root, secs);
                    rs.recordAirtime(root, rs.liveAirtimeOf(root));
                }
                // Once a time is recorded the ride counts as measured, and no car starts timing it
                // again.
                rs.endTiming(root);
                timingRoot = null;
            }
        }
    }

    /** While timing: a speed and G sample each tick, and airtime while the riders float. */
    private void sampleRide(ServerLevel sl, float speed, @Nullable GForce.Triple g) {
        if (timingRoot == null || g == null) return;
        RideStats rs = RideStats.get(sl);
        // Another car has taken over the timing, or it was ended elsewhere.
        if (!getUUID().equals(rs.timingCartOf(timingRoot))) {
            timingRoot = null;
            return;
        }
        // A run that never reaches its finish is given up after the cap.
        if ((sl.getGameTime() - rs.timingStartOf(timingRoot)) / 20f > RideStats.MAX_LIVE_SECONDS) {
            rs.endTiming(timingRoot);
            timingRoot = null;
            return;
        }
        rs.recordSample(timingRoot, speed, g);
        // Near-weightless riders float, so the tick counts as airtime.
        if (g.vertical() < AIRTIME_G) rs.addLiveAirtime(timingRoot, DT);
    }

    // ---- Pose and sync ---------------------------------------------------------------------

    /** Puts the car at a path sample (server). */
    private void applyPose(CoasterCarPath.Sample s) {
        Vec3 old = position();
        // The old orientation becomes the one the renderer turns from.
        prevOrient.set(orient);
        orient.set(s.orientation());
        setPos(s.position().x, s.position().y, s.position().z);
        // The tick's move stands as the car's motion, for anything that reads an entity's movement.
        setDeltaMovement(position().subtract(old));
        turnTo(s.forward());
    }

    /** Yaw and pitch follow the car's forward, so mouse-look is relative to the car. */
    private void turnTo(Vector3f f) {
        setYRot((float) Math.toDegrees(Math.atan2(-f.x, f.z)));
        // Clamped so rounding never takes asin outside [-1, 1].
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(f.y, -1f, 1f))));
    }

    /** Writes the pose, spins, felt G and, with a path, the speed and frame to the synced data. */
    private void publish() {
        entityData.set(DATA_ORIENT, QuatPack.pack(orient));
        entityData.set(DATA_SPIN0, BearingSpinSync.pack(spinDeg, 0));
        entityData.set(DATA_SPIN1, BearingSpinSync.pack(spinDeg, BearingSpinSync.PER_LONG));
        entityData.set(DATA_RAFT, raftDeg);
        // Both floats in one long, so they arrive together.
        entityData.set(DATA_FELT, ((long) Float.floatToIntBits(feltLat) << 32) | (Float.floatToIntBits(feltLong) & 0xFFFFFFFFL));
        // Without a path the frame keeps its "none" value (arc -1).
        if (path == null) return;
        entityData.set(DATA_VEL, path.velocity());
        entityData.set(DATA_CONN_A, path.connection().a().asLong());
        entityData.set(DATA_CONN_B, path.connection().b().asLong());
        entityData.set(DATA_FROM, path.fromAnchor().asLong());
        entityData.set(DATA_ARC, path.arcLength());
    }

    /** Client: adopt the synced pose, spins and felt G; ease the rapids bob; move smoothly. */
    private void clientTick() {
        // The last tick's position, for the renderer to interpolate from.
        xo = getX();
        yo = getY();
        zo = getZ();
        boolean had = hasPose;
        hasPose = entityData.get(DATA_ARC) >= 0f;
        prevOrient.set(orient);
        orient.set(QuatPack.unpack(entityData.get(DATA_ORIENT)));
        // The first pose has nothing to turn from.
        if (!had) prevOrient.set(orient);
        for (int k = 0; k < spinDeg.length; k++) {
            float d = BearingSpinSync.unpack(entityData.get(k < BearingSpinSync.PER_LONG ? DATA_SPIN0 : DATA_SPIN1),
                    k % BearingSpinSync.PER_LONG);
            // The rate is the tick's turn the short way round, since the synced angle wraps at 360.
            spinRate[k] = had ? BearingSpinSync.shortestDelta(spinDeg[k], d) : 0f;
            spinDeg[k] = d;
        }
        float raft = entityData.get(DATA_RAFT);
        raftRate = had ? BearingSpinSync.shortestDelta(raftDeg, raft) : 0f;
        raftDeg = raft;
        long felt = entityData.get(DATA_FELT);
        feltLat = Float.intBitsToFloat((int) (felt >>> 32));
        feltLong = Float.intBitsToFloat((int) felt);
        prevBobScale = bobScale;
        CoasterCarPath.CarFrame f = effectiveCurrentFrame();
        // A raft bobs on plain white water and calms on lifts, launches and brakes.
        float bob = isRaft() && f != null
                && CoasterCarPath.outgoingSegmentType(level(), f.connection()) == AnchorSegmentType.NORMAL ? 1f : 0f;
        bobScale += (bob - bobScale) * BOB_EASE;
        Vector3f fwd = orient.transform(new Vector3f(0f, 0f, -1f));
        turnTo(fwd);
        // The synced speed is in blocks a second; a tick runs a twentieth of it.
        clientMoveSmoothed(fwd.mul(entityData.get(DATA_VEL) / 20f));
    }

    // Client smoothing: the base position advances with the train between server updates; the
    // offset to the server's corrections eases away.
    private double basePosX, basePosY, basePosZ;
    private double reconX, reconY, reconZ;
    private boolean serverPosFresh;

    /** Eases the correction offset away and moves the base position on by {@code v}. */
    private void clientMoveSmoothed(Vector3f v) {
        double mag = Math.sqrt(reconX * reconX + reconY * reconY + reconZ * reconZ);
        double smoothing = ClientConfig.reconcileSmoothing;
        // The offset is either dropped or decayed by Reconciliation, depending on its size and the
        // configured smoothing.
        if (!Reconciliation.shouldEase(mag, smoothing)) {
            reconX = reconY = reconZ = 0.0;
        } else {
            reconX = Reconciliation.decay(reconX, mag, smoothing);
            reconY = Reconciliation.decay(reconY, mag, smoothing);
            reconZ = Reconciliation.decay(reconZ, mag, smoothing);
        }
        // A position that just came from the server is already this tick's; it is not moved on.
        if (!serverPosFresh) {
            basePosX += v.x;
            basePosY += v.y;
            basePosZ += v.z;
        }
        serverPosFresh = false;
        setPos(basePosX + reconX, basePosY + reconY, basePosZ + reconZ);
    }

    /** A server position update: the client keeps the jump as an offset to ease away. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        if (!level().isClientSide) {
            setPos(x, y, z);
            return;
        }
        // The offset is where the car is shown minus where the server puts it.
        reconX = basePosX + reconX - x;
        reconY = basePosY + reconY - y;
        reconZ = basePosZ + reconZ - z;
        // A jump too long to ease is taken at once.
        if (Math.sqrt(reconX * reconX + reconY * reconY + reconZ * reconZ) > Reconciliation.MAX_RESIDUAL) {
            reconX = reconY = reconZ = 0;
        }
        basePosX = x;
        basePosY = y;
        basePosZ = z;
        serverPosFresh = true;
        // The rotation is left alone: clientTick turns the car to its synced orientation.
        setPos(x + reconX, y + reconY, z + reconZ);
    }

    // ---- NBT -------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing type keeps the default.
        if (tag.contains("coasterType")) entityData.set(DATA_TYPE, tag.getString("coasterType"));
        // A missing design reads as "", unstamped.
        entityData.set(DATA_DESIGN, tag.getString("design"));
        // A missing key reads as paid, so older saves still hand back their item.
        paidFor = !tag.contains("paidFor") || tag.getBoolean("paidFor");
        // A car saved without a path gets none, and its first tick removes it.
        if (tag.contains("from")) {
            path = new CoasterCarPath(new TrackConnection(BlockPos.of(tag.getLong("connA")), BlockPos.of(tag.getLong("connB"))),
                    BlockPos.of(tag.getLong("from")), tag.getFloat("arc"), tag.getFloat("velocity"));
        }
        // A missing size reads as a train of one.
        setTrainMembership(tag.contains("lead") ? tag.getUUID("lead") : null, tag.getInt("index"),
                tag.contains("size") ? tag.getInt("size") : 1);
        // Both come back as saved; the lead's first tick fits them to the spacings again anyway.
        trainOffset = tag.getFloat("offset");
        trainLength = tag.getFloat("trainLength");
        if (tag.contains("orient")) {
            orient.set(QuatPack.unpack(tag.getLong("orient")));
            // No turn to interpolate on the first frame after loading.
            prevOrient.set(orient);
        }
        // The angles are read back through the same 16-bit form they were synced in.
        for (int k = 0; k < spinDeg.length; k++) {
            spinDeg[k] = BearingSpinSync.unpack(tag.getLong(k < BearingSpinSync.PER_LONG ? "spin0" : "spin1"),
                    k % BearingSpinSync.PER_LONG);
        }
        raftDeg = tag.getFloat("raft");
        // Syncs the loaded state at once, before the first tick.
        publish();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("coasterType", entityData.get(DATA_TYPE));
        tag.putString("design", designName());
        tag.putBoolean("paidFor", paidFor);
        // A car without a path saves no frame, and so loads without one.
        if (path != null) {
            tag.putLong("connA", path.connection().a().asLong());
            tag.putLong("connB", path.connection().b().asLong());
            tag.putLong("from", path.fromAnchor().asLong());
            tag.putFloat("arc", path.arcLength());
            tag.putFloat("velocity", path.velocity());
        }
        // A lead stores no "lead" key, which reads back as leading.
        if (!isLead()) tag.putUUID("lead", leadUuid());
        tag.putInt("index", positionIndex());
        tag.putInt("size", trainSize());
        tag.putFloat("offset", trainOffset);
        tag.putFloat("trainLength", trainLength);
        tag.putLong("orient", QuatPack.pack(orient));
        tag.putLong("spin0", BearingSpinSync.pack(spinDeg, 0));
        tag.putLong("spin1", BearingSpinSync.pack(spinDeg, BearingSpinSync.PER_LONG));
        // The spin rates are not saved; the spins start again from rest.
        tag.putFloat("raft", raftDeg);
    }
}
