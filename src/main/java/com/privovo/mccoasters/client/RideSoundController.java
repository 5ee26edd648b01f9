package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.track.SegmentPower;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * World-level ride sound driver. Each tick, walks the rendered entities and
 * ensures every nearby {@link CoasterCarEntity} has the right combination of
 * looping sounds — rumble and wind on dry track, a water loop on flumes;
 * brakeDrive / brakeScrape added when the car sits on a BRAKE segment. Also
 * plays a one-shot launch sound when a car crosses onto a powered LSM_LAUNCH
 * segment.
 *
 * <p>The non-entity loops (LIFT_CHAIN, WATERFALL) are keyed to {@code TrackConnection}
 * endpoints rather than machines or anchors.
 */
public final class RideSoundController {
    /** Run loops only for cars within this many blocks of the player. */
    private static final double HEARING_RANGE = 32.0;
    /** Player/connection endpoint distance gate; wide enough to catch the far
     *  endpoint of long splines. */
    private static final double LIFT_PREFILTER_RANGE = 72.0;

    /**
     * These are the live loops for one cart. A field is null whenever that sound is inactive, and
     * wasOnPoweredLaunch holds the previous tick's launch state for edge detection.
     */
    private static final class CartSounds {
        @Nullable RideLoopSound rumble;
        @Nullable RideLoopSound wind;
        @Nullable RideLoopSound brakeDrive;
        @Nullable RideLoopSound brakeScrape;
        @Nullable RideLoopSound water;
        boolean wasOnPoweredLaunch;
    }

    private static final Map<Integer, CartSounds> CARTS = new HashMap<>();
    private static final Map<TrackConnection, TrackLoopSound> LIFT_LOOPS = new HashMap<>();
    private static final Map<TrackConnection, TrackLoopSound> WATERFALL_LOOPS = new HashMap<>();
    /** Minimum vertical drop (blocks) for a segment to be treated as a waterfall. */
    private static final float WATERFALL_MIN_DESCENT = 0.6f;
    /** Global waterfall master volume. */
    private static final float WATERFALL_VOL_MASTER = 0.7f;
    /** Per-speed-over-reference amplitude contribution for the waterfall volume. */
    private static final float WATERFALL_VOL_PER_SPEED = 0.10f;

    private RideSoundController() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // With no level, no player, or audio turned off, every loop is stopped and the maps are
        // cleared. Otherwise loops would keep playing after leaving the world.
        if (mc.level == null || mc.player == null || !Config.audioEnabled) {
            stopAll();
            MachineSoundController.stopAll();
            return;
        }
        Entity riddenVehicle = mc.player.getVehicle();
        Set<Integer> seenCarts = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof CoasterCarEntity cart) || cart.isRemoved()) continue;
            // Squared distances are compared to avoid a square root, so the range is squared too.
            if (cart.distanceToSqr(mc.player) > HEARING_RANGE * HEARING_RANGE) continue;
            seenCarts.add(cart.getId());
            // Entries are keyed by entity id and created lazily on first sight of a cart.
            CartSounds cs = CARTS.computeIfAbsent(cart.getId(), id -> new CartSounds());
            tickCart(mc, cs, cart, cart == riddenVehicle);
        }
        // Carts that are removed, out of range, or no longer rendered have their loops stopped.
        // Removal goes through the iterator so the map can be modified mid-walk.
        var iter = CARTS.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            if (!seenCarts.contains(entry.getKey())) {
                stopCart(entry.getValue());
                iter.remove();
            }
        }
        tickLiftLoops(mc);
        tickWaterfallLoops(mc);
    }

    private static void tickCart(Minecraft mc, CartSounds cs, CoasterCarEntity cart, boolean rider) {
        CoasterCarPath.CarFrame frame = cart.effectiveCurrentFrame();
        Seg seg = (frame != null) ? segmentOfConnection(cart.level(), frame.connection()) : null;
        float speed = Math.abs(cart.effectiveLeadVelocity());
        boolean brakeDriveOn = seg != null && seg.type == AnchorSegmentType.BRAKE && seg.powered;
        boolean unpoweredBraking = seg != null && !seg.powered && seg.type == AnchorSegmentType.BRAKE && speed > 0.3f;
        // There is a 0.3 margin above target. A powered brake with target 1.0 scrapes only above
        // speed 1.3, while an unpowered brake scrapes at any speed above 0.3.
        boolean poweredBrakeScrape = brakeDriveOn && speed > seg.target + 0.3f;
        boolean scrape = poweredBrakeScrape || unpoweredBraking;
        boolean poweredLaunch = seg != null && seg.type == AnchorSegmentType.LSM_LAUNCH && seg.powered;

        // Water-flume sections swap the metal-track rumble + wind for a single
        // cart-locked `water` loop. Detection: the cart's coaster carries
        // TrackStyle.WATER (a whole-coaster flume), OR the current connection is a
        // per-section flume via `outgoingFlumeSection`.
        boolean water = cart.coasterType().style() == TrackStyle.WATER
                || (frame != null && CoasterCarPath
                        .outgoingFlumeSection(cart.level(), frame.connection()));
        // A flume turns rumble and wind off and water on, so the two sets never play together for
        // one cart.
        cs.rumble = ensure(mc, cs.rumble,      !water, cart, rider, MCCoastersSounds.TRACK_RUMBLE.get(), RideLoopSound.Kind.RUMBLE,  0f);
        cs.wind   = ensure(mc, cs.wind,        !water, cart, rider, MCCoastersSounds.WIND.get(), RideLoopSound.Kind.WIND,    0f);
        cs.brakeDrive  = ensure(mc, cs.brakeDrive,  brakeDriveOn  && !water, cart, rider, MCCoastersSounds.BRAKE_DRIVE.get(),  RideLoopSound.Kind.BRAKE_DRIVE,  0f);
        // unpowered brakes scrape towards zero; powered ones towards their target speed
        float scrapeTarget = (seg != null && seg.powered) ? seg.target : 0f;
        cs.brakeScrape = ensure(mc, cs.brakeScrape, scrape && !water, cart, rider, MCCoastersSounds.BRAKE_SCRAPE.get(), RideLoopSound.Kind.BRAKE_SCRAPE, scrapeTarget);
        cs.water  = ensure(mc, cs.water,  water,        cart, rider, MCCoastersSounds.WATER_FLOW.get(), RideLoopSound.Kind.WATER,   0f);

        // Cart-borne one-shot when entering a powered launch segment (rising edge only).
        // Over a flume the launch one-shot swaps to its water variant.
        if (poweredLaunch && !cs.wasOnPoweredLaunch) {
            var launchSfx = water ? MCCoastersSounds.WATER_LAUNCH.get() : MCCoastersSounds.LAUNCH.get();
            cart.level().playLocalSound(cart.getX(), cart.getY(), cart.getZ(),
                    launchSfx, SoundSource.NEUTRAL,
                    (float) Config.rideSfxVolume, 1.0f, false);
        }
        cs.wasOnPoweredLaunch = poweredLaunch;
    }

    private static void tickLiftLoops(Minecraft mc) {
        Vec3 ppos = mc.player.position();
        Set<TrackConnection> seen = new HashSet<>();
        for (TrackConnection c : ClientTrackGraph.getAll()) {
            // Skip the per-connection spline math when neither endpoint is within
            // prefilter range.
            double dA = c.a().distToCenterSqr(ppos.x, ppos.y, ppos.z);
            double dB = c.b().distToCenterSqr(ppos.x, ppos.y, ppos.z);
            // This gate checks only the endpoints. A spline passing within 32 blocks of the player
            // while both its endpoints are more than 72 blocks away gets no loop.
            if (Math.min(dA, dB) > LIFT_PREFILTER_RANGE * LIFT_PREFILTER_RANGE) continue;
            Seg seg = segmentOfConnection(mc.level, c);
            if (seg == null || seg.type != AnchorSegmentType.LIFT_HILL || !seg.powered) continue;
            // water coasters get no chain-lift loop
            if (ClientCoasterLayouts.typeOf(c).style()
                    == TrackStyle.WATER) continue;
            Vec3 nearest = nearestPointOnSpline(mc.level, c, ppos);
            // This is the real hearing gate, measured to the nearest sampled spline point rather
            // than to the anchors.
            if (nearest == null || nearest.distanceToSqr(ppos) > HEARING_RANGE * HEARING_RANGE) continue;
            // Canonical keys make a→b and b→a share one loop. The seen set holds the same keys, so
            // the sweep below matches them.
            TrackConnection key = c.canonical();
            seen.add(key);
            TrackLoopSound loop = LIFT_LOOPS.get(key);
            // A loop the sound manager has already stopped is replaced instead of being moved.
            if (loop == null || loop.isStopped()) {
                loop = new TrackLoopSound(MCCoastersSounds.LIFT_CHAIN.get(), nearest);
                mc.getSoundManager().play(loop);
                LIFT_LOOPS.put(key, loop);
            }
            loop.setPos(nearest);
        }
        var iter = LIFT_LOOPS.entrySet().iterator();
        while (iter.hasNext()) {
            var e = iter.next();
            if (!seen.contains(e.getKey())) { e.getValue().stopNow(); iter.remove(); }
        }
    }

    /** A water connection (whole-coaster flume or flume section) with a real drop
     *  gets a waterfall loop at the nearest spline point, its volume growing with
     *  the drop height. Connections whose outgoing anchor has a non-NORMAL segment
     *  type are skipped. */
    private static void tickWaterfallLoops(Minecraft mc) {
        Vec3 ppos = mc.player.position();
        Set<TrackConnection> seen = new HashSet<>();
        for (TrackConnection c : ClientTrackGraph.getAll()) {
            double dA = c.a().distToCenterSqr(ppos.x, ppos.y, ppos.z);
            double dB = c.b().distToCenterSqr(ppos.x, ppos.y, ppos.z);
            if (Math.min(dA, dB) > LIFT_PREFILTER_RANGE * LIFT_PREFILTER_RANGE) continue;
            // only water track falls: a water coaster or a flume section
            if (ClientCoasterLayouts.typeOf(c).style()
                    != TrackStyle.WATER
                    && !CoasterCarPath.outgoingFlumeSection(mc.level, c)) continue;
            Seg seg = segmentOfConnection(mc.level, c);
            // A null segment passes this check, but waterfallDescent then returns -1 for the same
            // missing anchors, so the connection is still skipped.
            if (seg != null && seg.type != AnchorSegmentType.NORMAL) continue; // skip lift/brake/launch
            float descent = waterfallDescent(mc.level, c);
            if (descent < 0f) continue; // flat / shallower than the drop threshold
            Vec3 nearest = nearestPointOnSpline(mc.level, c, ppos);
            if (nearest == null || nearest.distanceToSqr(ppos) > HEARING_RANGE * HEARING_RANGE) continue;
            TrackConnection key = c.canonical();
            seen.add(key);
            TrackLoopSound loop = WATERFALL_LOOPS.get(key);
            if (loop == null || loop.isStopped()) {
                loop = new TrackLoopSound(MCCoastersSounds.WATERFALL.get(), nearest);
                mc.getSoundManager().play(loop);
                WATERFALL_LOOPS.put(key, loop);
            }
            // Volume follows an estimated speed at the bottom of the drop, floored
            // so every fall stays audible and capped at full volume.
            float maxV = (float) Math.sqrt(4.0f + 10.0f * descent);
            float excess = Math.max(0f, maxV - 2.0f); // speed above the 2.0 reference
            // The 0.12 floor keeps even the smallest fall audible. For a 10-block drop, 0.12 +
            // 0.10·8.2 = 0.94, times 0.7 gives about 0.66. The inner term reaches 1.0 at about
            // 11.3 blocks of drop, so anything taller plays at the 0.7 master volume.
            float vol = Math.min(1.0f, 0.12f + WATERFALL_VOL_PER_SPEED * excess) * WATERFALL_VOL_MASTER;
            loop.setBaseVolume(vol);
            loop.setPos(nearest);
        }
        var iter = WATERFALL_LOOPS.entrySet().iterator();
        while (iter.hasNext()) { var e = iter.next();
            if (!seen.contains(e.getKey())) { e.getValue().stopNow(); iter.remove(); } }
    }

    /** Positive vertical drop of `c`'s spline endpoints if it reads as a real waterfall
     *  (total descent ≥ {@link #WATERFALL_MIN_DESCENT} AND average grade ≥ ~5° against
     *  the chord), else `-1`. */
    private static float waterfallDescent(Level level, TrackConnection c) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return -1f;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return -1f;
        Vector3f pa = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pb = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        // The height difference is absolute, so the drop counts whichever endpoint is higher.
        float descent = Math.abs(pa.y - pb.y);
        if (descent < WATERFALL_MIN_DESCENT) return -1f; // not a waterfall
        // sin(5°)≈0.0872, so require descent ≥ 0.0872·chord.
        if (descent < pa.distance(pb) * 0.0872f) return -1f;
        return descent;
    }

    /** Nearest sampled spline point (matching `CubicHermiteSpline` geometry) for
     *  placing the loop emitter. Cheap 9-sample sweep. */
    @Nullable
    private static Vec3 nearestPointOnSpline(Level level, TrackConnection c, Vec3 ppos) {
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;
        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Vector3f ab = new Vector3f(pB).sub(pA);
        Vector3f fwdA = beA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        boolean aIsOutgoing = fwdA.dot(ab) >= 0f;
        Vector3f pFrom = aIsOutgoing ? pA : pB;
        Vector3f pTo   = aIsOutgoing ? pB : pA;
        TrackAnchorBlockEntity beFrom = aIsOutgoing ? beA : beB;
        TrackAnchorBlockEntity beTo   = aIsOutgoing ? beB : beA;
        Vector3f toward = new Vector3f(pTo).sub(pFrom);
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pFrom, pTo);
        Vector3f fwdF = beFrom.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // Both Hermite tangents are flipped to point from pFrom toward pTo. A backwards-facing
        // anchor would otherwise make this sample a different curve from the one the track
        // follows.
        if (fwdF.dot(toward) < 0f) fwdF.negate();
        Vector3f mFrom = new Vector3f(fwdF).mul(mag * beFrom.getTangentMagnitudeScale());
        Vector3f fwdT = beTo.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdT.dot(toward) < 0f) fwdT.negate();
        Vector3f mTo = new Vector3f(fwdT).mul(mag * beTo.getTangentMagnitudeScale());
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // The nine samples run at t = 0, 0.125, …, 1 and include both endpoints. The emitter
        // therefore snaps between samples instead of sliding along the curve.
        for (int i = 0; i <= 8; i++) {
            Vector3f p = CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, i / 8.0f);
            double d = ppos.distanceToSqr(p.x, p.y, p.z);
            if (d < bestD) { bestD = d; best = new Vec3(p.x, p.y, p.z); }
        }
        return best;
    }

    /**
     * Returns null after stopping any current loop when inactive. Callers must store the result
     * back, or a stopped loop would stay referenced.
     */
    private static RideLoopSound ensure(Minecraft mc, @Nullable RideLoopSound cur,
                                         boolean active, CoasterCarEntity cart, boolean rider,
                                         SoundEvent event, RideLoopSound.Kind kind, float param) {
        if (!active) {
            if (cur != null) cur.stopNow();
            return null;
        }
        // A loop is reused only while it is still playing for the same cart and the same rider
        // flag. Boarding or leaving a car therefore restarts every loop with the new flag. Kind
        // and param are passed only when a loop is created, so a reused loop keeps the values it
        // started with.
        if (cur != null && !cur.isStopped() && cur.cart() == cart && cur.rider() == rider) return cur;
        if (cur != null) cur.stopNow();
        RideLoopSound s = new RideLoopSound(event, cart, kind, rider, param);
        mc.getSoundManager().play(s);
        return s;
    }

    private static void stopCart(CartSounds cs) {
        if (cs.rumble      != null) cs.rumble.stopNow();
        if (cs.wind        != null) cs.wind.stopNow();
        if (cs.brakeDrive  != null) cs.brakeDrive.stopNow();
        if (cs.brakeScrape != null) cs.brakeScrape.stopNow();
        if (cs.water       != null) cs.water.stopNow();
    }

    private static void stopAll() {
        for (CartSounds cs : CARTS.values()) stopCart(cs);
        CARTS.clear();
        for (TrackLoopSound l : LIFT_LOOPS.values()) l.stopNow();
        LIFT_LOOPS.clear();
        for (TrackLoopSound l : WATERFALL_LOOPS.values()) l.stopNow();
        WATERFALL_LOOPS.clear();
    }

    /** Outgoing-anchor data for a connection — the {@link AnchorSegmentType}
     *  steers which loop to run, {@code powered} is the effective power from
     *  {@code SegmentPower}, {@code target} is the anchor's target speed, used
     *  for brake scraping. */
    private record Seg(AnchorSegmentType type, boolean powered, float target) {}

    /** Segment lookup for a connection. Picks the outgoing anchor by dotting the
     *  direction `a → b` against anchor A's local forward tangent. */
    @Nullable
    private static Seg segmentOfConnection(Level level, @Nullable TrackConnection c) {
        if (c == null) return null;
        if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA)) return null;
        if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB)) return null;
        Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
        Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
        Vector3f ab = new Vector3f(pB).sub(pA);
        Vector3f fwdA = beA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        // A tangent exactly perpendicular to a→b (dot product 0) makes A the outgoing anchor.
        boolean aIsOutgoing = fwdA.dot(ab) >= 0f;
        TrackAnchorBlockEntity outgoing = aIsOutgoing ? beA : beB;
        BlockPos outPos = aIsOutgoing ? c.a() : c.b();
        return new Seg(outgoing.getSegmentType(),
                SegmentPower.effectivePowered(level, outPos),
                outgoing.getTargetSpeed());
    }
}
