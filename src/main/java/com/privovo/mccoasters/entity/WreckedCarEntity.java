package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.ClientConfig;
import com.privovo.mccoasters.ClientHooks;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.collision.ObbBlockResolver;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.math.QuatPack;
import com.privovo.mccoasters.math.Reconciliation;
import com.privovo.mccoasters.track.CartDesigns;
import com.privovo.mccoasters.track.CoasterType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A cart that has come off the track: a free rigid body that falls, tumbles
 * and settles. It can be ridden, and is reclaimed as an item when hit or
 * when it despawns.
 */
public class WreckedCarEntity extends Entity {

    // --- Synced data ---
    private static final EntityDataAccessor<String> DATA_DESIGN =
            SynchedEntityData.defineId(WreckedCarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_COASTER_TYPE =
            SynchedEntityData.defineId(WreckedCarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_INVERTED =
            SynchedEntityData.defineId(WreckedCarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The tumble angles packed for clients, published each tick while the
     * wreck is awake and once more when it falls asleep.
     */
    private static final EntityDataAccessor<Long> DATA_TUMBLE =
            SynchedEntityData.defineId(WreckedCarEntity.class, EntityDataSerializers.LONG);
    /**
     * Orientation inherited from the cart at the crash, packed with
     * {@link QuatPack}. The tumble is applied on top of it, so a cart that
     * was inverted leaves the track upside-down.
     */
    private static final EntityDataAccessor<Long> DATA_BASE_ORIENT =
            SynchedEntityData.defineId(WreckedCarEntity.class, EntityDataSerializers.LONG);


    /**
     * Speed (blocks/tick) below which a grounded wreck counts as still, and
     * the ticks it must stay settled before it sleeps.
     */
    private static final double SETTLE_SPEED = 0.04;
    private static final int SETTLE_TICKS = 20;

    /** Spin kept per tick. */
    private static final float SPIN_DRAG = 0.97f;

    /** Gravity scale and velocity damping per tick while in water. */
    private static final double WATER_GRAVITY_FACTOR = 0.35;
    private static final double WATER_DRAG_PER_TICK = 0.86;

    /** Minimum impact speed for a crash sound, and ticks between two crash sounds. */
    private static final double CRASH_SOUND_MIN = 0.25;
    private static final int CRASH_SOUND_COOLDOWN = 8;

    /**
     * An impact with forward speed spins the wreck: degrees per tick per
     * unit of impact speed, capped.
     */
    private static final float SPIN_PER_SPEED = 2.2f;
    private static final float SPIN_MAX = 26f;

    /**
     * A drop without impact speed (rolled off the rail) pitches forward
     * instead: faster carts nose over harder, with a little random roll.
     */
    private static final float RUN_OFF_PITCH_PER_MPS = 0.4f;
    private static final float RUN_OFF_PITCH_MAX = 12f;
    private static final float RUN_OFF_ROLL_JITTER = 1.5f;

    /** Whether the wreck was in water last tick, to splash only on entry. */
    private boolean wasInWater;

    /** Position the client advances by velocity; the smoothing offset is added on top. */
    private double basePosX, basePosY, basePosZ;

    // --- Server-only simulation state ---
    private static final int SUPPORT_CHECK_TICKS = 2;

    // Tumble spin (degrees per tick) and angles (degrees).
    private float spinX;
    private float spinY;
    private float spinZ;
    private float angX;
    private float angY;
    private float angZ;
    private float prevAngX;
    private float prevAngY;
    private float prevAngZ;
    private boolean wasOverhanging;

    // False while Entity's constructor runs, before this class's fields exist.
    private final boolean constructed;

    // Support recorded when the wreck fell asleep; stale after a load.
    private long sleepSupportMask;
    private boolean sleepMaskStale;
    private int supportCheckTicks;

    public WreckedCarEntity(EntityType<? extends WreckedCarEntity> type, Level level) {
        super(type, level);
        blocksBuilding = false;
        // Must be set before the setPos call below, because makeBoundingBox only looks up the real
        // hitbox once this flag is true.
        this.constructed = true;
        // Rebuild the bounding box now that the hitbox can be resolved.
        setPos(getX(), getY(), getZ());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Seeds the client's base position from the spawn position. Otherwise basePos stays at 0,
        // and the first lerpTo measures its offset from the world origin, which usually exceeds
        // 1.5 and gets snapped.
        this.basePosX = this.getX();
        this.basePosY = this.getY();
        this.basePosZ = this.getZ();
    }

    /**
     * Create a wreck where a cart crashed: it takes over the cart's position,
     * orientation, velocity, type and design. A non-zero {@code impactSpeed}
     * gives it a random spin; otherwise it pitches forward by its speed.
     */
    public static WreckedCarEntity spawnFrom(ServerLevel level, CoasterCarEntity car,
            Vec3 velocity, float impactSpeed) {
        WreckedCarEntity w = new WreckedCarEntity(MCCoastersEntities.WRECKED_CAR.get(), level);
        w.moveTo(car.getX(), car.getY(), car.getZ(), car.getYRot(), car.getXRot());
        // Start from the orientation the cart was rendered with.
        w.entityData.set(DATA_BASE_ORIENT, QuatPack.pack(car.renderOrientation()));
        w.setDeltaMovement(velocity);
        // Keep the cart's type, layout and design.
        w.entityData.set(DATA_COASTER_TYPE, car.coasterType().serializedName());
        w.entityData.set(DATA_INVERTED, car.isInvertedLayout());
        CartDesign d = car.effectiveDesign();
        // A null design is stored as "", which design() resolves to the preset for the type and
        // layout.
        w.entityData.set(DATA_DESIGN, d == null ? "" : d.name());
        // Whether the cart was paid for decides the despawn drop; the stamp
        // names the item handed back.
        w.paidFor = car.wasPaidFor();
        w.stampName = car.designName();
        // The spin is min(26, 2.2·|impact|) scaled by the tumble factor. With impact 5 and factor
        // 1 it is 11, so each axis gets a uniform value in [-11, 11) degrees per tick. From impact
        // 11.8 upward the cap of 26 applies.
        if (Math.abs(impactSpeed) > 0.01f) {
            // Random spin on every axis, scaled by the tumble factor.
            float s = (float) (Math.min(SPIN_MAX, SPIN_PER_SPEED * Math.abs(impactSpeed)) * Config.wreckTumbleFactor);
            w.spinX = (level.random.nextFloat() - 0.5f) * 2f * s;
            w.spinY = (level.random.nextFloat() - 0.5f) * 2f * s;
            w.spinZ = (level.random.nextFloat() - 0.5f) * 2f * s;
        } else {
            // Converts blocks per tick to m/s. For example, 0.5 blocks/tick is 10 m/s and gives 4
            // degrees per tick of pitch. The 12 degree cap is reached at 30 m/s. spinY stays 0 and
            // the roll is within ±1.5 times the factor.
            float mps = (float) velocity.length() * 20f;
            float factor = (float) Config.wreckTumbleFactor;
            w.spinX = -Math.min(RUN_OFF_PITCH_MAX, RUN_OFF_PITCH_PER_MPS * mps) * factor;
            w.spinZ = (level.random.nextFloat() - 0.5f) * 2f * RUN_OFF_ROLL_JITTER * factor;
        }
        w.publishTumble();
        level.addFreshEntity(w);
        return w;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_DESIGN, "");
        builder.define(DATA_COASTER_TYPE, CoasterType.NARROW_SKELETON.serializedName());
        builder.define(DATA_INVERTED, false);
        builder.define(DATA_TUMBLE, 0L);
        builder.define(DATA_BASE_ORIENT, QuatPack.pack(new Quaternionf()));
    }

    /**
     * The wreck's design, looked up by name (server registry or client
     * cache); if it is unknown or empty, the preset for the coaster type and
     * layout.
     */
    public CartDesign design() {
        String name = entityData.get(DATA_DESIGN);
        if (!name.isEmpty()) {
            CartDesign d = level() instanceof ServerLevel sl
                    ? CartDesigns.get(sl).get(name)
                    : ClientHooks.resolveCartDesignByName(name);
            // A design with no filled cells is treated like an unknown name.
            if (d != null && d.filledCount() > 0) {
                return d;
            }
        }
        return CartDesignPresets.defaultFor(coasterType(), entityData.get(DATA_INVERTED));
    }

    public CoasterType coasterType() {
        return CoasterType.byName(entityData.get(DATA_COASTER_TYPE), CoasterType.NARROW_SKELETON);
    }

    /**
     * A wreck moving fast enough damages the living entities its hitbox
     * overlaps.
     */
    private void runOverEntities(ServerLevel level) {
        if (!Config.collisionEnabled) return;
        float speed = (float) getDeltaMovement().length() * 20f;
        // The speed is in m/s and is measured once, before the hit loop.
        if (!CrashDamage.fastEnough(speed)) return;
        CartDesign d = design();
        if (d == null || d.filledCount() == 0) return;
        CartDesign.CollisionBox cb = d.collisionBox();
        CartHitbox.HitboxShape shape = new CartHitbox.HitboxShape(
                cb.length(), cb.width(), cb.height(),
                cb.bottomInset(), cb.centerX(), cb.centerZ());
        Quaternionf orient = bodyOrientation(1f);
        Vec3 centre = position();
        // The inflated box is only a broad pass. Each candidate must also pass the oriented hitbox
        // test, and the wreck's own passengers are never hit.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.6),
                e -> !e.isRemoved() && !hasPassenger(e)
                        && !e.getType().is(MCCoastersEntityTags.CART_COLLISION_EXEMPT)
                        && CartHitbox.obbIntersectsAabb(centre, orient, shape, e.getBoundingBox()));
        if (hit.isEmpty()) return;
        // The first living passenger is credited with the damage, unless it is the target.
        net.minecraft.world.entity.Entity credit = null;
        for (net.minecraft.world.entity.Entity p : getPassengers()) {
            if (p instanceof LivingEntity le && !le.isRemoved()) {
                credit = le;
                break;
            }
        }
        float mass = CartLayouts.forType(coasterType()).mass();
        for (LivingEntity target : hit) {
            // A target riding any cart or wreck takes the rider damage factor, not the pedestrian
            // one.
            boolean isRider = target.getVehicle() instanceof CoasterCarEntity
                    || target.getVehicle() instanceof WreckedCarEntity;
            double k = isRider ? Config.cartCrashRiderDamage : Config.cartCrashPedestrianDamage;
            // Damage uses the speed taken before the loop, so the halving below does not soften
            // later targets in the same tick. After n hits the velocity is scaled by 0.5^n.
            float dmg = CrashDamage.damage(k, 1, mass, speed);
            net.minecraft.world.entity.Entity forThis = (target == credit) ? null : credit;
            target.hurt(CoasterDamageTypes.vehicleCollision(level, this, forThis), dmg);
            // Every hit halves the wreck's speed.
            setDeltaMovement(getDeltaMovement().scale(0.5));
        }
    }

    /**
     * Crash sound for a hard impact, louder and lower for faster impacts,
     * with a cooldown and a variant different from the last one.
     */
    private void maybeCrashSound(ServerLevel sl, double impactSpeed) {
        // The cooldown only counts down on ticks where this runs. After a sound it is 8, so the
        // earliest next sound comes 8 awake ticks later.
        if (crashSoundCooldown > 0) crashSoundCooldown--;
        if (impactSpeed < CRASH_SOUND_MIN || crashSoundCooldown > 0) return;
        if (!Config.audioEnabled) return;
        crashSoundCooldown = CRASH_SOUND_COOLDOWN;
        // Loudness reaches 1 at impact 1.5. At impact 0.75 the volume is 0.95 and the pitch 1.025.
        // From 1.5 upward the volume is 1.4 and the pitch 0.9.
        float loud = (float) Math.min(1.0, impactSpeed / 1.5);
        // Adds a step of 1 to 5, modulo 6, so the index stays in 0..5 and never repeats the
        // previous variant. CRASH_IMPACTS needs at least 6 entries.
        lastCrashVariant = (lastCrashVariant + 1 + sl.random.nextInt(5)) % 6;
        sl.playSound(null, getX(), getY(), getZ(),
                MCCoastersSounds.CRASH_IMPACTS.get(lastCrashVariant).get(), SoundSource.NEUTRAL,
                0.5f + loud * 0.9f, 0.9f + (1f - loud) * 0.25f);
    }

    /**
     * Water entry: a splash sound (the big one from 9 m/s) and splash
     * particles that grow with speed.
     */
    private void splashOnWaterEntry(float speedMps) {
        // Only called from the server tick, so the cast holds.
        ServerLevel sl = (ServerLevel) level();
        boolean big = speedMps >= 9.0f;
        if (Config.audioEnabled) {
            // At 6 m/s the volume is 0.9. It reaches the 1.6 ceiling at 14.4 m/s.
            float volume = net.minecraft.util.Mth.clamp(0.4f + speedMps / 12f, 0.4f, 1.6f);
            sl.playSound(null, getX(), getY(), getZ(),
                    (big ? MCCoastersSounds.WATER_SPLASH_BIG
                            : MCCoastersSounds.WATER_SPLASH_SMALL).get(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, volume, 1f);
        }
        // At 10 m/s this gives 100 particles. The 300 cap is reached at about 18.7 m/s.
        int count = (int) Math.min(300.0, 20 + speedMps * speedMps * 0.8);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                getX(), getY() + 0.4, getZ(), count, 0.9, 0.5, 0.9, 0.4);
    }

    /**
     * Structures and parked carts within reach of this tick's movement,
     * gathered once and filtered per sweep.
     */
    private List<StructureCapsuleProvider.StructureCapsule> structuralShortlist(ServerLevel sl) {
        // Covers the whole path of this tick's velocity plus a 1-block margin, so every sweep's
        // envelope falls inside it.
        AABB reach = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0);
        List<StructureCapsuleProvider.StructureCapsule> out = new ArrayList<>(
                StructureCapsuleProvider.structuralCapsulesNear(sl, reach));
        for (CoasterCarEntity cart : sl.getEntitiesOfClass(CoasterCarEntity.class, reach,
                c -> !c.isRemoved() && c.isParked())) {
            out.add(parkedCartBox(cart));
        }
        return out;
    }

    /** A parked cart's hitbox as an oriented box. */
    private static StructureCapsuleProvider.StructureCapsule parkedCartBox(CoasterCarEntity cart) {
        CartHitbox.HitboxShape s = cart.hitbox();
        Quaternionf q = cart.renderOrientation();
        Vector3f xa = q.transform(new Vector3f(1f, 0f, 0f));
        Vector3f ya = q.transform(new Vector3f(0f, 1f, 0f));
        Vector3f za = q.transform(new Vector3f(0f, 0f, 1f));
        double hw = s.width() / 2.0;
        // The box's height is measured from the bottom inset up. For example, height 1.2 with
        // inset 0.2 gives a half-height of 0.5, centred 0.7 above the cart origin.
        double hh = (s.height() - s.bottomInset()) / 2.0;
        double hl = s.length() / 2.0;
        double yMid = s.bottomInset() + hh;
        Vec3 centre = cart.position()
                .add(new Vec3(xa.x, xa.y, xa.z).scale(s.centerX()))
                .add(new Vec3(ya.x, ya.y, ya.z).scale(yMid))
                .add(new Vec3(za.x, za.y, za.z).scale(s.centerZ()));
        // The half extents follow the axis order: hw along X, hh along Y, hl along Z.
        return StructureCapsuleProvider.StructureCapsule.box(
                new StructureCapsuleProvider.StructureCapsule.Obb(
                        centre, new Vec3(xa.x, xa.y, xa.z), new Vec3(ya.x, ya.y, ya.z),
                        new Vec3(za.x, za.y, za.z), hw, hh, hl));
    }

    /** The candidates whose bounds touch the given envelope. */
    private static List<StructureCapsuleProvider.StructureCapsule> filterByBounds(
            List<StructureCapsuleProvider.StructureCapsule> all, AABB env) {
        List<StructureCapsuleProvider.StructureCapsule> out = new ArrayList<>();
        for (StructureCapsuleProvider.StructureCapsule c : all) {
            if (c.bounds().intersects(env)) out.add(c);
        }
        return out;
    }

    /**
     * A moving wreck hitting a parked cart pushes that cart's train along
     * its path, using {@link ElasticContact} between the wreck and the
     * whole train.
     */
    private void shuntParkedCarts(ServerLevel sl) {
        if (!Config.collisionEnabled) return;
        Vec3 v1 = getDeltaMovement();
        // 0.05 blocks/tick is 1 m/s.
        if (v1.lengthSqr() < 0.05 * 0.05) return; // slower than 0.05 blocks/tick
        for (CoasterCarEntity cart : sl.getEntitiesOfClass(CoasterCarEntity.class,
                getBoundingBox().inflate(0.1),
                c -> !c.isRemoved() && c.isParked())) {
            if (!CartHitbox.obbIntersectsAabb(cart.position(), cart.renderOrientation(),
                    cart.hitbox(), getBoundingBox())) continue;
            v1 = getDeltaMovement();
            // n points from the wreck to the cart. Closing is its speed along n in m/s, and
            // contacts at 0.1 m/s or less are ignored.
            Vec3 n = cart.position().subtract(position());
            double len = n.length();
            if (len < 1.0e-4) continue;
            n = n.scale(1.0 / len);
            double closing = v1.dot(n) * 20.0;
            if (closing <= 0.1) continue;
            // The train moves through its lead car's path; without one the cart stays put.
            Entity leadEnt = sl.getEntity(cart.leadUuid());
            CoasterCarEntity lead = leadEnt instanceof CoasterCarEntity lc ? lc : null;
            if (lead == null || lead.livePath() == null) continue;
            Vector3f fwd = cart.renderOrientation().transform(new Vector3f(0f, 0f, -1f));
            // This is minus the cosine between n and the cart's forward (−Z) axis. It is −1 when
            // the wreck pushes along the cart's forward direction and +1 when it pushes against
            // it.
            double j2 = -(fwd.x * n.x + fwd.y * n.y + fwd.z * n.z);
            float m1 = CartLayouts.forType(coasterType()).mass();
            // The whole train's mass resists the push, not just the touched cart's.
            float m2 = cart.trainSize() * cart.damageMass();
            ElasticContact.Result r = ElasticContact.solve(1.0, m1, (float) closing,
                    j2, m2, lead.livePath().velocity(), (float) Config.cartRestitution);
            if (r.isNoOp()) continue;
            // Only the component along n changes. (v1 − closing) is in m/s, so dividing by 20
            // converts it back to blocks per tick.
            setDeltaMovement(v1.add(n.scale((r.v1() - closing) / 20.0)));
            lead.livePath().setVelocity(r.v2());
        }
    }

    /** Takes the wreck out of sleep so the next tick simulates it again. */
    public void wake() {
        // Resets the settle counters, so sleeping again needs a fresh run of still ticks.
        // lastMisalign at MAX_VALUE makes the first still tick count as still turning.
        asleep = false;
        settledTicks = 0;
        toppleStallTicks = 0;
        lastMisalign = Float.MAX_VALUE;
    }

    /**
     * Support under the wreck: bit i is set when bottom-face sample i rests
     * on a solid block, another wreck, a structure or a parked cart.
     */
    private long supportMask(ServerLevel sl) {
        CartHitbox.HitboxShape shape = collisionShape();
        // With no hitbox the mask is 0. A sleep baseline of 0 never causes a wake, since (now & 0)
        // == 0.
        if (shape == null) return 0L;
        Vec3[] corners = CartHitbox.corners(position(), bodyOrientation(1f), shape);
        Vec3[] samples = WreckPhysics.bottomFaceSamples(corners);
        AABB box = getBoundingBox();
        // Looks 0.3 below the box, so footing just under the bottom face is found.
        List<AABB> support = ObbBlockResolver.solidBoxesIn(sl,
                box.expandTowards(0.0, -0.3, 0.0).inflate(0.1, 0.0, 0.1));
        // Other wrecks count as footing.
        for (WreckedCarEntity other : sl.getEntitiesOfClass(WreckedCarEntity.class,
                box.expandTowards(0.0, -0.3, 0.0).inflate(0.1),
                e -> e != this && !e.isRemoved())) {
            support.add(other.getBoundingBox());
        }
        // So do structures and parked carts.
        List<StructureCapsuleProvider.StructureCapsule> structs = new ArrayList<>(
                StructureCapsuleProvider.structuralCapsulesNear(sl,
                        box.expandTowards(0.0, -0.3, 0.0).inflate(0.1)));
        for (CoasterCarEntity cart : sl.getEntitiesOfClass(CoasterCarEntity.class,
                box.expandTowards(0.0, -0.3, 0.0).inflate(0.1),
                c -> !c.isRemoved() && c.isParked())) {
            structs.add(parkedCartBox(cart));
        }
        long mask = 0L;
        // A long holds 64 bits, so samples beyond index 63 are ignored.
        for (int i = 0; i < samples.length && i < 64; i++) {
            Vec3 c = samples[i];
            // The probe is 0.1 wide and runs from 0.25 below the sample to 0.02 above it.
            AABB probe = new AABB(c.x - 0.05, c.y - 0.25, c.z - 0.05,
                    c.x + 0.05, c.y + 0.02, c.z + 0.05);
            boolean stands = false;
            for (AABB b : support) {
                if (b.intersects(probe)) { stands = true; break; }
            }
            if (!stands) {
                for (StructureCapsuleProvider.StructureCapsule cap : structs) {
                    if (cap.intersect(probe) != null) { stands = true; break; }
                }
            }
            if (stands) mask |= 1L << i;
        }
        return mask;
    }

    /** Adds a velocity change and wakes the wreck. */
    public void shunt(Vec3 dv) {
        if (isRemoved()) return;
        wake();
        setDeltaMovement(getDeltaMovement().add(dv));
    }

    /**
     * Collisions with other wrecks: an impulse along the line between the
     * centres, then a capped push apart along the shallowest overlap axis.
     */
    private void collideOtherWrecks(ServerLevel sl) {
        if (!Config.collisionEnabled) return;
        for (WreckedCarEntity other : sl.getEntitiesOfClass(WreckedCarEntity.class,
                getBoundingBox().inflate(0.05),
                e -> e != this && !e.isRemoved())) {
            AABB mine = getBoundingBox();
            AABB theirs = other.getBoundingBox();
            if (!mine.intersects(theirs)) continue;
            Vec3 v1 = getDeltaMovement();
            Vec3 n = other.position().subtract(position());
            double len = n.length();
            if (len < 1.0e-4) continue;
            n = n.scale(1.0 / len);
            // Closing is in blocks per tick here, unlike the m/s used in shuntParkedCarts.
            double closing = v1.subtract(other.getDeltaMovement()).dot(n);
            if (closing > 0.005) {
                float m1 = CartLayouts.forType(coasterType()).mass();
                float m2 = CartLayouts.forType(other.coasterType()).mass();
                double e = Config.cartRestitution;
                // For equal masses m, e = 0.5 and closing 0.2, this gives j = 0.15·m, so each
                // wreck's velocity changes by 0.15 blocks/tick. The other wreck is woken through
                // shunt.
                double j = (1.0 + e) * closing * (m1 * m2) / (double) (m1 + m2);
                setDeltaMovement(v1.subtract(n.scale(j / m1)));
                other.shunt(n.scale(j / m2));
            }
            double ox = Math.min(mine.maxX, theirs.maxX) - Math.max(mine.minX, theirs.minX);
            double oy = Math.min(mine.maxY, theirs.maxY) - Math.max(mine.minY, theirs.minY);
            double oz = Math.min(mine.maxZ, theirs.maxZ) - Math.max(mine.minZ, theirs.minZ);
            // Capped so a deep overlap does not launch the wreck.
            double sep = Math.min(0.5, Math.min(ox, Math.min(oy, oz)));
            if (sep <= 0.0) continue;
            Vec3 dir;
            if (ox <= oy && ox <= oz) {
                dir = new Vec3(getX() < other.getX() ? -1 : 1, 0, 0);
            } else if (oy <= oz) {
                dir = new Vec3(0, getY() < other.getY() ? -1 : 1, 0);
            } else {
                dir = new Vec3(0, 0, getZ() < other.getZ() ? -1 : 1);
            }
            setPos(getX() + dir.x * sep, getY() + dir.y * sep, getZ() + dir.z * sep);
        }
    }

    private void publishTumble() {
        entityData.set(DATA_TUMBLE, BearingSpinSync.pack(
                new float[] { angX, angY, angZ, 0f }, 0));
    }

    private void adoptTumble() {
        long packed = entityData.get(DATA_TUMBLE);
        angX = BearingSpinSync.unpack(packed, 0);
        angY = BearingSpinSync.unpack(packed, 1);
        angZ = BearingSpinSync.unpack(packed, 2);
    }

    /** The tumble as a quaternion at a partial tick. */
    public Quaternionf tumble(float partialTick) {
        // rotLerp takes the short way around the 360 degree wrap. The tumble is applied in the
        // order yaw (Y), then X, then Z.
        float x = net.minecraft.util.Mth.rotLerp(partialTick, prevAngX, angX);
        float y = net.minecraft.util.Mth.rotLerp(partialTick, prevAngY, angY);
        float z = net.minecraft.util.Mth.rotLerp(partialTick, prevAngZ, angZ);
        return new Quaternionf()
                .rotateY((float) Math.toRadians(y))
                .rotateX((float) Math.toRadians(x))
                .rotateZ((float) Math.toRadians(z));
    }

    @Override
    public void tick() {
        super.tick();

        // The previous angles are captured before the client adopts new ones or the server steps.
        // This lets tumble() interpolate between the last two values.
        prevAngX = angX;
        prevAngY = angY;
        prevAngZ = angZ;
        xo = getX();
        yo = getY();
        zo = getZ();

        if (level().isClientSide) {
            adoptTumble();
            clientMoveSmoothed();
            return;
        }

        if (asleep) {
            // The age only advances on ticks without passengers. agedOut returns before
            // incrementing when the wreck is ridden.
            if (agedOut()) {
                expire();
                return;
            }
            // Every other tick, wake if any support recorded at sleep is gone.
            if (!isRemoved() && ++supportCheckTicks % SUPPORT_CHECK_TICKS == 0) {
                long now = supportMask((ServerLevel) level());
                if (sleepMaskStale) {
                    // First check after loading: the current support becomes the baseline.
                    sleepSupportMask = now;
                    sleepMaskStale = false;
                } else if ((now & sleepSupportMask) != sleepSupportMask) {
                    wake();
                }
            }
            return; // sleeping: no physics sweep, no collision pass
        }

        ServerLevel sl = (ServerLevel) level();
        // In water, gravity is reduced and velocity damped.
        boolean wet = sl.getFluidState(BlockPos.containing(getX(), getY() + 0.4, getZ()))
                .is(FluidTags.WATER);
        double gravity = gravityPerTick();
        Vec3 vel = getDeltaMovement();
        if (wet) {
            // The splash only fires on entry above 0.25 blocks/tick (5 m/s). wasInWater is saved,
            // so a wreck loaded in water does not splash.
            if (!wasInWater && vel.length() > 0.25) {
                splashOnWaterEntry((float) (vel.length() * 20.0));
            }
            gravity *= WATER_GRAVITY_FACTOR;
            // After 5 wet ticks the velocity is about 0.47 of its starting value (0.86^5).
            vel = vel.scale(WATER_DRAG_PER_TICK);
            setDeltaMovement(vel);
        }
        wasInWater = wet;

        WreckPhysics.State st = new WreckPhysics.State(position(), getDeltaMovement(),
                angX, angY, angZ, spinX, spinY, spinZ);
        st.overhanging = wasOverhanging;
        Quaternionf base = QuatPack.unpack(entityData.get(DATA_BASE_ORIENT));
        CartHitbox.HitboxShape shape = collisionShape();
        if (shape != null) {
            // Structures and parked carts are gathered once, then filtered per sweep.
            List<StructureCapsuleProvider.StructureCapsule> shortlist =
                    structuralShortlist(sl);
            WreckPhysics.step(st, gravity, shape, base,
                    env -> obstaclesIn(sl, env),
                    env -> filterByBounds(shortlist, env),
                    Config.wreckTumbleFactor);
        } else {
            // Without a hitbox the wreck falls freely and passes through blocks.
            st.velocity = st.velocity.subtract(0, gravity, 0);
            st.pos = st.pos.add(st.velocity);
        }

        setPos(st.pos.x, st.pos.y, st.pos.z);
        setDeltaMovement(st.velocity);
        setOnGround(st.grounded);
        angX = st.angX; angY = st.angY; angZ = st.angZ;
        spinX = st.spinX; spinY = st.spinY; spinZ = st.spinZ;
        wasOverhanging = st.overhanging;

        // Spin decays each tick and snaps to zero when small, so the wreck can settle.
        spinX *= SPIN_DRAG;
        spinY *= SPIN_DRAG;
        spinZ *= SPIN_DRAG;
        if (Math.abs(spinX) < 0.05f) spinX = 0f;
        if (Math.abs(spinY) < 0.05f) spinY = 0f;
        if (Math.abs(spinZ) < 0.05f) spinZ = 0f;

        // The contact passes run after the step, so their velocity changes take effect in the next
        // tick's sweep.
        maybeCrashSound(sl, st.impactSpeed);
        publishTumble();
        runOverEntities(sl);
        collideOtherWrecks(sl);
        shuntParkedCarts(sl);

        // Sleep once grounded and nearly still for SETTLE_TICKS, when not
        // overhanging and either close to level or no longer toppling.
        boolean still = onGround()
                && getDeltaMovement().horizontalDistanceSqr() < SETTLE_SPEED * SETTLE_SPEED
                && Math.abs(getDeltaMovement().y) < SETTLE_SPEED;
        if (still) {
            // A drop in misalignment of more than 0.2 degrees counts as still turning over.
            if (st.misalignDeg < lastMisalign - 0.2f) {
                toppleStallTicks = 0; // still turning over: reset the topple clock
            } else {
                toppleStallTicks++;
            }
            lastMisalign = st.misalignDeg;
            boolean atRest = !st.overhanging
                    && (st.misalignDeg < 5f || toppleStallTicks > SETTLE_TICKS);
            // A level wreck sleeps after 20 still ticks. A tilted wreck that has stalled needs
            // about 41 still ticks: 21 to exceed the stall limit, then 20 settled.
            if (atRest && ++settledTicks >= SETTLE_TICKS) {
                asleep = true;
                sleepSupportMask = supportMask(sl); // recorded footing — the wakeup baseline
                sleepMaskStale = false;
                // Zeroing the velocity keeps the client from drifting the wreck while it sleeps.
                setDeltaMovement(Vec3.ZERO);
                spinX = spinY = spinZ = 0f;
                publishTumble();            // clients see the final pose
            }
        } else {
            settledTicks = 0;
            toppleStallTicks = 0;
            lastMisalign = Float.MAX_VALUE;
        }

        if (agedOut()) expire();
    }

    // --- Despawn and sleep state ---
    private int age;
    private boolean asleep;
    private int settledTicks;
    /** Whether the cart was paid for; only then does despawning drop its item. */
    private boolean paidFor = true;
    private String stampName = "";

    /** Still ticks without the misalignment shrinking. */
    private int toppleStallTicks;
    private float lastMisalign = Float.MAX_VALUE;

    /** Gravity per tick from the configured gravity. */
    private static double gravityPerTick() {
        // Divides by 20² to go from per-second² to per-tick². A value of 9.81 adds about 0.0245
        // blocks/tick of downward speed each tick.
        return Config.gravity / 400.0;
    }

    private static int despawnTicks() {
        int secs = Config.wreckDespawnSeconds;
        // Zero or a negative value turns despawning off.
        return secs <= 0 ? Integer.MAX_VALUE : secs * 20;
    }

    /**
     * This cache is shared by all levels. A change of tick or dimension triggers a full recount.
     */
    private static net.minecraft.resources.ResourceKey<Level> capDim;
    private static long capTick = Long.MIN_VALUE;
    private static int capCount;

    /**
     * Counts live wrecks once per tick and dimension, then reserves a slot
     * for a new one. False when {@link Config#maxWrecks} is reached.
     */
    public static boolean underCap(ServerLevel level) {
        long now = level.getGameTime();
        if (capTick != now || capDim != level.dimension()) {
            capTick = now;
            capDim = level.dimension();
            int n = 0;
            for (Entity e : level.getAllEntities()) {
                if (e instanceof WreckedCarEntity && !e.isRemoved()) n++;
            }
            capCount = n;
        }
        // Each true result reserves a slot, so several spawns in the same tick count against the
        // cap before the new wrecks appear in the level. Call this once per wreck about to spawn.
        if (capCount >= Config.maxWrecks) return false;
        capCount++;
        return true;
    }

    private boolean agedOut() {
        if (!getPassengers().isEmpty()) return false;
        return ++age > despawnTicks();
    }

    private void expire() {
        // An unpaid cart drops nothing on despawn. reclaim, by contrast, hands out the item
        // whatever paidFor is.
        if (paidFor) spawnAtLocation(CoasterCarItem.itemFor(stampName));
        discard();
    }

    /** Crash sound state: the last variant played, so consecutive impacts differ. */
    private int crashSoundCooldown;
    private int lastCrashVariant;

    /** Solid block collision boxes within the envelope. */
    private List<AABB> obstaclesIn(ServerLevel sl, AABB envelope) {
        return ObbBlockResolver.solidBoxesIn(sl, envelope);
    }

    // --- Client-side position smoothing: the offset between the shown and
    // the synced position, eased away over the following ticks. ---
    private double reconX, reconY, reconZ;

    /**
     * Eases the smoothing offset away (or drops it) and advances the base
     * position by the current velocity.
     */
    private void clientMoveSmoothed() {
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
        // A sleeping wreck is not advanced.
        Vec3 v = asleep ? Vec3.ZERO : getDeltaMovement();
        // The shown position is base + velocity + offset. The base then advances by the same
        // velocity, so the offset stays separate from the motion.
        setPos(basePosX + v.x + reconX,
                basePosY + v.y + reconY,
                basePosZ + v.z + reconZ);
        basePosX += v.x;
        basePosY += v.y;
        basePosZ += v.z;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        if (!level().isClientSide) { setPos(x, y, z); return; }
        // Keep the jump as an offset to be smoothed away.
        reconX = basePosX + reconX - x;
        reconY = basePosY + reconY - y;
        reconZ = basePosZ + reconZ - z;
        double mag = Math.sqrt(reconX * reconX + reconY * reconY + reconZ * reconZ);
        // Jumps longer than 1.5 blocks are not smoothed.
        if (mag > Reconciliation.MAX_RESIDUAL) { // too far to smooth: snap
            reconX = reconY = reconZ = 0;
        }
        basePosX = x; basePosY = y; basePosZ = z;
        setPos(x + reconX, y + reconY, z + reconZ);
        setYRot(yRot);
        setXRot(xRot);
    }

    // --- Interaction: riding and reclaiming ---

    /**
     * Right-click takes a free seat; shift-click reclaims the item when no
     * one is riding.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the main hand is handled, so a single click is not processed twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player.isSecondaryUseActive()) {
            // A ridden wreck cannot be reclaimed.
            if (!getPassengers().isEmpty()) return InteractionResult.PASS;
            // The client only reports success. The server does the reclaiming.
            if (level().isClientSide) return InteractionResult.sidedSuccess(true);
            reclaim(player);
            return InteractionResult.CONSUME;
        }
        if (getPassengers().size() >= maxSeats()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.sidedSuccess(true);
        // startRiding goes through canAddPassenger, which rechecks the seat count.
        return player.startRiding(this) ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }

    /** The design's seats; a design without seats still carries one rider. */
    private List<CartDesign.Seat> seats() {
        CartDesign d = design();
        return d == null ? List.of() : d.seats();
    }

    private int maxSeats() {
        // A design without seats still carries one rider, placed at (0, 0.5, 0) in positionRider.
        return Math.max(1, seats().size());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < maxSeats();
    }

    /** Riders sit at their seats, turned with the tumbled body. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        int idx = getPassengers().indexOf(passenger);
        List<CartDesign.Seat> st = seats();
        org.joml.Vector3f local = st.isEmpty()
                ? new org.joml.Vector3f(0f, 0.5f, 0f)
                : design().seatPosCartLocal(st.get(Math.min(Math.max(idx, 0), st.size() - 1)));
        org.joml.Vector3f w = bodyOrientation(1f).transform(new org.joml.Vector3f(local));
        callback.accept(passenger, getX() + w.x, getY() + w.y, getZ() + w.z);
    }

    public float rideYaw(float partialTick) {
        org.joml.Vector3f f = bodyOrientation(partialTick)
                .transform(new org.joml.Vector3f(0f, 0f, -1f));
        // With the identity orientation the forward vector is (0, 0, −1), which gives a yaw of 180
        // degrees.
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    public float ridePitch(float partialTick) {
        org.joml.Vector3f f = bodyOrientation(partialTick)
                .transform(new org.joml.Vector3f(0f, 0f, -1f));
        // Clamped so rounding error never takes asin outside [−1, 1].
        float y = Math.max(-1f, Math.min(1f, f.y));
        return (float) -Math.toDegrees(Math.asin(y));
    }

    /** Base orientation composed with the tumble. */
    public org.joml.Quaternionf bodyOrientation(float partialTick) {
        // The tumble is multiplied on the right, so it turns the body in the frame of the crash
        // orientation.
        return QuatPack.unpack(entityData.get(DATA_BASE_ORIENT)).mul(tumble(partialTick));
    }

    /**
     * Tries spots beside and above the wreck, taking the first where one of
     * the rider's dismount poses fits without collision; otherwise the
     * wreck's own position.
     */
    @Override
    public net.minecraft.world.phys.Vec3 getDismountLocationForPassenger(
            net.minecraft.world.entity.LivingEntity rider) {
        // Candidates sit half the larger of width and height, plus 0.6, from the centre. They are
        // tried on ±X, then ±Z in the wreck's yaw frame, then on top. The first fitting pose wins.
        double reach = Math.max(getBbWidth(), getBbHeight()) * 0.5 + 0.6;
        net.minecraft.world.phys.Vec3[] candidates = {
                new net.minecraft.world.phys.Vec3(reach, 0, 0).yRot((float) Math.toRadians(-getYRot())),
                new net.minecraft.world.phys.Vec3(-reach, 0, 0).yRot((float) Math.toRadians(-getYRot())),
                new net.minecraft.world.phys.Vec3(0, 0, reach).yRot((float) Math.toRadians(-getYRot())),
                new net.minecraft.world.phys.Vec3(0, 0, -reach).yRot((float) Math.toRadians(-getYRot())),
                new net.minecraft.world.phys.Vec3(0, getBbHeight() + 0.1, 0),
        };
        for (net.minecraft.world.phys.Vec3 off : candidates) {
            net.minecraft.world.phys.Vec3 spot = position().add(off);
            for (net.minecraft.world.entity.Pose pose : rider.getDismountPoses()) {
                net.minecraft.world.phys.AABB box =
                        rider.getLocalBoundsForPose(pose).move(spot.x, spot.y, spot.z);
                if (level().noCollision(rider, box)) return spot;
            }
        }
        return position();
    }

    /**
     * Any damage reclaims the wreck, unless it is ridden or immune to the
     * source; a player causing it receives the item.
     */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // On the client, or once removed, the hit is accepted and nothing happens.
        if (level().isClientSide || isRemoved()) return true;
        if (isInvulnerableTo(source)) return false;
        // A ridden wreck absorbs damage without being reclaimed.
        if (!getPassengers().isEmpty()) return false;
        reclaim(source.getEntity() instanceof Player p ? p : null);
        return true;
    }

    /**
     * Hands the item to the player, dropping it when there is no player or
     * no room (nothing in creative), then plays a pickup sound and removes
     * the wreck.
     */
    private void reclaim(@Nullable Player player) {
        // A creative-mode player gets no item, but the wreck is still removed.
        boolean creative = player != null && player.getAbilities().instabuild;
        if (!creative) {
            ItemStack drop = CoasterCarItem.itemFor(stampName);
            if (player == null || !player.addItem(drop)) spawnAtLocation(drop);
        }
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        discard();
    }


    // --- Picking: not pickable on the client while a coaster tool is held ---

    @Override
    public boolean isPickable() {
        if (isRemoved()) return false;
        // On the client, while any coaster tool is held, the wreck cannot be picked.
        return !level().isClientSide || !ClientHooks.anyCoasterToolHeld();
    }

    @Override
    public boolean isAttackable() { return true; }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected AABB makeBoundingBox() {
        // Called from Entity's constructor before this class's fields are
        // set; a plain one-block box stands in until then or when there is
        // no hitbox.
        CartHitbox.HitboxShape shape = constructed ? collisionShape() : null;
        if (shape == null) {
            return new AABB(getX() - 0.5, getY(), getZ() - 0.5, getX() + 0.5, getY() + 1.0, getZ() + 0.5);
        }
        return CartHitbox.worldAabb(position(), bodyOrientation(1f), shape);
    }

    // Hitbox shape, rebuilt when the design name, coaster type or inverted flag changes.
    private String boxFor;
    @Nullable private CartHitbox.HitboxShape boxShape;

    private CartHitbox.HitboxShape collisionShape() {
        String name = entityData.get(DATA_DESIGN);
        // The cache compares the design name, coaster type and layout, and boxFor starts null, so
        // the first call always builds the shape.
        String key = name + "|" + entityData.get(DATA_COASTER_TYPE) + "|" + entityData.get(DATA_INVERTED);
        if (!key.equals(boxFor)) {
            boxFor = key;
            CartDesign d = design();
            if (d == null || d.filledCount() == 0) {
                boxShape = null;
            } else {
                CartDesign.CollisionBox cb = d.collisionBox();
                boxShape = new CartHitbox.HitboxShape(cb.length(), cb.width(), cb.height(),
                        cb.bottomInset(), cb.centerX(), cb.centerZ());
            }
        }
        return boxShape;
    }

    // --- NBT ---

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_DESIGN, tag.getString("design"));
        // A missing type keeps the NARROW_SKELETON default.
        if (tag.contains("coasterType")) entityData.set(DATA_COASTER_TYPE, tag.getString("coasterType"));
        entityData.set(DATA_INVERTED, tag.getBoolean("inverted"));
        angX = tag.getFloat("angX"); angY = tag.getFloat("angY"); angZ = tag.getFloat("angZ");
        spinX = tag.getFloat("spinX"); spinY = tag.getFloat("spinY"); spinZ = tag.getFloat("spinZ");
        wasInWater = tag.getBoolean("inWater");
        // A missing key reads as paid, so older saves still drop their item.
        paidFor = !tag.contains("paidFor") || tag.getBoolean("paidFor");
        stampName = tag.getString("stampName");
        // Matching the previous angles to the loaded ones means the first frame does not
        // interpolate from zero.
        prevAngX = angX; prevAngY = angY; prevAngZ = angZ;
        // Without a saved base orientation the wreck keeps the upright default.
        if (tag.contains("baseOrient")) entityData.set(DATA_BASE_ORIENT, tag.getLong("baseOrient"));
        age = tag.getInt("age");
        asleep = tag.getBoolean("asleep");
        // Republishes so the synced tumble matches the loaded angles.
        publishTumble();
        // The saved footing is not stored. The first sleep check takes the current support as the
        // baseline instead of waking.
        sleepMaskStale = true; // recompute the baseline on the first wake check
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("design", entityData.get(DATA_DESIGN));
        tag.putString("coasterType", entityData.get(DATA_COASTER_TYPE));
        tag.putBoolean("inverted", entityData.get(DATA_INVERTED));
        tag.putFloat("angX", angX); tag.putFloat("angY", angY); tag.putFloat("angZ", angZ);
        tag.putFloat("spinX", spinX); tag.putFloat("spinY", spinY); tag.putFloat("spinZ", spinZ);
        tag.putBoolean("inWater", wasInWater);
        tag.putBoolean("paidFor", paidFor);
        // A missing key reads back as "", so skipping an empty name loads to the same value.
        if (!stampName.isEmpty()) tag.putString("stampName", stampName);
        tag.putInt("age", age);
        tag.putBoolean("asleep", asleep);
        tag.putLong("baseOrient", entityData.get(DATA_BASE_ORIENT));
    }
}
