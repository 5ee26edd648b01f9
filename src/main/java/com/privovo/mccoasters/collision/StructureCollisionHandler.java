package com.privovo.mccoasters.collision;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.entity.CartHitbox;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.privovo.mccoasters.track.CapsuleAabb;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collides entities with structure capsules and parked carts: pushes them out after each tick
 * and clips their motion before it is applied.
 */
public final class StructureCollisionHandler {
    private static final int MAX_PASSES = 4;
    /**
     * A normal with y of 0.6 lies about 53 degrees from vertical; flatter contacts count as
     * ground.
     */
    private static final double GROUNDED_NORMAL_Y = 0.6;
    private static final double QUERY_INFLATE = 0.5;
    /**
     * Non-climbable capsules whose axis steepness exceeds this act as walls: they are resisted
     * with horizontal depenetration and block step-up instead of being walked on.
     */
    private static final double WALKABLE_SLOPE_AXIS = 0.7071;
    /**
     * Extra horizontal depth pushed out on top of the exact penetration depth when escaping a
     * steep capsule from above, so the box clears the surface instead of still grazing it.
     */
    private static final double STEEP_SLIDE_BIAS = 0.03;
    /** Iterations of the per-axis clip bisection. */
    private static final int CLIP_SEARCH_ITERS = 12;
    /** Minimum horizontal slide distance applied once a steep capsule blocks an entity's
     *  downward motion. */
    private static final double MIN_STEEP_SLIDE = 0.05;
    /** Tolerance on the increase of total penetration depth when clipping motion. */
    private static final double DEPTH_EPS = 1.0e-4;

    private StructureCollisionHandler() {}

    public static void register() {
        // This runs after each entity tick, so pushes out correct the position the tick produced.
        NeoForge.EVENT_BUS.addListener(StructureCollisionHandler::onEntityTickPost);
    }

    /**
     * Cars, wrecks, spectators, no-physics entities and coaster riders are skipped. The server
     * resolves every other entity; the client only its local player.
     */
    private static boolean shouldResolvePenetration(Level level, net.minecraft.world.entity.Entity ent) {
        if (ent instanceof CoasterCarEntity) {
            return false;
        }
        if (ent instanceof WreckedCarEntity) {
            return false;
        }
        if (ent.isSpectator()) {
            return false;
        }
        if (ent.noPhysics) {
            return false;
        }
        if (ent.getVehicle() instanceof CoasterCarEntity) {
            return false;
        }
        if (!level.isClientSide()) {
            return true;
        }
        return ent instanceof Player p && p.isLocalPlayer();
    }

    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!Config.collisionEnabled) {
            return;
        }
        net.minecraft.world.entity.Entity ent = event.getEntity();
        Level level = ent.level();
        if (!shouldResolvePenetration(level, ent)) {
            return;
        }
        boolean client = level.isClientSide();

        AABB box = ent.getBoundingBox();
        AABB query = box.inflate(QUERY_INFLATE);
        // This is a fresh list, so the parked-cart boxes are appended here and not to the list
        // returned by capsulesNear.
        List<StructureCapsuleProvider.StructureCapsule> caps = new ArrayList<>(StructureCapsuleProvider.capsulesNear(level, query));
        addParkedCartBoxes(ent, query, caps);
        if (caps.isEmpty()) {
            return;
        }

        AABB cur = box;
        Vec3 totalPush = Vec3.ZERO;
        boolean grounded = false;
        // Pushing out of one shape can push into another, so passes repeat until nothing moves.
        // The cap of MAX_PASSES may leave some overlap in place.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean moved = false;
            for (StructureCapsuleProvider.StructureCapsule c : caps) {
                CapsuleAabb.Push hit = c.intersect(cur);
                if (hit == null) {
                    continue;
                }
                // On the server, steep non-climbable capsules act as walls: push the entity out
                // horizontally, away from the capsule axis, instead of along the contact normal.
                if (!client && !c.climbable() && capsuleSteepness(c) > WALKABLE_SLOPE_AXIS) {
                    Vec3 off = horizontalEscapeDir(c.a(), c.b(), cur.getCenter());
                    if (off == null) {
                        continue; // dead-center on the axis: no horizontal direction to push in
                    }
                    double mag = hit.depth();
                    // A normal this steep and pointing up means the contact is on the entity's
                    // feet.
                    if (hit.normal().y > WALKABLE_SLOPE_AXIS) {
                        mag += STEEP_SLIDE_BIAS; // feet grazing the surface can't yield a stable escape
                    }
                    Vec3 step = off.scale(mag);
                    cur = cur.move(step);
                    totalPush = totalPush.add(step);
                    moved = true;
                    continue;
                }
                Vec3 normal = hit.normal();
                Vec3 step = normal.scale(hit.depth());
                cur = cur.move(step);
                totalPush = totalPush.add(step);
                moved = true;
                // Only an upward-facing contact normal (y at least 0.6) met while falling counts
                // as landing.
                if (!client && normal.y >= GROUNDED_NORMAL_Y && ent.getDeltaMovement().y < 0.0) {
                    grounded = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        // Pushes shorter than about 0.001 are ignored and the position is left as it was.
        if (totalPush.lengthSqr() > 1.0e-6) {
            ent.setPos(ent.getX() + totalPush.x, ent.getY() + totalPush.y, ent.getZ() + totalPush.z);
            if (grounded) {
                Vec3 v = ent.getDeltaMovement();
                // Only downward velocity is cleared, so a jump that starts while in contact keeps
                // its upward speed.
                ent.setDeltaMovement(v.x, Math.max(0.0, v.y), v.z);
                ent.setOnGround(true);
            }
        }
    }

    /**
     * Per-axis motion clipping against structure capsules (and, for entities other than coaster
     * cars, parked carts), with step-up and sliding off steep capsules.
     */
    public static Vec3 clipMotionAgainstCapsules(net.minecraft.world.entity.Entity ent, Vec3 motion) {
        if (!Config.collisionEnabled) {
            return motion;
        }
        // Wrecked cars are not clipped against capsules.
        if (ent instanceof WreckedCarEntity) {
            return motion;
        }
        AABB box = ent.getBoundingBox();
        // The query covers the whole swept box plus a margin, so capsules along the path are
        // included.
        AABB query = box.expandTowards(motion).inflate(QUERY_INFLATE);
        List<StructureCapsuleProvider.StructureCapsule> caps = new ArrayList<>(StructureCapsuleProvider.capsulesNear(ent.level(), query));
        // Coaster cars are clipped only against structures, never against parked carts.
        if (!(ent instanceof CoasterCarEntity)) {
            addParkedCartBoxes(ent, query, caps);
        }
        if (caps.isEmpty()) {
            return motion;
        }

        Vec3 baseResult = perAxisClip(box, motion, caps);

        // Step-up: if the horizontal motion was clipped, try the same move lifted by maxUpStep
        // and prefer it when it reaches farther horizontally.
        double maxStep = ent.maxUpStep();
        // The 1e-6 tolerance ignores rounding noise in the clipped components.
        boolean horizClipped = !approxEqual(baseResult.x, motion.x) || !approxEqual(baseResult.z, motion.z);
        // Only consider stepping up if the entity is on the ground or its downward motion was
        // stopped by a capsule.
        boolean canStepUp = maxStep > 1.0e-6
            && (ent.onGround() || motion.y < 0.0 && baseResult.y > motion.y)
            // A wall taller than maxUpStep would be climbed hand-over-hand instead of sliding
            // down it: stepping is disabled while the horizontal path crosses a surface steep
            // enough to wall the entity.
            && !stepUpBlockedBySteepCapsule(box, motion, caps);
        if (horizClipped && canStepUp) {
            Vec3 elevated = perAxisClip(box, new Vec3(motion.x, maxStep, motion.z), caps);
            // The lifted move is used only when it gets farther horizontally; otherwise the plain
            // clip stands.
            if (elevated.horizontalDistanceSqr() > baseResult.horizontalDistanceSqr()) {
                // Drop back down so we don't float; clip downward by maxStep + whatever fall we'd
                // have done in the original motion.
                AABB postElev = box.move(elevated.x, elevated.y, elevated.z);
                // Example: maxStep 0.6 and motion.y -0.08 give -0.6 - 0.08 - 0.001 = -0.681. The
                // extra 0.001 lets the box settle onto the surface below.
                double dropExtent = -maxStep - (motion.y < 0.0 ? Math.abs(motion.y) : 0.0) - 0.001;
                double dropY = clipAxis(postElev, dropExtent, 1, caps);
                return new Vec3(elevated.x, elevated.y + dropY, elevated.z);
            }
        }

        // Downward escape: when a descending entity is blocked by a steep capsule, push it
        // horizontally away from the capsule axis.
        double blockedFall = motion.y < 0.0 ? baseResult.y - motion.y : 0.0;
        // Example: motion.y -0.3 clipped to -0.1 gives a blocked fall of 0.2.
        if (blockedFall > 1.0e-4) {
            Vec3 escape = steepEscapeDir(box, motion, caps);
            if (escape != null) {
                // A small blocked fall still slides at least MIN_STEEP_SLIDE, e.g. 0.02 becomes
                // 0.05.
                double slide = Math.max(blockedFall, MIN_STEEP_SLIDE);
                // Clip X, then Z, so the slide doesn't tunnel into geometry.
                AABB p = box.move(baseResult.x, baseResult.y, baseResult.z);
                double sx = clipAxis(p, escape.x * slide, 0, caps);
                // Z is clipped from the position after the X slide, so the two steps never both go
                // into the same shape.
                double sz = clipAxis(p.move(sx, 0.0, 0.0), escape.z * slide, 2, caps);
                return new Vec3(baseResult.x + sx, baseResult.y, baseResult.z + sz);
            }
        }
        return baseResult;
    }

    /** Finds the deepest penetrating steep non-climbable capsule under an entity and returns the
     *  horizontal direction away from its axis. Null if no candidate. */
    @Nullable
    private static Vec3 steepEscapeDir(AABB box, Vec3 motion,
                                       List<StructureCapsuleProvider.StructureCapsule> caps) {
        // The box after the fall is tested first. The current box is tested next, which covers an
        // entity already resting in contact.
        AABB fallBox = box.move(0.0, motion.y, 0.0);
        Vec3 center = box.getCenter();
        Vec3 best = null;
        double bestDepth = -1.0;
        for (StructureCapsuleProvider.StructureCapsule c : caps) {
            if (c.climbable() || capsuleSteepness(c) <= WALKABLE_SLOPE_AXIS) {
                continue;
            }
            CapsuleAabb.Push hit = c.intersect(fallBox);
            if (hit == null) {
                hit = c.intersect(box);
            }
            // Starting at -1 lets any hit qualify. On equal depth the earlier capsule wins.
            if (hit == null || !(hit.depth() > bestDepth)) {
                continue;
            }
            Vec3 dir = horizontalEscapeDir(c.a(), c.b(), center);
            if (dir != null) {
                bestDepth = hit.depth();
                best = dir;
            }
        }
        return best;
    }

    /** True if any non-climbable capsule touching the horizontal advance is steep enough to wall
     *  the entity; stepping onto it would only climb the wall. */
    private static boolean stepUpBlockedBySteepCapsule(AABB box, Vec3 motion,
                                                       List<StructureCapsuleProvider.StructureCapsule> caps) {
        AABB target = box.move(motion.x, 0.0, motion.z);
        for (StructureCapsuleProvider.StructureCapsule c : caps) {
            if (c.climbable()) {
                continue;
            }
            CapsuleAabb.Push hit = c.intersect(target);
            if (hit == null) {
                hit = c.intersect(box);
            }
            if (hit == null) {
                continue;
            }
            double len = c.a().distanceTo(c.b());
            if (len < 1.0e-6) {
                continue;
            }
            double steepness = Math.abs(c.b().y - c.a().y) / len;
            if (steepness > WALKABLE_SLOPE_AXIS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-axis clip in the order Y, X, Z. Clipping Y first means the horizontal moves are tested
     * against capsules at the post-Y position.
     */
    private static Vec3 perAxisClip(AABB box, Vec3 motion, List<StructureCapsuleProvider.StructureCapsule> caps) {
        double dy = clipAxis(box, motion.y, 1, caps);
        AABB postY = box.move(0.0, dy, 0.0);
        double dx = clipAxis(postY, motion.x, 0, caps);
        AABB postX = postY.move(dx, 0.0, 0.0);
        double dz = clipAxis(postX, motion.z, 2, caps);
        return new Vec3(dx, dy, dz);
    }

    /** Vertical share of a capsule's axis: 0 for horizontal, 1 for vertical; at or below
     *  {@link #WALKABLE_SLOPE_AXIS} it is a walkable slope. */
    private static double capsuleSteepness(StructureCapsuleProvider.StructureCapsule c) {
        double len = c.a().distanceTo(c.b());
        // A zero-length capsule counts as flat, so it never acts as a wall.
        return len < 1.0e-6 ? 0.0 : Math.abs(c.b().y - c.a().y) / len;
    }

    /**
     * Unit horizontal vector (y == 0) pointing from the capsule's axis (clamped to its segment) out
     * to {@code point}; null when the point sits dead-center on the axis.
     */
    @Nullable
    private static Vec3 horizontalEscapeDir(Vec3 a, Vec3 b, Vec3 point) {
        Vec3 ab = b.subtract(a);
        double abLen2 = ab.lengthSqr();
        // A zero-length capsule is treated as the single point a.
        double t = abLen2 < 1.0e-9 ? 0.0 : point.subtract(a).dot(ab) / abLen2;
        // Points beyond either end are measured from that endpoint.
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = a.add(ab.scale(t));
        double dx = point.x - closest.x;
        double dz = point.z - closest.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0e-6) {
            return null;
        }
        return new Vec3(dx / h, 0.0, dz / h);
    }

    private static boolean approxEqual(double a, double b) {
        return Math.abs(a - b) < 1.0e-6;
    }

    /**
     * Binary search along {@code axisIdx} for the longest delta in {@code [0, requested]} (or
     * {@code [requested, 0]} when negative) such that the moved box doesn't increase total
     * penetration. Result is the full requested delta when the full move doesn't increase the
     * existing penetration.
     */
    private static double clipAxis(AABB box, double delta, int axisIdx, List<StructureCapsuleProvider.StructureCapsule> caps) {
        // A zero delta skips both depth evaluations.
        if (delta == 0.0) {
            return 0.0;
        }
        double startDepth = totalPenetrationDepth(box, caps);
        AABB target = box.move(axisOffset(axisIdx, delta));
        double endDepth = totalPenetrationDepth(target, caps);
        // Comparing against the starting depth, not zero, lets an entity that already overlaps a
        // capsule keep moving, as long as the move doesn't push it deeper.
        if (endDepth <= startDepth + DEPTH_EPS) {
            return delta;
        }
        double lo = 0.0;
        double hi = delta;
        // Each halving keeps lo at an offset whose depth stays within DEPTH_EPS of the start and
        // hi at one that exceeds it, so the result never overshoots. Twelve iterations give a
        // resolution of delta/4096, e.g. about 0.00024 for a delta of 1.0.
        for (int i = 0; i < CLIP_SEARCH_ITERS; i++) {
            double mid = (lo + hi) / 2.0;
            AABB midBox = box.move(axisOffset(axisIdx, mid));
            double midDepth = totalPenetrationDepth(midBox, caps);
            if (midDepth > startDepth + DEPTH_EPS) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        // lo keeps the sign of delta, since the search runs from 0 toward delta.
        return lo;
    }

    /**
     * Depths of overlapping capsules add up, so a box touching two shapes counts both.
     */
    private static double totalPenetrationDepth(AABB box, List<StructureCapsuleProvider.StructureCapsule> caps) {
        double sum = 0.0;
        for (StructureCapsuleProvider.StructureCapsule c : caps) {
            CapsuleAabb.Push hit = c.intersect(box);
            if (hit != null) {
                sum += hit.depth();
            }
        }
        return sum;
    }

    private static Vec3 axisOffset(int axisIdx, double d) {
        return switch (axisIdx) {
            case 0 -> new Vec3(d, 0.0, 0.0);
            case 1 -> new Vec3(0.0, d, 0.0);
            // Any index other than 0 or 1 moves along Z.
            default -> new Vec3(0.0, 0.0, d);
        };
    }

    /**
     * Adds an oriented box for each parked cart in {@code query}, except the one the entity rides.
     * The box comes from the cart's {@link CartHitbox.HitboxShape}, rotated by its render
     * orientation, and spans from {@code bottomInset} up to the shape's height.
     */
    private static void addParkedCartBoxes(
        net.minecraft.world.entity.Entity ent, AABB query, List<StructureCapsuleProvider.StructureCapsule> caps
    ) {
        net.minecraft.world.entity.Entity ridden = ent.getVehicle();
        for (CoasterCarEntity cart : ent.level().getEntitiesOfClass(CoasterCarEntity.class, query)) {
            // The ridden cart is skipped so a rider is never pushed out of its own car.
            if (cart == ridden || !cart.isParked()) {
                continue;
            }
            CartHitbox.HitboxShape s = cart.hitbox();
            Quaternionf q = cart.renderOrientation();
            Vector3f xa = q.transform(new Vector3f(1f, 0f, 0f));
            Vector3f ya = q.transform(new Vector3f(0f, 1f, 0f));
            Vector3f za = q.transform(new Vector3f(0f, 0f, 1f));
            double hw = s.width() / 2.0;
            // Example: height 1.0 and bottomInset 0.2 give hh 0.4 and yMid 0.6, so the box spans
            // 0.2 to 1.0 in the cart's local frame.
            double hh = (s.height() - s.bottomInset()) / 2.0;
            double hl = s.length() / 2.0;
            double yMid = s.bottomInset() + hh;
            double ox = s.centerX();
            double oz = s.centerZ();
            // The local offset (centerX, yMid, centerZ) is carried along the rotated axes, so the
            // box follows the cart's pitch and roll.
            Vec3 c = new Vec3(
                cart.getX() + xa.x * ox + ya.x * yMid + za.x * oz,
                cart.getY() + xa.y * ox + ya.y * yMid + za.y * oz,
                cart.getZ() + xa.z * ox + ya.z * yMid + za.z * oz
            );
            caps.add(StructureCapsuleProvider.StructureCapsule.box(new StructureCapsuleProvider.StructureCapsule.Obb(
                c, vec(xa), vec(ya), vec(za), hw, hh, hl
            )));
        }
    }

    private static Vec3 vec(Vector3f q) {
        return new Vec3(q.x, q.y, q.z);
    }
}
