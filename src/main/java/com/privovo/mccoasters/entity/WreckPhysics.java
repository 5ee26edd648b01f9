package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.collision.ObbBlockResolver;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;

import java.util.List;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rigid-body step for a wrecked cart: gravity and drag, {@link ObbBlockResolver} collision against
 * terrain boxes and structure capsules, and spin integrated into unbounded drawn angles.
 *
 * Impacts turn normal speed into a bounce and add spin about the axis perpendicular to the contact
 * normal and the incoming velocity. Sliding is damped by friction and contact bleeds off spin.
 */
public final class WreckPhysics {

    /** Max travel per sub-step. */
    public static final double MAX_STEP = 0.35;
    public static final int MAX_SUBSTEPS = 8;
    /** Remaining penetration beyond which a non-rising wreck is popped upward. */
    public static final double WEDGE_DEPTH = 0.12;
    /** Height of one upward pop out of a wedge. */
    public static final double WEDGE_POP_STEP = 0.12;

    /** Normal-velocity retained per impact (bounciness). */
    public static final double BOUNCE = 0.32;
    /** Tangential (sliding) velocity retained while touching — grip. */
    public static final double FRICTION = 0.94;
    /** Slow velocity decay per tick even in the air. */
    public static final double AIR_DRAG = 0.99;
    /** Below this normal speed a hit sticks (no bounce). */
    public static final double BOUNCE_MIN = 0.12;
    /** Spin gained per unit of impact speed. */
    public static final double SPIN_FROM_IMPACT = 9.0;
    /** Extra tumble over the struck edge when hitting a side-facing surface. */
    public static final double HEAD_ON_TUMBLE = 0.9;
    /** Spin-rate clamp (deg per tick). */
    public static final float SPIN_MAX_RATE = 30f;
    /** Spin retained per contacting sub-step; skipped while the wreck is overhanging. */
    public static final double CONTACT_SPIN_DRAG = 0.92;

    // ── Edge tip-over ──────────────────────────────────────────────────────────────────────

    /** Bottom-face sample spacing (blocks), with at most FOOTPRINT_MAX_PER_AXIS samples per axis. */
    public static final double FOOTPRINT_SAMPLE_SPACING = 0.5;
    public static final int FOOTPRINT_MAX_PER_AXIS = 8;
    /** Tip-over only applies to grounded wrecks no faster than this. */
    public static final double TIP_MAX_SPEED = 0.35;
    /** How far below the bottom face a sample looks for support. */
    public static final double TIP_SUPPORT_DEPTH = 0.6;
    public static final double TIP_MARGIN = 0.08; // overhang tolerated before tipping
    public static final double TIP_RATE_PER_BLOCK = 10.0; // target tip spin per block of overhang…
    public static final double TIP_RATE_MAX = 12.0; // …capped
    public static final double TIP_TORQUE = 2.5;

    // ── Toppling toward rest ───────────────────────────────────────────────────────────────

    /** Only grounded, slow, nearly spinless wrecks settle; each tick turns the chosen up axis a
     *  fraction of the way toward world up. */
    public static final double TOPPLE_MAX_SPEED = 0.12;
    public static final double TOPPLE_MAX_SPIN = 3.0;
    public static final double TOPPLE_RATE = 0.22;
    /** Per-tick settle step cap. */
    public static final double TOPPLE_MAX_STEP_DEG = 5.0;

    /** Mutable simulation state. {@code angX/Y/Z} are drawn angles (deg, unbounded) integrated
     *  from the spin rates. */
    public static final class State {
        public Vec3 pos;
        public Vec3 velocity;
        public float angX, angY, angZ;
        public float spinX, spinY, spinZ; // deg per tick
        public boolean grounded;

        // ── Tick outputs (valid after step() returns) ──
        /** Peak impact normal speed this tick. */
        public double impactSpeed;
        /** Tilt of the chosen up axis from world up (deg), measured while settling; 180 when the
         *  wreck is not eligible to settle. */
        public float misalignDeg;
        /** Last tick's tip-over found an overhang; contact spin drag is skipped while this holds. */
        public boolean overhanging = false;

        public State(Vec3 pos, Vec3 velocity, float angX, float angY, float angZ,
                     float spinX, float spinY, float spinZ) {
            this.pos = pos;
            this.velocity = velocity;
            this.angX = angX;
            this.angY = angY;
            this.angZ = angZ;
            this.spinX = spinX;
            this.spinY = spinY;
            this.spinZ = spinZ;
        }
    }

    /** Advance one tick with no structure collision and unit tumble. */
    public static void step(State s, double gravity, CartHitbox.HitboxShape shape,
                            Quaternionf baseOrient, Function<AABB, List<AABB>> obstacles) {
        step(s, gravity, shape, baseOrient, obstacles, env -> java.util.List.of(), 1.0);
    }

    /** {@code tumbleFactor} multiplies the impact tumble. */
    public static void step(State s, double gravity, CartHitbox.HitboxShape shape,
                            Quaternionf baseOrient, Function<AABB, List<AABB>> obstacles,
                            double tumbleFactor) {
        step(s, gravity, shape, baseOrient, obstacles, env -> java.util.List.of(), tumbleFactor);
    }

    /** Primary variant: resolution also includes structure collision capsules. */
    public static void step(State s, double gravity, CartHitbox.HitboxShape shape,
                            Quaternionf baseOrient, Function<AABB, List<AABB>> obstacles,
                            Function<AABB, List<com.privovo.mccoasters.collision.StructureCapsuleProvider.StructureCapsule>> structures,
                            double tumbleFactor) {
        // Gravity, then air drag.
        s.velocity = s.velocity.subtract(0, gravity, 0).scale(AIR_DRAG);
        // These are reset every tick, so they report only this tick's contacts.
        s.grounded = false;
        s.impactSpeed = 0.0;

        double travel = s.velocity.length();
        // Sub-steps are ceil(travel / MAX_STEP), clamped to 1..8. Travel 1.0 gives 3 sub-steps.
        // Travel 4.0 would need 12 but gets 8, so each moves 0.5, past MAX_STEP. Zero velocity
        // still runs one sub-step, so resting contact is resolved.
        int steps = Mth.clamp((int) Math.ceil(travel / MAX_STEP), 1, MAX_SUBSTEPS);
        // Spin and velocity are both scaled by inv, so one tick always applies the full rate
        // across its sub-steps.
        double inv = 1.0 / steps;

        for (int i = 0; i < steps; i++) {
            // Integrate spin and position for this sub-step, then resolve against the world.
            s.angX += s.spinX * inv;
            s.angY += s.spinY * inv;
            s.angZ += s.spinZ * inv;
            s.pos = s.pos.add(s.velocity.scale(inv));

            Quaternionf orient = orientAt(baseOrient, s.angX, s.angY, s.angZ);
            CartHitbox.WorldObb obb = CartHitbox.worldObbOf(s.pos, orient, shape);
            // The 0.05 inflation also picks up obstacles the box only just touches.
            AABB envelope = CartHitbox.worldAabb(s.pos, orient, shape).inflate(0.05);

            ObbBlockResolver.Resolution res = ObbBlockResolver.resolve(obb, obstacles.apply(envelope), structures.apply(envelope));
            if (!res.hit()) continue;
            Vec3 off = res.offset();
            // Wedge guard: a wreck that isn't rising is never pushed downward by the resolver.
            boolean movingUp = s.velocity.y > 0.05;
            // When the wreck is not rising, a downward push is zeroed, so it can never be driven
            // into the block below.
            if (!movingUp && off.y < 0.0) off = new Vec3(off.x, 0.0, off.z);
            s.pos = s.pos.add(off);

            // Still wedged deeper than WEDGE_DEPTH with no upward way out: pop it up one step,
            // bleed horizontal speed and treat it as grounded.
            if (!movingUp) {
                AABB recheckEnv = CartHitbox.worldAabb(s.pos, orient, shape).inflate(0.05);
                ObbBlockResolver.Resolution recheck = ObbBlockResolver.resolve(CartHitbox.worldObbOf(s.pos, orient, shape),
                        obstacles.apply(recheckEnv), structures.apply(recheckEnv));
                // The pop applies only when the resolver still reports penetration deeper than
                // WEDGE_DEPTH and its push has no upward part.
                if (recheck.hit() && recheck.depth() > WEDGE_DEPTH && recheck.offset().y <= 1e-6) {
                    s.pos = s.pos.add(0, WEDGE_POP_STEP, 0);
                    // Horizontal speed keeps 0.8 and any downward speed is dropped.
                    s.velocity = new Vec3(s.velocity.x * 0.8, Math.max(0.0, s.velocity.y), s.velocity.z * 0.8);
                    s.grounded = true;
                }
            }
            // grounded is OR'd across sub-steps; one contacting sub-step marks the whole tick.
            s.grounded |= res.grounded();

            Vec3 n = res.normal();
            Vec3 pre = s.velocity;
            // approach is positive only when moving into the surface.
            double approach = -pre.dot(n); // normal speed into the surface (>0 = hitting it)
            if (approach > 0) {
                if (approach > s.impactSpeed) s.impactSpeed = approach;
                Vec3 normalPart = n.scale(-approach);
                Vec3 tangential = pre.subtract(normalPart);
                // Approach 0.5 bounces back at 0.16. Approach 0.1 is at or below BOUNCE_MIN, so it
                // sticks with no bounce.
                double bounce = approach > BOUNCE_MIN ? approach * BOUNCE : 0.0;
                s.velocity = tangential.scale(FRICTION).add(n.scale(bounce));

                // Tumble: spin about n × velocity, scaled by the impact speed (capped at 2).
                Vec3 axis = n.cross(pre);
                // A side-facing surface also tips the wreck over the struck edge.
                if (Math.abs(n.y) < 0.7) {
                    // The cross product of n and world up is horizontal and runs along the struck
                    // face. It stays non-zero even for a straight-on hit, where n × velocity
                    // vanishes.
                    Vec3 keel = n.cross(new Vec3(0, 1, 0));
                    axis = axis.add(keel.scale(HEAD_ON_TUMBLE * approach));
                }
                // The axis goes only through the inverse base, because the spin rates are added
                // directly to the angles that follow base in orientAt.
                Vector3f local = new Quaternionf(baseOrient).invert()
                        .transform(new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
                // The kick is capped at an impact speed of 2: approach 0.5 gives 4.5 per unit of
                // axis. The axis is not normalised, so it also grows with incoming speed. Each
                // component is then clamped to ±SPIN_MAX_RATE.
                double kick = Math.min(2.0, approach) * SPIN_FROM_IMPACT * tumbleFactor;
                s.spinX = clampSpin(s.spinX + (float) (local.x * kick));
                s.spinY = clampSpin(s.spinY + (float) (local.y * kick));
                s.spinZ = clampSpin(s.spinZ + (float) (local.z * kick));
            } else {
                // Already moving away: damp only the tangential part.
                Vec3 normalPart = n.scale(s.velocity.dot(n));
                Vec3 tangential = s.velocity.subtract(normalPart);
                s.velocity = tangential.scale(FRICTION).add(normalPart);
            }
            // The overhanging flag comes from the previous tick's tipOverEdges, which runs after
            // this loop. Drag compounds per contacting sub-step: three contacts give 0.92³ ≈ 0.78
            // of the spin.
            if (!s.overhanging) {
                s.spinX *= CONTACT_SPIN_DRAG;
                s.spinY *= CONTACT_SPIN_DRAG;
                s.spinZ *= CONTACT_SPIN_DRAG;
            }
        }
        tipOverEdges(s, shape, baseOrient, obstacles, structures);
        toppleTowardRest(s, shape, baseOrient, obstacles, structures);
    }

    /** Grid of sample points over the face spanned by corners 0..3, about
     *  {@link #FOOTPRINT_SAMPLE_SPACING} apart, with 2 to {@link #FOOTPRINT_MAX_PER_AXIS} per axis. */
    public static Vec3[] bottomFaceSamples(Vec3[] corners) {
        double edgeU = corners[0].distanceTo(corners[1]);
        double edgeV = corners[0].distanceTo(corners[3]);
        // Edge 1.2 gives ceil(2.4) + 1 = 4 samples at u = 0, ⅓, ⅔, 1. The lower bound of 2 keeps
        // nu − 1 non-zero below, even for a zero-length edge.
        int nu = Mth.clamp((int) Math.ceil(edgeU / FOOTPRINT_SAMPLE_SPACING) + 1, 2, FOOTPRINT_MAX_PER_AXIS);
        int nv = Mth.clamp((int) Math.ceil(edgeV / FOOTPRINT_SAMPLE_SPACING) + 1, 2, FOOTPRINT_MAX_PER_AXIS);
        Vec3[] out = new Vec3[nu * nv];
        int k = 0;
        for (int iu = 0; iu < nu; iu++) {
            for (int iv = 0; iv < nv; iv++) {
                double u = iu / (double) (nu - 1);
                double v = iv / (double) (nv - 1);
                // Corners 0→1 and 3→2 are paired, so the corners must go around the face in order.
                Vec3 a = corners[0].lerp(corners[1], u);
                Vec3 b = corners[3].lerp(corners[2], u);
                out[k++] = a.lerp(b, v);
            }
        }
        return out;
    }

    /**
     * A calm grounded wreck whose centre lies beyond its supported footprint gains spin about a
     * horizontal axis so it tips toward the unsupported side. Support is sampled over the bottom
     * face ({@link #bottomFaceSamples}).
     */
    private static void tipOverEdges(State s, CartHitbox.HitboxShape shape, Quaternionf base,
                                     Function<AABB, List<AABB>> obstacles, Function<AABB, List<com.privovo.mccoasters.collision.StructureCapsuleProvider.StructureCapsule>> structures) {
        s.overhanging = false;
        if (!s.grounded || s.velocity.length() > TIP_MAX_SPEED) return;
        Quaternionf orient = orientAt(base, s.angX, s.angY, s.angZ);
        Vec3[] corners = CartHitbox.corners(s.pos, orient, shape);
        double minY = Double.MAX_VALUE;
        for (Vec3 c : corners) minY = Math.min(minY, c.y);
        // Dropping the envelope 0.8 covers the probes, which reach TIP_SUPPORT_DEPTH (0.6) below
        // the lowest corner.
        AABB env = CartHitbox.worldAabb(s.pos, orient, shape).expandTowards(0, -0.8, 0).inflate(0.1);
        List<AABB> ground = obstacles.apply(env);
        List<com.privovo.mccoasters.collision.StructureCapsuleProvider.StructureCapsule> groundStructures = structures.apply(env);
        Vec3[] samples = bottomFaceSamples(corners);
        // Support footprint = bottom-face samples with a box or capsule within TIP_SUPPORT_DEPTH below.
        double cx = 0, cz = 0;
        int supported = 0, missing = 0;
        Vec3[] sup = new Vec3[samples.length];
        for (Vec3 c : samples) {
            AABB probe = new AABB(c.x - 0.05, minY - TIP_SUPPORT_DEPTH, c.z - 0.05, c.x + 0.05, minY + 0.05, c.z + 0.05);
            boolean stands = false;
            for (AABB b : ground) if (b.intersects(probe)) { stands = true; break; }
            if (!stands) for (var cap : groundStructures) if (cap.intersect(probe) != null) { stands = true; break; }
            if (stands) { sup[supported++] = c; cx += c.x; cz += c.z; } else missing++;
        }
        // Fully supported or fully unsupported: nothing to tip over.
        if (missing == 0 || supported == 0) return;
        cx /= supported; cz /= supported;
        double dx = s.pos.x - cx, dz = s.pos.z - cz;
        double lean = Math.sqrt(dx * dx + dz * dz);
        if (lean < 1.0e-4) return; // centred over the support
        double ux = dx / lean, uz = dz / lean;
        double reach = 0; // furthest support along the lean direction
        // reach starts at 0, so it is never less than the support centroid's own projection.
        for (int i = 0; i < supported; i++) reach = Math.max(reach, (sup[i].x - cx) * ux + (sup[i].z - cz) * uz);
        // How far the centre sits past the supported region, less a small margin.
        double overhang = lean - reach - TIP_MARGIN;
        if (overhang <= 0) return;
        // Spin about the horizontal axis perpendicular to the lean so the cart tips toward the gap.
        s.overhanging = true;
        Vec3 axis = new Vec3(uz, 0, -ux);
        Vector3f local = new Quaternionf(base).invert().transform(new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
        // Cap the spin along the tip axis at the target rate, adding at most overhang × TIP_TORQUE per tick.
        double target = Math.min(TIP_RATE_MAX, overhang * TIP_RATE_PER_BLOCK);
        double current = s.spinX * local.x + s.spinY * local.y + s.spinZ * local.z;
        double add = Math.min(target - current, overhang * TIP_TORQUE);
        // The tip only speeds spin up toward the target; it never brakes a wreck already turning
        // faster along the axis.
        if (add <= 0) return;
        s.spinX = clampSpin(s.spinX + local.x * (float) add);
        s.spinY = clampSpin(s.spinY + local.y * (float) add);
        s.spinZ = clampSpin(s.spinZ + local.z * (float) add);
    }

    /** A grounded, calm wreck turns by a capped step per tick so its chosen body axis (Y or X)
     *  comes to world up. */
    private static void toppleTowardRest(State s, CartHitbox.HitboxShape shape, Quaternionf base,
                                         Function<AABB, List<AABB>> obstacles, Function<AABB, List<com.privovo.mccoasters.collision.StructureCapsuleProvider.StructureCapsule>> structures) {
        // An overhanging wreck is left to tip; settling it at the same time would work against the
        // tip spin.
        boolean eligible = s.grounded && !s.overhanging
                && s.velocity.length() < TOPPLE_MAX_SPEED
                && Math.abs(s.spinX) + Math.abs(s.spinY) + Math.abs(s.spinZ) < TOPPLE_MAX_SPIN;
        if (!eligible) {
            s.misalignDeg = 180f;
            return;
        }
        // Pick body Y or body X as the axis to bring upright, weighting each by its uprightness
        // times a shape extent.
        Quaternionf total = orientAt(base, s.angX, s.angY, s.angZ);
        org.joml.Vector3f bx = total.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f by = total.transform(new org.joml.Vector3f(0, 1, 0));
        float upY = by.y, upX = bx.y;
        // Each axis's uprightness is weighted by a shape extent, favouring a resting face that is
        // already mostly level.
        double flatScore = Math.abs(upY) * shape.width();
        double sideScore = Math.abs(upX) * shape.height();
        org.joml.Vector3f best;
        float bestDot;
        if (flatScore >= sideScore) {
            // best is flipped to point upward, so the fix turns less than 90°. An upside-down body
            // Y therefore settles with body −Y up.
            best = upY >= 0 ? by : new org.joml.Vector3f(by).negate();
            bestDot = Math.abs(upY);
        } else {
            best = upX >= 0 ? bx : new org.joml.Vector3f(bx).negate();
            bestDot = Math.abs(upX);
        }
        float misalign = (float) Math.toDegrees(Math.acos(Mth.clamp(bestDot, -1f, 1f)));
        s.misalignDeg = misalign;
        if (misalign < 0.5f) return; // already flat enough
        double fixAngle = Math.acos(Mth.clamp(best.y, -1f, 1f));
        // Misalign 30° turns min(6.6°, 5°) = 5° this tick. Misalign 10° turns 2.2°.
        double stepAngle = Math.min(fixAngle * TOPPLE_RATE, Math.toRadians(TOPPLE_MAX_STEP_DEG));
        // This is the fraction of the full fix used for the slerp. The 1e-4 floor guards a zero
        // angle, though misalign under 0.5° has already returned.
        float stepFrac = (float) (stepAngle / Math.max(1e-4, fixAngle));
        Quaternionf fix = new Quaternionf().rotationTo(best, new org.joml.Vector3f(0, 1, 0));
        Quaternionf step = new Quaternionf().slerp(fix, stepFrac);
        // Re-derive the angles from the rotated tumble quaternion (total without base).
        Quaternionf newTumble = new Quaternionf(base).invert().mul(step).mul(total);
        adoptTumbleAngles(s, newTumble);
        // Push out of anything the rotation moved into.
        Quaternionf after = orientAt(base, s.angX, s.angY, s.angZ);
        CartHitbox.WorldObb obb = CartHitbox.worldObbOf(s.pos, after, shape);
        AABB env = CartHitbox.worldAabb(s.pos, after, shape).inflate(0.05);
        ObbBlockResolver.Resolution res = ObbBlockResolver.resolve(obb, obstacles.apply(env), structures.apply(env));
        // The push-out changes only position; velocity and spin are left as they are.
        if (res.hit()) s.pos = s.pos.add(res.offset());
    }

    /** Sets the drawn angles to the YXZ Euler set of {@code tumble}, or its equivalent set,
     *  whichever lies closer to the current angles. */
    private static void adoptTumbleAngles(State s, Quaternionf tumble) {
        Vector3f e = tumble.getEulerAnglesYXZ(new Vector3f());
        float y1 = (float) Math.toDegrees(e.y), x1 = (float) Math.toDegrees(e.x), z1 = (float) Math.toDegrees(e.z);
        // For YXZ angles, (y + 180, 180 − x, z + 180) gives the same rotation. Taking whichever
        // set lies nearer the current angles stops the drawn angles jumping when the settle step
        // crosses a pitch of ±90°.
        float y2 = y1 + 180f, x2 = 180f - x1, z2 = z1 + 180f; // the equivalent Euler set
        float d1 = Math.abs(BearingSpinSync.shortestDelta(s.angY, y1))
                + Math.abs(BearingSpinSync.shortestDelta(s.angX, x1))
                + Math.abs(BearingSpinSync.shortestDelta(s.angZ, z1));
        float d2 = Math.abs(BearingSpinSync.shortestDelta(s.angY, y2))
                + Math.abs(BearingSpinSync.shortestDelta(s.angX, x2))
                + Math.abs(BearingSpinSync.shortestDelta(s.angZ, z2));
        if (d2 < d1) { y1 = y2; x1 = x2; z1 = z2; }
        // Adding the shortest delta leaves the drawn angles unbounded. An accumulated spin of,
        // say, 725° stays near 725° rather than being reset into ±180.
        s.angY += BearingSpinSync.shortestDelta(s.angY, y1);
        s.angX += BearingSpinSync.shortestDelta(s.angX, x1);
        s.angZ += BearingSpinSync.shortestDelta(s.angZ, z1);
    }

    /** base · rotateY(angY) · rotateX(angX) · rotateZ(angZ) — the orientation used for drawing and
     *  collision. */
    public static Quaternionf orientAt(Quaternionf base, float angX, float angY, float angZ) {
        // The Y-X-Z order must match getEulerAnglesYXZ in adoptTumbleAngles. Changing one without
        // the other makes settling snap the wreck to a different pose.
        return new Quaternionf(base)
                .rotateY((float) Math.toRadians(angY))
                .rotateX((float) Math.toRadians(angX))
                .rotateZ((float) Math.toRadians(angZ));
    }

    private static float clampSpin(float v) {
        return Mth.clamp(v, -SPIN_MAX_RATE, SPIN_MAX_RATE);
    }

    private WreckPhysics() {}
}
