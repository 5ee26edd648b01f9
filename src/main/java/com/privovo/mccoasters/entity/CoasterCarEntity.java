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
 */
public class CoasterCarEntity extends Entity {

    // --- Synced data ---
    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
    /** Stamped design name, "" when unstamped. */
    private static final EntityDataAccessor<String> DATA_DESIGN =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
    /** The lead's UUID, "" when this car leads. */
    private static final EntityDataAccessor<String> DATA_LEAD =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.STRING);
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
    private static final EntityDataAccessor<Float> DATA_RAFT =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.FLOAT);
    /** Last felt lateral (high 32 bits) and longitudinal G (low 32 bits) as float bits. */
    private static final EntityDataAccessor<Long> DATA_FELT =
            SynchedEntityData.defineId(CoasterCarEntity.class, EntityDataSerializers.LONG);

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
    /** A block or wreck stops the train when it pushes back this deep against the motion. */
    private static final double IMPACT_DEPTH = 0.02, IMPACT_FACING = -0.5;
    /** Longest move (blocks) tested at once against the world: under the 0.35 a block at rail height overlaps a body. */
    private static final float MAX_STEP = 0.25f;
    /** Parking on a platform: done within this distance (blocks) below this speed (m/s). */
    private static final float PARK_EPS = 0.05f, PARK_SPEED = 0.3f;
    private static final double SEAT_PICK_RADIUS = 0.8;
    private static final float BOB_EASE = 0.1f;

    // False while Entity's constructor runs, before this class's fields exist.
    private final boolean constructed;

    /** The live place on the track; server only (the client reads the synced frame). */
    @Nullable private CoasterCarPath path;
    /** Arc distance behind the lead and the train's length (server). */
    private float trainOffset;
    private float trainLength;
    private boolean paidFor = true;

    private final Quaternionf orient = new Quaternionf();
    private final Quaternionf prevOrient = new Quaternionf();
    private boolean hasPose;
    /** Client render smoothing, written by the renderer. */
    public float bendLeanSmoothed;

    /** Seat per rider, on both sides. */
    private final Map<UUID, Integer> seats = new HashMap<>();

    /** Bearing spin per partition part, in the renderer's degrees and degrees a tick. */
    private final float[] spinDeg = new float[CartDesign.MAX_BEARINGS];
    private final float[] spinRate = new float[CartDesign.MAX_BEARINGS];
    private float raftDeg, raftRate;
    private float bobScale, prevBobScale;
    private float feltLat, feltLong;
    private boolean wasWet;
    /** The ride this lead is timing, for this session. */
    @Nullable private BlockPos timingRoot;

    public CoasterCarEntity(EntityType<? extends CoasterCarEntity> type, Level level) {
        super(type, level);
        blocksBuilding = false;
        this.constructed = true;
        setPos(getX(), getY(), getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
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
        basePosX = getX();
        basePosY = getY();
        basePosZ = getZ();
    }

    // ---- Train membership ---------------------------------------------------------------------

    /** Live cars of the train led by {@code leadUuid} near {@code near}: the lead first, then by index. */
    public static List<CoasterCarEntity> findTrainMembers(ServerLevel level, UUID leadUuid, CoasterCarEntity near) {
        double reach = near.trainLength * 1.25 + 8.0;
        List<CoasterCarEntity> cars = new ArrayList<>(level.getEntitiesOfClass(CoasterCarEntity.class,
                near.getBoundingBox().inflate(reach), c -> !c.isRemoved() && leadUuid.equals(c.leadUuid())));
        cars.sort(Comparator.comparing((CoasterCarEntity c) -> !c.getUUID().equals(leadUuid))
                .thenComparingInt(CoasterCarEntity::positionIndex));
        return cars;
    }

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

    private boolean isLead() { return entityData.get(DATA_LEAD).isEmpty(); }

    public int positionIndex() { return entityData.get(DATA_INDEX); }

    public int trainSize() { return entityData.get(DATA_SIZE); }

    public float trainLength() { return trainLength; }

    /** Joins a train: {@code lead} null = this car leads; its index and the train's size. */
    public void setTrainMembership(@Nullable UUID lead, int index, int size) {
        entityData.set(DATA_LEAD, lead == null || lead.equals(getUUID()) ? "" : lead.toString());
        entityData.set(DATA_INDEX, index);
        entityData.set(DATA_SIZE, size);
    }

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

    private void placeOn(CoasterCarPath p) {
        path = p;
        CoasterCarPath.Sample s = p.sample(level());
        if (s != null) {
            applyPose(s);
            prevOrient.set(orient);
        }
        publish();
    }

    /** A copy of the car's path; on the client, rebuilt from the synced frame (null when none). */
    @Nullable
    public CoasterCarPath pathSnapshot() {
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
        if (entityData.get(DATA_ARC) < 0f) return null;
        return new CoasterCarPath.CarFrame(
                new TrackConnection(BlockPos.of(entityData.get(DATA_CONN_A)), BlockPos.of(entityData.get(DATA_CONN_B))),
                BlockPos.of(entityData.get(DATA_FROM)), entityData.get(DATA_ARC));
    }

    /** The train speed in blocks a second (signed, + = car forward). */
    public float effectiveLeadVelocity() {
        if (!level().isClientSide) return path == null ? 0f : path.velocity();
        return entityData.get(DATA_VEL);
    }

    /** The train is on the track and at rest. */
    public boolean isParked() {
        return (level().isClientSide ? hasPose : path != null) && Math.abs(effectiveLeadVelocity()) < PARKED_SPEED;
    }

    // ---- Orientation and render state ---------------------------------------------------------

    public Quaternionf renderOrientation() { return new Quaternionf(orient); }

    public Quaternionf prevRenderOrientation() { return new Quaternionf(prevOrient); }

    public boolean hasRenderPose() { return level().isClientSide ? hasPose : path != null; }

    public float bobScale() { return bobScale; }
    public float prevBobScale() { return prevBobScale; }
    public float raftSpinDeg() { return raftDeg; }
    public float raftSpinRate() { return raftRate; }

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

    public CoasterType coasterType() {
        return CoasterType.byName(entityData.get(DATA_TYPE), CoasterType.DEFAULT);
    }

    public void setCoasterType(CoasterType type) { entityData.set(DATA_TYPE, type.serializedName()); }

    /** The stamped design name, "" when unstamped. */
    public String designName() { return entityData.get(DATA_DESIGN); }

    public void setDesignName(@Nullable String name) { entityData.set(DATA_DESIGN, name == null ? "" : name); }

    public boolean wasPaidFor() { return paidFor; }

    public void setPaidFor(boolean paid) { paidFor = paid; }

    /** An anchor of the layout the car is on, or null without a frame. */
    @Nullable
    private BlockPos layoutAnchor() {
        CoasterCarPath.CarFrame f = effectiveCurrentFrame();
        return f == null ? null : f.connection().a();
    }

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
        if (level() instanceof ServerLevel sl) {
            if (!name.isEmpty()) d = usable(CartDesigns.get(sl).get(name));
            String assigned = d == null && layout != null ? CoasterLayouts.get(sl).designOf(layout) : null;
            if (assigned != null) d = usable(CartDesigns.get(sl).get(assigned));
        } else {
            if (!name.isEmpty()) d = usable(ClientHooks.resolveCartDesignByName(name));
            if (d == null && layout != null) d = usable(ClientHooks.resolveCartDesign(layout));
        }
        return d != null ? d : CartDesignPresets.defaultFor(coasterType(), isInvertedLayout());
    }

    private CartDesign usableChecked;
    private boolean usableResult;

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

    private void derive() {
        CartDesign d = effectiveDesign();
        boolean inv = isInvertedLayout();
        if (d == derivedFor && inv == derivedInverted && box != null) return;
        derivedFor = d;
        derivedInverted = inv;
        CartDesign.CollisionBox cb = d.collisionBox();
        if (cb == null) cb = CartDesignPresets.defaultCollisionBox(coasterType(), inv);
        // A design built upright hangs its top just under the rail; a hanging design needs nothing.
        hang = inv && cb.height() > 0f ? cb.height() + TrackGeometry.railCollisionRadius(coasterType()) : 0f;
        float lift = cartLayout().raise() - hang;
        box = new CartHitbox.HitboxShape(cb.length(), cb.width(), cb.height() + lift, cb.bottomInset() + lift,
                cb.centerX(), cb.centerZ());
        partition = CartSpinPartition.of(d);
        // Mass and drag area relative to the stock narrow car.
        CartDesign stock = CartDesignPresets.defaultFor(CoasterType.DEFAULT, false);
        int filled = d.filledCount();
        mass = filled > 0 ? filled / (float) stock.filledCount() : cartLayout().mass();
        dragArea = d.frontalVoxelArea() / (float) Math.max(1, stock.frontalVoxelArea());
    }

    /** Mass of this car; the stock narrow car weighs 1. */
    public float damageMass() {
        derive();
        return mass;
    }

    @Nullable
    public CartSpinPartition spinPartition() {
        derive();
        return partition;
    }

    // ---- Spinning bearings ------------------------------------------------------------------

    public float bearingSpinDeg(int i) { return i >= 0 && i < spinDeg.length ? spinDeg[i] : 0f; }

    public float bearingSpinRate(int i) { return i >= 0 && i < spinRate.length ? spinRate[i] : 0f; }

    /** Cart-local pivot of the seats on part {@code i}, in the seats' frame. */
    public Vector3f bearingSpinPivotCartLocal(int i) {
        CartSpinPartition p = spinPartition();
        if (p == null || i < 0 || i >= p.parts().size()) return new Vector3f();
        CartSpinPartition.Part part = p.parts().get(i);
        return new Vector3f(part.pivotX(), part.pivotY(), part.pivotZ())
                .rotateY((float) Math.toRadians(effectiveDesign().forward() * 90.0));
    }

    public float bearingFeltLateral() { return feltLat; }

    public float bearingFeltLongitudinal() { return feltLong; }

    /** The driving bearing of a seat, or -1. */
    private int bearingOfSeat(int seat) {
        CartSpinPartition p = spinPartition();
        int b = p == null || p.seized() ? -1 : p.seatBearingIndex(seat);
        return b < spinDeg.length ? b : -1;
    }

    private boolean isRaft() { return coasterType().gauge().equals(TrackGauge.RAPIDS); }

    /** Spin rate (deg/tick) carrying the seat: its bearing, plus the raft's on rapids. */
    public float seatSpinRate(int seatIdx) {
        int b = bearingOfSeat(seatIdx);
        return (b >= 0 ? spinRate[b] : 0f) + (isRaft() ? raftRate : 0f);
    }

    /** The seat's spin at {@code partial} in the car frame, or null when it does not spin. */
    @Nullable
    public Quaternionf seatSpinQuaternion(int seatIdx, float partial) {
        int b = bearingOfSeat(seatIdx);
        Quaternionf q = b >= 0 ? bearingRotation(b, spinDeg[b] + spinRate[b] * partial) : null;
        if (!isRaft()) return q;
        Quaternionf raft = new Quaternionf().rotateY((float) Math.toRadians(raftDeg + raftRate * partial));
        return q == null ? raft : raft.mul(q);
    }

    /** Part {@code i}'s turn by {@code deg} in the car frame (the renderer draws in an X/Y-flipped frame). */
    private Quaternionf bearingRotation(int i, float deg) {
        CartSpinPartition p = spinPartition();
        float rad = (float) Math.toRadians(deg);
        if (p == null || i >= p.parts().size()) return new Quaternionf();
        return switch (p.parts().get(i).bearing().axis()) {
            case X -> new Quaternionf().rotateX(-rad);
            case Y -> new Quaternionf().rotateY(rad);
            case Z -> new Quaternionf().rotateZ(rad);
        };
    }

    // ---- Seats and passengers ---------------------------------------------------------------

    public int seatIndexOf(UUID rider) { return seats.getOrDefault(rider, -1); }

    public boolean isSeatOccupiedByOther(int seat, UUID rider) {
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            if (e.getValue() == seat && !e.getKey().equals(rider)) return true;
        }
        return false;
    }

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

    private int maxRiders() { return Math.max(1, effectiveDesign().seatCount()); }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < maxRiders();
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide && seatIndexOf(passenger.getUUID()) < 0) {
            int seat = firstFreeSeatExcluding(passenger.getUUID());
            if (seat >= 0) assignSeat(passenger.getUUID(), seat);
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (seats.remove(passenger.getUUID()) != null && !level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntity(this, new UpdateSeatAssignmentPacket(getId(), passenger.getUUID(), -1));
        }
    }

    /** Riders sit at their seats, carried by the bearing and raft spin. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        int seat = seatIndexOf(passenger.getUUID());
        if (seat < 0) seat = getPassengers().indexOf(passenger);
        Vector3f w = bodyWithRaft().transform(seatLocal(seat));
        callback.accept(passenger, getX() + w.x, getY() + w.y, getZ() + w.z);
    }

    private Quaternionf bodyWithRaft() {
        Quaternionf q = new Quaternionf(orient);
        return isRaft() ? q.rotateY((float) Math.toRadians(raftDeg)) : q;
    }

    /** A seat's car-local position with its bearing spin, the raise and the hang. */
    private Vector3f seatLocal(int seat) {
        CartDesign d = effectiveDesign();
        Vector3f p;
        if (seat < 0 || seat >= d.seats().size()) {
            p = new Vector3f(0f, 0.5f, 0f);
        } else {
            p = d.seatPosCartLocal(d.seats().get(seat));
            int b = bearingOfSeat(seat);
            if (b >= 0) {
                Vector3f pivot = bearingSpinPivotCartLocal(b);
                bearingRotation(b, spinDeg[b]).transform(p.sub(pivot)).add(pivot);
            }
        }
        return p.add(0f, cartLayout().raise() - hangOffset(), 0f);
    }

    /** The free seat nearest the player's view ray, or -1. */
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
            double t = rel.dot(look);
            double dSq = rel.lengthSqr() - t * t;
            if (t > 0 && dSq < bestSq) {
                bestSq = dSq;
                best = i;
            }
        }
        return best;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        double reach = Math.max(getBbWidth(), getBbHeight()) * 0.5 + 0.6;
        float yaw = (float) Math.toRadians(-getYRot());
        Vec3[] candidates = {
                new Vec3(reach, 0, 0).yRot(yaw), new Vec3(-reach, 0, 0).yRot(yaw),
                new Vec3(0, 0, reach).yRot(yaw), new Vec3(0, 0, -reach).yRot(yaw),
                new Vec3(0, getBbHeight() + 0.1, 0),
        };
        for (Vec3 off : candidates) {
            Vec3 spot = position().add(off);
            for (net.minecraft.world.entity.Pose pose : rider.getDismountPoses()) {
                if (level().noCollision(rider, rider.getLocalBoundsForPose(pose).move(spot.x, spot.y, spot.z))) return spot;
            }
        }
        return position();
    }

    // ---- Interaction -----------------------------------------------------------------------

    /**
     * The coupler selects or couples; a car item re-skins (sneaking keeps its backward placing);
     * otherwise board, at the seat under the crosshair.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof TrackCouplerItem) return TrackCouplerItem.handleClick(this, player);
        if (held.getItem() instanceof CoasterCarItem) {
            if (player.isSecondaryUseActive()) return InteractionResult.PASS;
            if (!level().isClientSide) setDesignName(CoasterCarItem.stampedDesign(held));
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (player.isSecondaryUseActive() || player.getVehicle() == this
                || getPassengers().size() >= maxRiders()) return InteractionResult.PASS;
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
        if (level().isClientSide || isRemoved()) return true;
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
        return !level().isClientSide || !(ClientHooks.cartShouldPassThrough(this) || ClientHooks.holdingPlaceableBlock());
    }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected AABB makeBoundingBox() {
        if (!constructed) return new AABB(getX() - 0.5, getY(), getZ() - 0.5, getX() + 0.5, getY() + 1.0, getZ() + 0.5);
        return CartHitbox.worldAabb(position(), orient, hitbox());
    }

    // ---- Removal ---------------------------------------------------------------------------

    /** Removes the car; its item goes to {@code to} (else drops) when it was paid for, never in creative. */
    private void removeCar(@Nullable Player to) {
        if (paidFor && !(to != null && to.getAbilities().instabuild)) {
            ItemStack item = CoasterCarItem.itemFor(designName());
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
        regroup(cars.subList(0, k));
        regroup(cars.subList(k + 1, cars.size()));
    }

    private static void regroup(List<CoasterCarEntity> cars) {
        for (int i = 0; i < cars.size(); i++) {
            cars.get(i).setTrainMembership(i == 0 ? null : cars.get(0).getUUID(), i, cars.size());
        }
    }

    /**
     * Takes the whole train off the track. A crash (and running off an end faster than a crawl)
     * throws wrecks with the riders aboard while wrecks are on and the cap allows; everything else
     * drops the paid-for items quietly.
     */
    private static void derailTrain(ServerLevel sl, List<CoasterCarEntity> cars, DerailCause cause, float speed, float v) {
        boolean wrecks = cause.isCrash() && Config.wrecksOnCrash && Config.collisionEnabled
                && (cause != DerailCause.RAN_OFF_END || CrashDamage.fastEnough(speed));
        for (CoasterCarEntity c : cars) {
            if (c.isRemoved()) continue;
            if (wrecks && WreckedCarEntity.underCap(sl)) {
                Vector3f f = c.orient.transform(new Vector3f(0f, 0f, -1f));
                WreckedCarEntity w = WreckedCarEntity.spawnFrom(sl, c, new Vec3(f.x, f.y, f.z).scale(v / 20.0),
                        cause == DerailCause.RAN_OFF_END ? 0f : speed);
                for (Entity rider : List.copyOf(c.getPassengers())) {
                    rider.stopRiding();
                    rider.startRiding(w);
                }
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
        if (isLead()) leadTick(sl);
    }

    private static boolean trackExists(ServerLevel sl, CoasterCarPath p) {
        TrackConnection c = p.connection();
        return TrackGraph.get(sl).contains(c.a(), c.b()) && CoasterCarPath.geo(sl, c) != null;
    }

    /** One physics step of the whole train. */
    private void leadTick(ServerLevel sl) {
        List<CoasterCarEntity> cars = findTrainMembers(sl, getUUID(), this);
        if (cars.isEmpty() || cars.get(0) != this) return;
        for (CoasterCarEntity c : cars) {
            if (c.path == null || !trackExists(sl, c.path)) return; // that car drops out on its own tick
        }
        fitTrain(sl, cars);
        int n = cars.size();
        CoasterCarPath.Sample[] s = samples(sl, cars);
        if (s == null) return;

        float v0 = path.velocity();
        float v = nextVelocity(sl, cars, s, v0);
        v = actuate(sl, cars, v);
        v = machines(sl, cars, v);

        // Move every car by the same distance; a car running out of track takes the train off. The
        // move goes in steps no longer than MAX_STEP, each tested against the world, so a fast train
        // meets a block's face instead of stepping so deep into it that the push-out points up.
        List<CoasterCarPath> before = new ArrayList<>(n);
        float speed = Math.abs(v);
        int steps = Math.max(1, (int) Math.ceil(speed * DT / MAX_STEP));
        boolean blocked = false;
        for (int k = 0; k < steps && !blocked; k++) {
            before.clear();
            for (CoasterCarEntity c : cars) before.add(c.path.copy());
            boolean onTrack = true;
            for (CoasterCarEntity c : cars) {
                onTrack &= c.path.advance(v * DT / steps, sl, c == this ? a -> passAnchor(sl, a, speed) : null);
            }
            if (!onTrack) {
                derailTrain(sl, cars, DerailCause.RAN_OFF_END, speed, v);
                return;
            }
            s = samples(sl, cars);
            if (s == null) return;
            blocked = Config.collisionEnabled && blockedByWorld(sl, cars, s, v);
        }

        if (Config.collisionEnabled) {
            if (blocked) {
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
            if (isRemoved()) return;
            s = samples(sl, cars);
            if (s == null) return;
        }

        float accel = (v - v0) / DT;
        AnchorSegmentType leadSeg = CoasterCarPath.outgoingSegmentType(sl, path.connection());
        GForce.Triple leadG = null;
        for (int i = 0; i < n; i++) {
            CoasterCarEntity c = cars.get(i);
            c.path.setVelocity(v);
            c.applyPose(s[i]);
            GForce.Triple g = GForce.feltG(s[i].forward(), s[i].right(), s[i].up(), v, s[i].curvature(),
                    accel, (float) Config.gravity);
            if (i == 0) leadG = g;
            c.stepSpins(sl, g, i == 0 ? leadSeg : CoasterCarPath.outgoingSegmentType(sl, c.path.connection()), speed);
            c.publish();
        }
        if (Config.collisionEnabled) runOver(sl, cars, v);
        sampleRide(sl, speed, leadG);
    }

    /** Indices, sizes and offsets from the cars' spacings; a follower off its offset is re-seated behind the lead. */
    private void fitTrain(ServerLevel sl, List<CoasterCarEntity> cars) {
        int n = cars.size();
        float[] spacings = new float[n];
        for (int i = 0; i < n; i++) spacings[i] = cars.get(i).carSpacing();
        float[] off = TrainSpacing.offsets(spacings);
        float len = TrainSpacing.totalLength(off);
        for (int i = 0; i < n; i++) {
            CoasterCarEntity c = cars.get(i);
            if (c.positionIndex() != i || c.trainSize() != n) c.setTrainMembership(i == 0 ? null : getUUID(), i, n);
            c.trainLength = len;
            if (Math.abs(c.trainOffset - off[i]) > 1e-3f) {
                c.trainOffset = off[i];
                CoasterCarPath.CarFrame f = i == 0 ? null : path.walkBackward(off[i], sl);
                if (f != null) c.path = new CoasterCarPath(f.connection(), f.fromAnchor(), f.arcLength(), path.velocity());
            }
        }
    }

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
     * water ride, the riders' W/S, then rolling friction scaled by the anchors' friction.
     */
    private float nextVelocity(ServerLevel sl, List<CoasterCarEntity> cars, CoasterCarPath.Sample[] s, float v) {
        int n = cars.size();
        float g = (float) Config.gravity;
        float slope = 0f, area = 0f, trainMass = 0f, friction = 0f, wet = 0f, a = 0f;
        int input = 0;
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
                float dir = out.equals(c.path.fromAnchor()) ? 1f : -1f;
                if (v * dir < WaterFlowTime.FLOW_V0) a += dir * FLOW_ACCEL / n;
            }
            for (Entity p : c.getPassengers()) {
                if (p instanceof Player pl && pl.zza != 0f) input = pl.zza > 0f ? 1 : -1;
            }
        }
        a -= g * slope / n;
        a -= Math.signum(v) * (float) (Config.airDrag * area / Math.max(0.01f, trainMass)
                + Config.waterDrag * wet / n) * v * v;
        if (input > 0 && v < PUSH_MAX) a += PUSH_ACCEL;
        float nv = v + a * DT;
        float f = (float) (Config.rollingFriction * g) * friction / n * DT;
        nv = Math.abs(nv) <= f ? 0f : nv - Math.signum(nv) * f;
        return input < 0 ? brakeToward(nv, 0f, SLOW_DECEL) : nv;
    }

    private float dragArea() {
        derive();
        return dragArea;
    }

    /** The anchors' friction scale, blended along the connection. */
    private float frictionScale(ServerLevel sl) {
        TrackConnection c = path.connection();
        if (!(sl.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity a)
                || !(sl.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity b)) return 1f;
        float len = path.connectionLength(sl);
        float fromA = path.fromAnchor().equals(c.a()) ? path.arcLength() : len - path.arcLength();
        float t = len > 1e-4f ? Mth.clamp(fromA / len, 0f, 1f) : 0f;
        return Mth.lerp(t, a.getFrictionScale(), b.getFrictionScale());
    }

    /** Whether the car sits in water (a water block or a flooded section); splashes on entry. */
    private boolean wetCheck(ServerLevel sl, CoasterCarPath.Sample s, float speed) {
        boolean wet = sl.getFluidState(BlockPos.containing(s.position().x, s.position().y, s.position().z)).is(FluidTags.WATER)
                || CoasterCarPath.outgoingFlumeSection(sl, path.connection());
        if (wet && !wasWet && speed > SPLASH_SPEED) {
            boolean big = speed >= 9f;
            if (Config.audioEnabled) {
                sl.playSound(null, getX(), getY(), getZ(),
                        (big ? MCCoastersSounds.WATER_SPLASH_BIG : MCCoastersSounds.WATER_SPLASH_SMALL).get(),
                        SoundSource.NEUTRAL, Mth.clamp(0.4f + speed / 12f, 0.4f, 1.6f), 1f);
            }
            sl.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.4, getZ(),
                    (int) Math.min(300.0, 20 + speed * speed * 0.8), 0.9, 0.5, 0.9, 0.4);
        }
        wasWet = wet;
        return wet;
    }

    private static float brakeToward(float v, float target, float decel) {
        float mag = Math.abs(v);
        if (mag <= target) return v;
        return Math.signum(v) * Math.max(target, mag - decel * DT);
    }

    /** Moves {@code v} toward {@code target} by at most {@code step}. */
    private static float approach(float v, float target, float step) {
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    /**
     * Lifts, launches and brakes under any car of the train, each anchor once: a powered lift
     * hauls at its speed and an unpowered one stops rollback; a launch pushes to its speed (the
     * way the train moves when faster than the threshold, else forward) and brakes to a stop
     * unpowered; a brake eases to its speed, or to a stop unpowered.
     */
    private float actuate(ServerLevel sl, List<CoasterCarEntity> cars, float v) {
        float trainMass = 0f;
        for (CoasterCarEntity c : cars) trainMass += c.damageMass();
        float massScale = Config.massAffectsActuators ? 1f / Math.max(0.01f, trainMass) : 1f;
        Set<BlockPos> seen = new HashSet<>();
        for (CoasterCarEntity c : cars) {
            BlockPos out = CoasterCarPath.outgoingAnchor(sl, c.path.connection());
            if (out == null || !seen.add(out) || !(sl.getBlockEntity(out) instanceof TrackAnchorBlockEntity be)) continue;
            AnchorSegmentType type = be.getSegmentType();
            if (type == AnchorSegmentType.NORMAL) continue;
            boolean powered = SegmentPower.effectivePowered(sl, out);
            // The segment runs forward from its outgoing anchor; Reverse flips it.
            float dir = (out.equals(c.path.fromAnchor()) ? 1f : -1f) * (be.isReverse() ? -1f : 1f);
            switch (type) {
                case LIFT_HILL -> v = Math.max(v * dir, powered ? be.getTargetSpeed() : 0f) * dir;
                case LSM_LAUNCH -> {
                    if (powered) {
                        float d = Math.abs(v) > be.getLaunchThreshold() ? Math.signum(v) : dir;
                        float target = be.getTargetSpeed(), along = v * d;
                        if (along < target) {
                            float acc = (be.getLaunchAccel() > 0f ? be.getLaunchAccel() : (float) Config.lsmLaunchAccel)
                                    * LaunchCurve.accelFactor(be.getLaunchProfile(), along, target) * massScale;
                            v = Math.min(target, along + acc * DT) * d;
                        }
                    } else {
                        v = brakeToward(v, 0f, (float) Config.brakeDecel * massScale);
                    }
                }
                case BRAKE -> {
                    float decel = BrakeCurve.decelForStrength(be.getBrakeStrength(), (float) Config.brakeDecel);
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
                if (tilt.state() == TiltState.TRANSITIONING) return 0f;
                if (tilt.state() == TiltState.TILTED) return TiltTrackRouting.isReleased(sl, tilt) ? v : 0f;
                // Flat: park the nose brakeZoneBlocks short of the far end.
                float len = c.path.connectionLength(sl);
                float nose = cars.get(0).carSpacing() * 0.5f;
                return park(sl, c, tilt.farPlatform(), c.trainOffset + nose, len - tilt.brakeZoneBlocks(), tilt.cruiseSpeed(), v);
            }
            TurntableTrackRecord turn = TurntableTrackRouting.recAtBranch(sl, conn);
            if (turn != null) {
                if (turn.state() == TurntableState.TRANSITIONING) return 0f;
                if (TurntableTrackRouting.isReleased(sl, turn)) {
                    return drive(c, turn.driveTargetEnd(), turn.launchSpeed(), turn.accel(), v);
                }
                return parkCentred(sl, c, turn.farPlatform(), turn.cruiseSpeed(), v);
            }
            SlideTrackRecord slide = SlideTrackRouting.recAtBranch(sl, conn);
            if (slide != null) {
                if (slide.state() == SlideTrackState.TRANSITIONING) return 0f;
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
        if (sl.hasNeighborSignal(rec.farBottom().below())) {
            TrackConnection pc = rec.platformConn().canonical();
            float d = toward(c.path, rec.launchDir() == LaunchDir.TOWARD_B ? pc.b() : pc.a());
            float along = v * d;
            return along < rec.launchSpeed() ? Math.min(rec.launchSpeed(), along + (float) Config.lsmLaunchAccel * DT) * d : v;
        }
        return brakeToward(v, 0f, BrakeCurve.decelForStrength(rec.brakeStrength(), (float) Config.brakeDecel));
    }

    /** +1 when the path's forward runs toward {@code end} of its connection, else -1. */
    private static float toward(CoasterCarPath p, BlockPos end) {
        return end.equals(p.connection().other(p.fromAnchor())) ? 1f : -1f;
    }

    /** Drives the train toward {@code end} at {@code speed}; {@code accel} (0..1) scales the launch acceleration. */
    private static float drive(CoasterCarEntity c, BlockPos end, float speed, float accel, float v) {
        float d = toward(c.path, end);
        return approach(v * d, speed, (float) Config.lsmLaunchAccel * Math.max(0.1f, accel) * DT) * d;
    }

    /** Parks the train's centre on the platform's middle. */
    private float parkCentred(ServerLevel sl, CoasterCarEntity c, BlockPos far, float cruise, float v) {
        float len = c.path.connectionLength(sl);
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
        float pos = d > 0f ? point : len - point;
        float err = stop - pos;
        float along = v * d;
        if (Math.abs(err) < PARK_EPS && Math.abs(along) < PARK_SPEED) return 0f;
        float decel = (float) Config.brakeDecel;
        float want = Math.signum(err) * Math.min(cruise, (float) Math.sqrt(2f * decel * Math.abs(err)));
        return approach(along, want, decel * DT) * d;
    }

    // ---- Crashes and contacts --------------------------------------------------------------

    /** Whether a car's hitbox runs into a solid block or a wreck against its motion. */
    private static boolean blockedByWorld(ServerLevel sl, List<CoasterCarEntity> cars, CoasterCarPath.Sample[] s, float v) {
        if (v == 0f) return false;
        for (int i = 0; i < cars.size(); i++) {
            CartHitbox.HitboxShape shape = cars.get(i).hitbox();
            CartHitbox.WorldObb obb = CartHitbox.worldObbOf(s[i].position(), s[i].orientation(), shape);
            AABB env = CartHitbox.worldAabb(s[i].position(), s[i].orientation(), shape);
            List<StructureCapsuleProvider.StructureCapsule> wrecks = new ArrayList<>();
            for (WreckedCarEntity w : sl.getEntitiesOfClass(WreckedCarEntity.class, env.inflate(1.5), e -> !e.isRemoved())) {
                StructureCapsuleProvider.StructureCapsule cap = StructureCapsuleProvider.wreckCapsule(w);
                if (cap != null) wrecks.add(cap);
            }
            ObbBlockResolver.Resolution r = ObbBlockResolver.resolve(obb, ObbBlockResolver.solidBoxesIn(sl, env), wrecks);
            if (!r.hit() || r.depth() < IMPACT_DEPTH) continue;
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
            AABB near = new AABB(at, at).inflate(c.carSpacing() + 4.0);
            for (CoasterCarEntity o : sl.getEntitiesOfClass(CoasterCarEntity.class, near,
                    e -> !e.isRemoved() && e.path != null && !e.leadUuid().equals(me))) {
                float gap = TrainSpacing.gap(c.carSpacing(), o.carSpacing());
                double chord = at.distanceTo(o.position());
                if (chord >= gap) continue;
                Float ahead = c.path.seek(gap, o.path.frame(), sl, false);
                Float behind = ahead != null ? null : c.path.seek(gap, o.path.frame(), sl, true);
                if (ahead == null && behind == null) continue;
                float along = ahead != null ? ahead : -behind;
                if (!ContactSeparation.inContact(chord, along, gap, false)) continue;
                if (!(sl.getEntity(o.leadUuid()) instanceof CoasterCarEntity ol) || ol.path == null) continue;
                float side = Math.signum(along);
                Vector3f fo = o.orient.transform(new Vector3f(0f, 0f, -1f));
                float j1 = side;
                float j2 = -side * Math.signum(fo.dot(s[i].forward()));
                float v2 = ol.path.velocity();
                boolean elastic = Config.elasticCartContact && !coasterType().isWater() && !o.coasterType().isWater();
                ElasticContact.Result r = ElasticContact.solve(j1, myMass, v, j2, o.trainSize() * o.damageMass(), v2,
                        elastic ? (float) Config.cartRestitution : 0f);
                if (r.isNoOp()) continue;
                float closing = j1 * v + j2 * v2, v1 = v;
                v = elastic ? r.v1() : 0f;
                ol.path.setVelocity(elastic ? r.v2() : 0f);
                List<CoasterCarEntity> others = findTrainMembers(sl, ol.getUUID(), ol);
                if (CrashDamage.fastEnough(closing)) {
                    float dmg = CrashDamage.damage(Config.crashTrainDamagePerImpulse, 1, 1f, r.impulse());
                    hurtRiders(sl, cars, o, dmg);
                    hurtRiders(sl, others, c, dmg);
                }
                if (r.impulse() > Config.crashDerailImpulse) {
                    derailTrain(sl, others, DerailCause.TRAIN_IMPACT, closing, v2);
                    derailTrain(sl, cars, DerailCause.TRAIN_IMPACT, closing, v1);
                    return 0f;
                }
                shift = -side * (float) ContactSeparation.overlap(gap, Math.abs(along));
            }
        }
        if (shift != 0f) {
            for (CoasterCarEntity c : cars) c.path.advance(shift, sl, null);
        }
        return v;
    }

    private static void hurtRiders(ServerLevel sl, List<CoasterCarEntity> cars, Entity by, float dmg) {
        for (CoasterCarEntity c : cars) {
            for (Entity p : List.copyOf(c.getPassengers())) {
                if (p instanceof LivingEntity le) le.hurt(CoasterDamageTypes.vehicleCollision(sl, by), dmg);
            }
        }
    }

    /** A moving train hurts the living things its cars overlap, but not its own riders or the exempt. */
    private void runOver(ServerLevel sl, List<CoasterCarEntity> cars, float v) {
        float speed = Math.abs(v);
        if (!CrashDamage.fastEnough(speed)) return;
        UUID me = getUUID();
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
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(0.3),
                    x -> !x.isRemoved() && !x.getType().is(MCCoastersEntityTags.CART_COLLISION_EXEMPT)
                            && !(x.getVehicle() instanceof CoasterCarEntity r && r.leadUuid().equals(me))
                            && CartHitbox.obbIntersectsAabb(pos, q, shape, x.getBoundingBox()))) {
                boolean rider = e.getVehicle() instanceof CoasterCarEntity || e.getVehicle() instanceof WreckedCarEntity;
                double k = rider ? Config.cartCrashRiderDamage : Config.cartCrashPedestrianDamage;
                e.hurt(CoasterDamageTypes.vehicleCollision(sl, c, e == credit ? null : credit),
                        CrashDamage.damage(k, cars.size(), c.damageMass(), speed));
            }
        }
    }

    // ---- Spin ------------------------------------------------------------------------------

    /**
     * Steps the bearings from the felt G (riders weigh on their part): inert on water rides and
     * empty parts, eased square (a vertical bearing upright) on a typed segment. A rapids raft
     * spins with the felt G and the white water, settling on typed segments.
     */
    private void stepSpins(ServerLevel sl, GForce.Triple g, AnchorSegmentType seg, float speed) {
        feltLat = g.lateral();
        feltLong = g.longitudinal();
        CartSpinPartition p = spinPartition();
        int parts = p == null || p.seized() || coasterType().isWater() ? 0 : Math.min(p.parts().size(), spinDeg.length);
        for (int i = 0; i < spinDeg.length; i++) {
            CartSpinPartition.Part part = i < parts ? p.parts().get(i) : null;
            if (part == null || part.freeCount() == 0) {
                spinRate[i] = 0f;
                continue;
            }
            CartDesign.Axis axis = part.bearing().axis();
            // Physics angle about the car's +axis; the renderer turns X the other way.
            float sgn = axis == CartDesign.Axis.X ? -1f : 1f;
            float th = spinDeg[i] * sgn, om = spinRate[i] * sgn;
            SpinDynamics.State st;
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
            spinDeg[i] = (st.thetaDeg() * sgn) % 360f;
            spinRate[i] = st.omega() * sgn;
        }
        if (isRaft()) {
            SpinDynamics.State st;
            if (seg != AnchorSegmentType.NORMAL) {
                st = SpinDynamics.stepReturn(raftDeg, raftRate);
            } else {
                Vector3f water = RapidsWobble.offset(sl.getGameTime() * 0.05, speed);
                float[] m = raftLoad();
                st = SpinDynamics.stepTorque(raftDeg, raftRate, g.lateral() + water.x, g.longitudinal() + water.z,
                        m[0], m[1], m[2]);
            }
            raftDeg = st.thetaDeg() % 360f;
            raftRate = st.omega();
        }
    }

    private boolean riderAboard(UUID id) {
        for (Entity p : getPassengers()) if (p.getUUID().equals(id)) return true;
        return false;
    }

    /** Part {@code i}'s centre of mass (u, v, in cells from its bearing) and inertia with its seated riders. */
    private float[] loadedPart(CartSpinPartition p, int i, CartSpinPartition.Part part) {
        CartDesign d = effectiveDesign();
        CartDesign.Axis[] uv = CartSpinPartition.perpAxes(part.bearing().axis());
        double n = part.freeCount(), su = part.comU() * n, sv = part.comV() * n, si = part.inertia() * n;
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            int seat = e.getValue();
            if (seat >= d.seats().size() || p.seatBearingIndex(seat) != i || !riderAboard(e.getKey())) continue;
            CartDesign.Seat st = d.seats().get(seat);
            float du = cell(uv[0], st) + 0.5f - part.bearing().centre(uv[0]);
            float dv = cell(uv[1], st) + 0.5f - part.bearing().centre(uv[1]);
            su += RIDER_CELLS * du;
            sv += RIDER_CELLS * dv;
            si += RIDER_CELLS * (du * du + dv * dv);
            n += RIDER_CELLS;
        }
        return new float[] { (float) (su / n), (float) (sv / n), Math.max(CartSpinPartition.INERTIA_MIN, (float) (si / n)) };
    }

    private static int cell(CartDesign.Axis a, CartDesign.Seat s) {
        return a == CartDesign.Axis.X ? s.x() : a == CartDesign.Axis.Y ? s.y() : s.z();
    }

    /** The raft's centre of mass (car x, z in cells) from its riders, and a disc's inertia. */
    private float[] raftLoad() {
        CartDesign d = effectiveDesign();
        double n = Math.max(1, d.filledCount()), sx = 0, sz = 0;
        for (Map.Entry<UUID, Integer> e : seats.entrySet()) {
            if (e.getValue() >= d.seats().size() || !riderAboard(e.getKey())) continue;
            Vector3f at = d.seatPosCartLocal(d.seats().get(e.getValue()));
            sx += RIDER_CELLS * at.x * 8f;
            sz += RIDER_CELLS * at.z * 8f;
            n += RIDER_CELLS;
        }
        float r = Math.max(d.sizeX(), d.sizeZ()) * 0.5f;
        return new float[] { (float) (sx / n), (float) (sz / n), Math.max(CartSpinPartition.INERTIA_MIN, r * r * 0.5f) };
    }

    // ---- Telemetry -------------------------------------------------------------------------

    /** An anchor passed by the lead: the speed for auto-bank, and the ride's stopwatch. */
    private void passAnchor(ServerLevel sl, BlockPos anchor, float speed) {
        RunProfile.record(sl, anchor, speed);
        RideStats rs = RideStats.get(sl);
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
                if (secs > 0f) {
                    rs.recordRideTime(root, secs);
                    rs.recordAirtime(root, rs.liveAirtimeOf(root));
                }
                rs.endTiming(root);
                timingRoot = null;
            }
        }
    }

    /** While timing: a speed and G sample each tick, and airtime while the riders float. */
    private void sampleRide(ServerLevel sl, float speed, @Nullable GForce.Triple g) {
        if (timingRoot == null || g == null) return;
        RideStats rs = RideStats.get(sl);
        if (!getUUID().equals(rs.timingCartOf(timingRoot))) {
            timingRoot = null;
            return;
        }
        if ((sl.getGameTime() - rs.timingStartOf(timingRoot)) / 20f > RideStats.MAX_LIVE_SECONDS) {
            rs.endTiming(timingRoot);
            timingRoot = null;
            return;
        }
        rs.recordSample(timingRoot, speed, g);
        if (g.vertical() < AIRTIME_G) rs.addLiveAirtime(timingRoot, DT);
    }

    // ---- Pose and sync ---------------------------------------------------------------------

    /** Puts the car at a path sample (server). */
    private void applyPose(CoasterCarPath.Sample s) {
        Vec3 old = position();
        prevOrient.set(orient);
        orient.set(s.orientation());
        setPos(s.position().x, s.position().y, s.position().z);
        setDeltaMovement(position().subtract(old));
        turnTo(s.forward());
    }

    /** Yaw and pitch follow the car's forward, so mouse-look is relative to the car. */
    private void turnTo(Vector3f f) {
        setYRot((float) Math.toDegrees(Math.atan2(-f.x, f.z)));
        setXRot((float) -Math.toDegrees(Math.asin(Mth.clamp(f.y, -1f, 1f))));
    }

    private void publish() {
        entityData.set(DATA_ORIENT, QuatPack.pack(orient));
        entityData.set(DATA_SPIN0, BearingSpinSync.pack(spinDeg, 0));
        entityData.set(DATA_SPIN1, BearingSpinSync.pack(spinDeg, BearingSpinSync.PER_LONG));
        entityData.set(DATA_RAFT, raftDeg);
        entityData.set(DATA_FELT, ((long) Float.floatToIntBits(feltLat) << 32) | (Float.floatToIntBits(feltLong) & 0xFFFFFFFFL));
        if (path == null) return;
        entityData.set(DATA_VEL, path.velocity());
        entityData.set(DATA_CONN_A, path.connection().a().asLong());
        entityData.set(DATA_CONN_B, path.connection().b().asLong());
        entityData.set(DATA_FROM, path.fromAnchor().asLong());
        entityData.set(DATA_ARC, path.arcLength());
    }

    /** Client: adopt the synced pose, spins and felt G; ease the rapids bob; move smoothly. */
    private void clientTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        boolean had = hasPose;
        hasPose = entityData.get(DATA_ARC) >= 0f;
        prevOrient.set(orient);
        orient.set(QuatPack.unpack(entityData.get(DATA_ORIENT)));
        if (!had) prevOrient.set(orient);
        for (int k = 0; k < spinDeg.length; k++) {
            float d = BearingSpinSync.unpack(entityData.get(k < BearingSpinSync.PER_LONG ? DATA_SPIN0 : DATA_SPIN1),
                    k % BearingSpinSync.PER_LONG);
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
        float bob = isRaft() && f != null
                && CoasterCarPath.outgoingSegmentType(level(), f.connection()) == AnchorSegmentType.NORMAL ? 1f : 0f;
        bobScale += (bob - bobScale) * BOB_EASE;
        Vector3f fwd = orient.transform(new Vector3f(0f, 0f, -1f));
        turnTo(fwd);
        clientMoveSmoothed(fwd.mul(entityData.get(DATA_VEL) / 20f));
    }

    // Client smoothing: the base position advances with the train between server updates; the
    // offset to the server's corrections eases away.
    private double basePosX, basePosY, basePosZ;
    private double reconX, reconY, reconZ;
    private boolean serverPosFresh;

    private void clientMoveSmoothed(Vector3f v) {
        double mag = Math.sqrt(reconX * reconX + reconY * reconY + reconZ * reconZ);
        double smoothing = ClientConfig.reconcileSmoothing;
        if (!Reconciliation.shouldEase(mag, smoothing)) {
            reconX = reconY = reconZ = 0.0;
        } else {
            reconX = Reconciliation.decay(reconX, mag, smoothing);
            reconY = Reconciliation.decay(reconY, mag, smoothing);
            reconZ = Reconciliation.decay(reconZ, mag, smoothing);
        }
        if (!serverPosFresh) {
            basePosX += v.x;
            basePosY += v.y;
            basePosZ += v.z;
        }
        serverPosFresh = false;
        setPos(basePosX + reconX, basePosY + reconY, basePosZ + reconZ);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        if (!level().isClientSide) {
            setPos(x, y, z);
            return;
        }
        reconX = basePosX + reconX - x;
        reconY = basePosY + reconY - y;
        reconZ = basePosZ + reconZ - z;
        if (Math.sqrt(reconX * reconX + reconY * reconY + reconZ * reconZ) > Reconciliation.MAX_RESIDUAL) {
            reconX = reconY = reconZ = 0;
        }
        basePosX = x;
        basePosY = y;
        basePosZ = z;
        serverPosFresh = true;
        setPos(x + reconX, y + reconY, z + reconZ);
    }

    // ---- NBT -------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("coasterType")) entityData.set(DATA_TYPE, tag.getString("coasterType"));
        entityData.set(DATA_DESIGN, tag.getString("design"));
        paidFor = !tag.contains("paidFor") || tag.getBoolean("paidFor");
        if (tag.contains("from")) {
            path = new CoasterCarPath(new TrackConnection(BlockPos.of(tag.getLong("connA")), BlockPos.of(tag.getLong("connB"))),
                    BlockPos.of(tag.getLong("from")), tag.getFloat("arc"), tag.getFloat("velocity"));
        }
        setTrainMembership(tag.contains("lead") ? tag.getUUID("lead") : null, tag.getInt("index"),
                tag.contains("size") ? tag.getInt("size") : 1);
        trainOffset = tag.getFloat("offset");
        trainLength = tag.getFloat("trainLength");
        if (tag.contains("orient")) {
            orient.set(QuatPack.unpack(tag.getLong("orient")));
            prevOrient.set(orient);
        }
        for (int k = 0; k < spinDeg.length; k++) {
            spinDeg[k] = BearingSpinSync.unpack(tag.getLong(k < BearingSpinSync.PER_LONG ? "spin0" : "spin1"),
                    k % BearingSpinSync.PER_LONG);
        }
        raftDeg = tag.getFloat("raft");
        publish();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("coasterType", entityData.get(DATA_TYPE));
        tag.putString("design", designName());
        tag.putBoolean("paidFor", paidFor);
        if (path != null) {
            tag.putLong("connA", path.connection().a().asLong());
            tag.putLong("connB", path.connection().b().asLong());
            tag.putLong("from", path.fromAnchor().asLong());
            tag.putFloat("arc", path.arcLength());
            tag.putFloat("velocity", path.velocity());
        }
        if (!isLead()) tag.putUUID("lead", leadUuid());
        tag.putInt("index", positionIndex());
        tag.putInt("size", trainSize());
        tag.putFloat("offset", trainOffset);
        tag.putFloat("trainLength", trainLength);
        tag.putLong("orient", QuatPack.pack(orient));
        tag.putLong("spin0", BearingSpinSync.pack(spinDeg, 0));
        tag.putLong("spin1", BearingSpinSync.pack(spinDeg, BearingSpinSync.PER_LONG));
        tag.putFloat("raft", raftDeg);
    }
}
