package com.privovo.mccoasters.item;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.MCCoastersEntities;
import com.privovo.mccoasters.entity.TrainSpacing;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spawns a roller-coaster car onto a track spline. Right-clicking an
 * anchor block auto-detects the outgoing spline from that anchor. If the
 * player clicks a surface that isn't anchored directly (like a sign block on
 * the track), fall back to a view-ray raycast against spline curves.
 */
public class CoasterCarItem extends Item {

    /**
     * Squared (2.25) to seed the best distance in the ray picker, so only samples strictly within
     * 1.5 blocks of the view ray qualify.
     */
    private static final float SPLINE_PICK_RADIUS    = 1.5f;
    private static final float COLLISION_RADIUS      = 1.0f;
    private static final float MID_AIR_REACH         = 8.0f;   // auto-pick max distance for drop-from-hand
    /** Extra slack added to the new car's spacing when sizing the
     *  spawn-proximity search box. */
    private static final float MAX_LINK_SPACING      = 8f;

    public CoasterCarItem(Item.Properties props) {
        // Cars stack to 8.
        super(props.stacksTo(8));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.coaster_car.desc")
                .withStyle(ChatFormatting.GRAY));
        // A second tooltip line appears only when a non-empty design nickname is stamped.
        String design = stampedDesign(stack);
        if (design != null) {
            tooltip.add(Component.translatable("item.mccoasters.coaster_car.design", design)
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    // ---- Component helpers ---------------------------------------------

    /** Nickname of a cart workstation design stamped onto this item, or null. */
    @Nullable
    public static String stampedDesign(ItemStack stack) {
        String n = stack.get(MCCoasters.CART_DESIGN.get());
        // An empty nickname reads as no design, the same way stamp() treats it.
        return n == null || n.isEmpty() ? null : n;
    }

    /** Stamp or clear a design nickname. Null / empty removes the component. */
    public static void stamp(ItemStack stack, @Nullable String nickname) {
        if (nickname == null || nickname.isEmpty()) {
            // Removing the component instead of storing an empty value leaves a cleared car like
            // the basic car from itemFor(null).
            stack.remove(MCCoasters.CART_DESIGN.get());
        } else {
            stack.set(MCCoasters.CART_DESIGN.get(), nickname);
        }
    }

    /** {@link ItemStack} for a car carrying the given nickname (null → basic car). */
    public static ItemStack itemFor(@Nullable String nickname) {
        ItemStack out = new ItemStack(MCCoasters.COASTER_CAR_ITEM.get());
        stamp(out, nickname);
        return out;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        BlockPos clicked = ctx.getClickedPos();

        // Skip if player is riding a car (defensive).
        if (player != null && player.getVehicle() instanceof CoasterCarEntity) {
            return InteractionResult.PASS;
        }

        // The client only reports success. Spawning, item use and messages all happen on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.sidedSuccess(true);
        }

        ServerLevel sl = (ServerLevel) level;
        // Sneaking places the car facing backward; trySpawn mirrors the start anchor and the arc
        // distance.
        boolean reverse = player != null && player.isShiftKeyDown();

        // Anchor path: the car starts at arc length 0 on the clicked anchor's spline point, on a
        // connection whose far end lies ahead of the anchor. If none qualifies, this falls through
        // to the ray picker.
        if (level.getBlockEntity(clicked) instanceof TrackAnchorBlockEntity anchor) {
            TrackConnection chosen = findOutgoingConnection(sl, clicked, anchor);
            if (chosen != null) {
                return trySpawn(sl, ctx.getItemInHand(), player, chosen, clicked, 0f,
                        TrackAnchorBlockEntity.splinePoint(clicked, anchor), reverse);
            }
        }

        // The ray fallback needs an eye position and look direction, so a use with no player stops
        // here.
        if (player == null) return InteractionResult.PASS;

        // Clicked a non-anchor surface (sign/fence/etc. on top of the track).
        // Fall back to the same geometric picker the drop path uses — eye
        // position as the ray origin, look direction as the axis, and the
        // distance to the click location as the ray length.
        Vec3 start = player.getEyePosition();
        Vec3 dir   = player.getLookAngle();
        // Limiting the ray to the click point keeps picks from reaching spline samples behind the
        // clicked surface.
        float rayLen = (float) start.distanceTo(ctx.getClickLocation());
        SplinePlacement placement = findNearestSplineByRay(sl, start, dir, rayLen);
        if (placement == null) {
            player.displayClientMessage(Component.translatable("mccoasters.car.cannot_place_no_spline"), true);
            // CONSUME marks the click handled even though no car was placed.
            return InteractionResult.CONSUME;
        }
        return trySpawn(sl, ctx.getItemInHand(), player, placement.connection,
                placement.fromAnchor, placement.arcLength, placement.worldPos, reverse);
    }

    /**
     * Mid-air path for dropping the car by looking at a nearby spline and
     * hitting use. Raycasts from the player's eye; picks whichever spline
     * point lands closest to the line within {@link #MID_AIR_REACH} blocks.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getVehicle() instanceof CoasterCarEntity) {
            return InteractionResultHolder.pass(stack);
        }
        if (level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        ServerLevel sl = (ServerLevel) level;
        Vec3 start = player.getEyePosition();
        Vec3 dir   = player.getLookAngle();

        // Same picker as the surface fallback, but with a fixed 8-block reach instead of the click
        // distance.
        SplinePlacement placement = findNearestSplineByRay(sl, start, dir, MID_AIR_REACH);
        if (placement == null) {
            player.displayClientMessage(Component.translatable("mccoasters.car.cannot_place_no_spline"), true);
            return InteractionResultHolder.consume(stack);
        }
        InteractionResult r = trySpawn(sl, stack, player, placement.connection,
                placement.fromAnchor, placement.arcLength, placement.worldPos, player.isShiftKeyDown());
        return new InteractionResultHolder<>(r, stack);
    }

    /**
     * Places one car on the connection, arcLength blocks from fromAnchor. Every exit returns
     * CONSUME. The item is taken only when a car was added, a player placed it and that player
     * isn't in creative.
     */
    private static InteractionResult trySpawn(ServerLevel sl, ItemStack stack, @Nullable Player player,
                                              TrackConnection connection, BlockPos fromAnchor, float arcLength,
                                              Vector3f worldPos, boolean reverse) {
        if (reverse) {
            // Flip: start from the far anchor, mirror arc distance along the spline.
            com.privovo.mccoasters.track.ConnectionGeometry.Hermite h =
                    com.privovo.mccoasters.track.ConnectionGeometry.of(sl, connection);
            if (h != null) {
                float total = com.privovo.mccoasters.math.SplineArcLength
                        .build(h.pA(), h.mA(), h.pB(), h.mB(), 32)
                        .totalLength();
                fromAnchor = connection.other(fromAnchor);
                // Example: on a 20-block spline, a pick 5 blocks from A starts 15 blocks from B.
                // The clamp keeps a pick at or past the measured total (32 samples here) at the
                // far anchor instead of going negative. If the geometry can't be resolved, anchor
                // and distance stay unchanged.
                arcLength  = Math.max(0f, total - arcLength);
            }
        }

        CoasterType type = CoasterLayouts.get(sl).typeOf(connection);
        boolean inverted = CoasterLayouts.get(sl).invertedOf(connection);

        // If this item carries a nickname (stamped at the cart workstation), use
        // that design directly. Otherwise look up the connection's assigned
        // design; fall back to the type preset when none is found.
        String stamped = stampedDesign(stack);
        com.privovo.mccoasters.entity.CartDesign design =
                stamped == null ? null : com.privovo.mccoasters.track.CartDesigns.get(sl).get(stamped);
        // A design with no filled slots counts as missing at each step. The order is the stamped
        // nickname, then the connection's assigned design, then the preset for the type and
        // inversion.
        if (design == null || design.filledCount() == 0) {
            design = designForConnection(sl, connection);
        }
        if (design == null || design.filledCount() == 0) {
            design = com.privovo.mccoasters.entity.CartDesignPresets.defaultFor(type, inverted);
        }

        // The spacing guard uses the resolved design's link spacing, so a design with wider links
        // needs more room.
        float guardRadius = design.linkSpacing();
        if (anotherCarNearby(sl, worldPos, guardRadius)) {
            if (player != null) {
                player.displayClientMessage(
                        Component.translatable("mccoasters.car.cannot_place_too_close"), true);
            }
            return InteractionResult.CONSUME;
        }

        // If the entity can't be created, nothing is placed and the item is kept.
        CoasterCarEntity car = MCCoastersEntities.COASTER_CAR.get().create(sl);
        if (car == null) return InteractionResult.CONSUME;
        // The position is set before addFreshEntity so the car enters the world on the spline
        // point.
        car.setPos(worldPos.x, worldPos.y, worldPos.z);
        car.setCoasterType(type);
        // Only a stamped nickname is stored. Cars using the connection design or a preset get null
        // here.
        car.setDesignName(stamped);
        sl.addFreshEntity(car);

        car.initPath(connection, fromAnchor, arcLength);
        if (player != null) {
            player.displayClientMessage(Component.translatable(
                    reverse ? "mccoasters.car.placed_backward" : "mccoasters.car.placed"), true);
            // Record whether the placer paid for the car.
            car.setPaidFor(!player.getAbilities().instabuild);
            // Creative placement costs nothing, and the car is recorded as not paid for. With no
            // player, no item is taken and paid-for is left as it is.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Returns true if any existing {@link CoasterCarEntity} in the server level
     * is closer to {@code worldPos} than the gap {@link TrainSpacing#gap} gives
     * for the new car's {@code linkSpacing()} and that car's own spacing.
     */
    private static boolean anotherCarNearby(ServerLevel sl, Vector3f worldPos, float newLinkSpacing) {
        // Search box sized from the new car's spacing plus slack for the
        // existing car's side.
        double searchRadius = (newLinkSpacing + MAX_LINK_SPACING) * 0.5 + 4.0;
        // Example: linkSpacing 3 gives a half-width of (3 + 8) * 0.5 + 4 = 9.5 blocks.
        AABB probe = new AABB(
                worldPos.x - searchRadius, worldPos.y - searchRadius, worldPos.z - searchRadius,
                worldPos.x + searchRadius, worldPos.y + searchRadius, worldPos.z + searchRadius);
        for (CoasterCarEntity c : sl.getEntitiesOfClass(CoasterCarEntity.class, probe)) {
            double dx = c.getX() - worldPos.x;
            double dy = c.getY() - worldPos.y;
            double dz = c.getZ() - worldPos.z;
            double minSpacing = TrainSpacing.gap(newLinkSpacing, c.carSpacing());
            // Straight-line 3D distance, compared squared, so a car exactly one gap away is
            // allowed. Cars outside the probe box are never checked, whatever their spacing.
            if (dx * dx + dy * dy + dz * dz < minSpacing * minSpacing) return true;
        }
        return false;
    }

    /** Block center of an anchor position. */
    private static Vector3f anchorCenter(BlockPos pos) {
        // Far-end point used when the other end has no anchor block entity.
        return new Vector3f(pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
    }

    @Nullable
    private static com.privovo.mccoasters.entity.CartDesign designForConnection(ServerLevel sl, TrackConnection connection) {
        // Only endpoint a's assigned design is consulted.
        String name = CoasterLayouts.get(sl).designOf(connection.a());
        return name == null ? null : com.privovo.mccoasters.track.CartDesigns.get(sl).get(name);
    }

    @Nullable
    private static TrackConnection findOutgoingConnection(ServerLevel level, BlockPos anchorPos, TrackAnchorBlockEntity anchor) {
        TrackGraph graph = TrackGraph.get(level);
        List<TrackConnection> candidates = graph.findConnectionsAt(anchorPos);
        if (candidates.isEmpty()) return null;

        // The anchor stores a rotation, not a direction. "Forward" is
        // LOCAL_TANGENT pushed through that quaternion.
        Vector3f forward = anchor.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        Vector3f anchorC  = TrackAnchorBlockEntity.splinePoint(anchorPos, anchor);

        for (TrackConnection c : candidates) {
            BlockPos other = c.other(anchorPos);
            Vector3f otherC = level.getBlockEntity(other) instanceof TrackAnchorBlockEntity otherBe
                    ? TrackAnchorBlockEntity.splinePoint(other, otherBe)
                    : anchorCenter(other);
            Vector3f toward = new Vector3f(otherC).sub(anchorC);
            // When several connections lie ahead, the graph's list order decides.
            if (forward.dot(toward) > 0f) return c;
        }
        return null;
    }

    /**
     * arcLength is measured along the spline from fromAnchor, and worldPos is the sample at that
     * length.
     */
    private record SplinePlacement(TrackConnection connection, BlockPos fromAnchor, Vector3f worldPos, float arcLength) {}

    /**
     * Walk every spline and return the sampled point closest to the view ray
     * (eye, +look), within {@link #SPLINE_PICK_RADIUS} of the ray and at most
     * {@code maxReach} blocks along it.
     */
    @Nullable
    private static SplinePlacement findNearestSplineByRay(ServerLevel level, Vec3 eye, Vec3 look, float maxReach) {
        TrackGraph graph = TrackGraph.get(level);
        // Seeding with the pick radius squared means a sample must beat 2.25 to be chosen. On a
        // tie the earlier sample is kept.
        float bestDistSqr = SPLINE_PICK_RADIUS * SPLINE_PICK_RADIUS;
        SplinePlacement best = null;
        Vector3f eye3  = new Vector3f((float) eye.x, (float) eye.y, (float) eye.z);
        Vector3f dir3  = new Vector3f((float) look.x, (float) look.y, (float) look.z).normalize();

        for (TrackConnection c : graph.getAll()) {
            BlockPos aPos = c.a();
            BlockPos bPos = c.b();
            // Connections missing an anchor block entity at either end are skipped.
            if (!(level.getBlockEntity(aPos) instanceof TrackAnchorBlockEntity beA)) continue;
            if (!(level.getBlockEntity(bPos) instanceof TrackAnchorBlockEntity beB)) continue;

            Vector3f pA = TrackAnchorBlockEntity.splinePoint(aPos, beA);
            Vector3f pB = TrackAnchorBlockEntity.splinePoint(bPos, beB);
            Quaternionf qA = beA.getOrientation();
            Quaternionf qB = beB.getOrientation();

            // Reconstruct the default tangents so the raycast follows the
            // curve. Direction comes from whether A's orientation aligns
            // with the A→B axis.
            Vector3f ab = new Vector3f(pB).sub(pA);

            Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            // A is the start when its forward points toward B or sideways (dot >= 0). Otherwise
            // the spline is walked from B.
            boolean aIsOutgoing = fwdA.dot(ab) >= 0f;
            BlockPos fromAnchor = aIsOutgoing ? aPos : bPos;
            Vector3f pFrom = aIsOutgoing ? pA : pB;
            Vector3f pTo   = aIsOutgoing ? pB : pA;
            Quaternionf qFrom = aIsOutgoing ? qA : qB;
            Quaternionf qTo   = aIsOutgoing ? qB : qA;

            Vector3f toward = new Vector3f(pTo).sub(pFrom);
            float mag = com.privovo.mccoasters.math.CubicHermiteSpline.defaultTangentMagnitude(pFrom, pTo);
            Vector3f fwdF = qFrom.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            // Both tangents are flipped to point from→to so the curve runs from pFrom to pTo, with
            // the same default magnitude at each end.
            if (fwdF.dot(toward) < 0f) fwdF.negate();
            Vector3f mFrom = fwdF.mul(mag);

            Vector3f fwdT = qTo.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
            if (fwdT.dot(toward) < 0f) fwdT.negate();
            Vector3f mTo = fwdT.mul(mag);

            com.privovo.mccoasters.math.SplineArcLength.LookupTable lookup =
                    com.privovo.mccoasters.math.SplineArcLength.build(pFrom, mFrom, pTo, mTo);
            float[] tValues  = lookup.tValues();
            float[] cumLength = lookup.cumLength();

            for (int i = 0; i < tValues.length; i++) {
                Vector3f p = com.privovo.mccoasters.math.CubicHermiteSpline.position(pFrom, mFrom, pTo, mTo, tValues[i]);
                float relX = p.x - eye3.x, relY = p.y - eye3.y, relZ = p.z - eye3.z;
                // Because dir3 is normalized, t is the distance along the ray in blocks. Samples
                // behind the eye or past maxReach are skipped.
                float t = relX * dir3.x + relY * dir3.y + relZ * dir3.z;
                if (t < 0f || t > maxReach) continue;
                float cx = eye3.x + dir3.x * t, cy = eye3.y + dir3.y * t, cz = eye3.z + dir3.z * t;
                float dx = p.x - cx, dy = p.y - cy, dz = p.z - cz;
                // Squared perpendicular distance from the sample to the ray. Example: a sample 5
                // blocks out and 1 block off the ray gives d = 1, which is under 2.25.
                float d = dx * dx + dy * dy + dz * dz;
                if (d < bestDistSqr) {
                    bestDistSqr = d;
                    // The placement uses the sample itself, not the exact closest point on the
                    // curve, so worldPos and cumLength[i] agree.
                    best = new SplinePlacement(c, fromAnchor, p, cumLength[i]);
                }
            }
        }
        return best;
    }

}
