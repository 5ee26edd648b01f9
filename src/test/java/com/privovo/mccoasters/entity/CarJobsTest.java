/*
 * Drives coaster cars through the player's own actions on a hosted game: placing cars with the
 * item, coupling with the coupler, boarding seats, picking seats by packet and spinning bearing
 * parts. Most tests link two anchors 12 or 14 blocks apart along -z. They place cars either on an
 * anchor or in the air by looking at the track. After a tick, client(car) gives the client copy of
 * the car for sync checks. Server chat comes from Game.messagesSince, and the coupler's selection
 * notes come from the local player's list. Designs reach the server as SaveCartDesignPacket and
 * reach a car through an item stamped with the design's name.
 */
package com.privovo.mccoasters.entity;

import static com.privovo.mccoasters.entity.RideKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.client.CoasterCarEntityRenderer;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.network.SaveCartDesignPacket;
import com.privovo.mccoasters.network.SelectSeatPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Place a car, couple and decouple, board and pick a seat, spinning cars. */
class CarJobsTest {

    /**
     * Looks inside p's block box grown by r on every side; callers take get(0), so they rely on
     * the wanted car being the only one in range.
     */
    private static List<CoasterCarEntity> carsNear(BlockPos p, double r) {
        return Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(p).inflate(r));
    }

    @Test
    void theCarItemPlacesACarOnTheTrackReskinsItAndAHitTakesItBack() {
        BlockPos a = anchor(100, 64, 0, 0, 0), b = anchor(100, 64, -12, 0, 0);
        link(a, b);
        Game.gameMode(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(MCCoasters.COASTER_CAR_ITEM.get(), 4);
        Game.hold(stack);
        Game.stand(new Vec3(102.5, 64, -2.5), Vec3.atCenterOf(a));
        int m = Game.messageCount();
        Game.useOn(a, Direction.UP);
        CoasterCarEntity car = carsNear(a, 1).get(0);
        assertEquals(List.of("mccoasters.car.placed"), Game.messagesSince(m));
        // Used on anchor a, the car starts on a's connection at arc length 0 and sits at a's block
        // centre.
        assertEquals(new CoasterCarPath.CarFrame(car.livePath().connection(), a, 0f), car.effectiveCurrentFrame());
        assertEquals(new Vec3(100.5, 64.5, 0.5), car.position());
        // In survival mode one of the four items is used up, and the car is marked as paid for.
        assertEquals(3, Game.player().getMainHandItem().getCount());
        assertTrue(car.wasPaidFor());
        // In the air, looking at the middle of the track: the car lands where the view meets the spline.
        Game.stand(new Vec3(103.5, 64, -6.5), new Vec3(100.5, 64.5, -5.5));
        Game.use();
        CoasterCarEntity mid = carsNear(new BlockPos(100, 64, -6), 1.5).get(0);
        // The car lands where the view ray meets the spline, so only a 0.6 tolerance around the
        // looked-at point is asked for.
        assertEquals(5.5f, mid.effectiveCurrentFrame().arcLength(), 0.6f);
        Game.tick(1);
        assertEquals(car.effectiveCurrentFrame(), client(car).effectiveCurrentFrame());
        assertTrue(client(car).hasRenderPose());
        // A car item with a design stamped on it re-skins the car it is used on.
        ItemStack cars = Game.player().getMainHandItem();
        Game.hold(CoasterCarItem.itemFor("gold"));
        Game.interact(car);
        Game.tick(1);
        // The stamped item changes the design, and the client copy shows it one tick later.
        assertEquals("gold", client(car).designName());
        Game.hold(cars);
        // A hit from the player takes the paid-for car back into the inventory, as the car it now is.
        Game.player().attack(car);
        assertTrue(car.isRemoved());
        // The item returned carries the car's current design, not the plain design the car was
        // placed with.
        assertTrue(Game.player().getInventory().items.stream().anyMatch(i -> "gold".equals(CoasterCarItem.stampedDesign(i))));
        Game.tick(1);
        // Once the removal has synced, the client has no copy of the car.
        assertNull(client(car));
        // Sneaking places it backward on the same spot: counted from the far anchor, facing back.
        Game.sneak(true);
        Game.useOn(a, Direction.UP);
        Game.sneak(false);
        CoasterCarEntity back = carsNear(a, 1).get(0);
        assertEquals(b, back.effectiveCurrentFrame().fromAnchor());
        // Anchors a and b are 12 blocks apart, so a backward car counted from b at arc 12 stands
        // on a's spot.
        assertEquals(12f, back.effectiveCurrentFrame().arcLength(), 0.01f);
        assertEquals(0f, back.position().distanceTo(new Vec3(100.5, 64.5, 0.5)), 0.01);
    }

    @Test
    void theCarItemRefusesNoTrackACrowdedSpotAndARidingPlayer() {
        BlockPos a = anchor(200, 64, 0, 0, 0), b = anchor(200, 64, -12, 0, 0);
        link(a, b);
        CoasterCarEntity car = place(a);
        Game.gameMode(GameType.SURVIVAL);
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get(), 2));
        int m = Game.messageCount();
        // The car from place(a) still sits on a, so this use is refused as too close. Using the
        // stone face next is refused because no spline is there.
        Game.useOn(a, Direction.UP);
        BlockPos stone = new BlockPos(205, 64, 0);
        Game.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        Game.stand(new Vec3(205.5, 64, 3.5), Vec3.atCenterOf(stone));
        Game.useOn(stone, Direction.SOUTH);
        assertEquals(List.of("mccoasters.car.cannot_place_too_close", "mccoasters.car.cannot_place_no_spline"),
                Game.messagesSince(m));
        Game.player().startRiding(car);
        Game.local().startRiding(client(car));
        // A riding player's use passes, and nothing is placed or spent: one car stays in range and
        // both items remain.
        assertEquals(InteractionResult.PASS, Game.useOn(b, Direction.UP));
        Game.player().stopRiding();
        Game.local().stopRiding();
        assertEquals(1, carsNear(a, 14).size());
        assertEquals(2, Game.player().getMainHandItem().getCount());
    }

    /** A car placed with the item in the air, looking at the track {@code arc} blocks north of {@code a}. */
    private static CoasterCarEntity placeAt(BlockPos a, float arc) {
        Vec3 at = Vec3.atCenterOf(a).add(0, 0, -arc);
        // Stands 3 blocks east and 1 block below the target while looking at it, so the placement
        // ray comes in from the side.
        Game.stand(at.add(3, -1, 0), at);
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.use();
        // The 0.6 radius around the block holding the target keeps a nearby car from being picked
        // up.
        return carsNear(BlockPos.containing(at.x, at.y, at.z), 0.6).get(0);
    }

    private static List<String> clientMessagesSince(int from) {
        // Reads the local client player's messages from index from; the coupler's select notes
        // arrive here, not in Game.messagesSince.
        var all = Game.local().receivedMessages();
        return all.subList(from, all.size()).stream().map(c -> c.getString()).toList();
    }

    @Test
    void theCouplerCouplesTwoCarsIntoATrainAndDecouplesThem() {
        BlockPos a = anchor(300, 64, 0, 0, 0), b = anchor(300, 64, -14, 0, 0);
        link(a, b);
        CoasterCarEntity back = place(a);
        float gap = back.carSpacing();
        // At 1.3 spacings ahead the front car is close enough to couple, while the car at 10
        // blocks in the next test is not.
        CoasterCarEntity front = placeAt(a, 1.3f * gap);
        Game.tick(1);
        Game.hold(new ItemStack(MCCoasters.TRACK_COUPLER_ITEM.get()));
        Game.stand(front.position().add(2, -1, 0), front.position());
        int m = Game.messageCount(), cm = Game.local().receivedMessages().size();
        Game.interact(back);
        // The first interaction only selects back, and the second, on front, couples the pair.
        Game.interact(front);
        assertEquals(List.of("mccoasters.coupler.selected"), clientMessagesSince(cm));
        assertEquals(List.of("mccoasters.coupler.coupled"), Game.messagesSince(m));
        // The car ahead leads; the other is re-seated one spacing behind it and follows it.
        assertEquals(0, front.positionIndex());
        assertEquals(1, back.positionIndex());
        assertEquals(front.getUUID(), back.leadUuid());
        assertEquals(2, front.trainSize());
        // Walking back up to two spacings from front finds back exactly one spacing behind, so
        // back was re-seated on coupling.
        assertEquals(gap, front.livePath().walkBackwardSeeking(2 * gap, back.effectiveCurrentFrame(), Game.level()), 1e-3f);
        front.livePath().setVelocity(4f);
        Game.tick(10);
        assertTrue(front.effectiveCurrentFrame().arcLength() > 1.3f * gap + 1f);
        // After 10 ticks at 4 m/s the lead has moved more than a block, and the gap is still one
        // spacing, so back follows it.
        assertEquals(gap, front.livePath().walkBackwardSeeking(2 * gap, back.effectiveCurrentFrame(), Game.level()), 1e-3f);
        assertEquals(front.getUUID(), client(back).leadUuid());
        // Sneaking with the coupler on the second car splits it off as a train of its own.
        Game.stand(front.position().add(2, -1, 0), front.position());
        Game.sneak(true);
        Game.interact(back);
        Game.sneak(false);
        // Index 1 is the decouple line, after the earlier coupled line.
        assertEquals("mccoasters.coupler.decoupled", Game.messagesSince(m).get(1));
        assertEquals(back.getUUID(), back.leadUuid());
        assertEquals(1, front.trainSize());
        assertEquals(1, back.trainSize());
    }

    @Test
    void theCouplerRefusesTheSameCarAFarCarATrainMateAndTheLead() {
        BlockPos a = anchor(400, 64, 0, 0, 0), b = anchor(400, 64, -14, 0, 0);
        link(a, b);
        CoasterCarEntity c1 = place(a);
        float gap = c1.carSpacing();
        CoasterCarEntity c2 = placeAt(a, 1.3f * gap), far = placeAt(a, 10f);
        Game.tick(1);
        Game.hold(new ItemStack(MCCoasters.TRACK_COUPLER_ITEM.get()));
        // Looks at the midpoint between c2 and far so that both cars can be reached from one spot.
        Vec3 mid = c2.position().add(far.position()).scale(0.5);
        Game.stand(mid.add(2, -1, 0), mid);
        int m = Game.messageCount(), cm = Game.local().receivedMessages().size();
        // In order: select c1, deselect c1, select c2, far refused as too far, select c1, couple
        // to c2, select c1, refused as already coupled, then a sneak on c2 refused because c2
        // leads.
        Game.interact(c1);
        Game.interact(c1);
        Game.interact(c2);
        Game.interact(far);
        Game.interact(c1);
        Game.interact(c2);
        Game.interact(c1);
        Game.interact(c2);
        Game.sneak(true);
        Game.interact(c2);
        Game.sneak(false);
        assertEquals(List.of("mccoasters.coupler.selected", "mccoasters.coupler.deselected",
                "mccoasters.coupler.selected", "mccoasters.coupler.selected", "mccoasters.coupler.selected",
                "mccoasters.coupler.cannot_decouple_lead"),
                clientMessagesSince(cm));
        assertEquals(List.of("mccoasters.coupler.cannot_couple_too_far", "mccoasters.coupler.coupled",
                "mccoasters.coupler.cannot_couple_already"), Game.messagesSince(m));
        // The refused coupling leaves far alone in a train of one.
        assertEquals(1, far.trainSize());
    }

    /** Where seat {@code i} of the car is in the world. */
    private static Vec3 seatAt(CoasterCarEntity car, int i) {
        CartDesign d = car.effectiveDesign();
        // Takes the seat's cart-local point, lifts it by the layout raise minus the hang offset,
        // turns it by the render orientation, and adds the car position.
        org.joml.Vector3f p = car.renderOrientation().transform(
                d.seatPosCartLocal(d.seats().get(i)).add(0f, car.cartLayout().raise() - car.hangOffset(), 0f));
        return car.position().add(p.x, p.y, p.z);
    }

    @Test
    void aPlayerBoardsAtTheSeatLookedAtAndGetsOffBySneaking() {
        BlockPos a = anchor(500, 64, 0, 0, 0), b = anchor(500, 64, -12, 0, 0);
        link(a, b);
        CoasterCarEntity car = placeAt(a, 5f);
        Game.tick(1);
        Vec3 seat = seatAt(car, 2);
        Game.hold(ItemStack.EMPTY);
        // Stands beside and below seat 2 and looks at it, so the interaction picks that seat.
        Game.stand(seat.add(2.5, -1.2, 0), seat);
        Game.interact(car);
        UUID me = Game.player().getUUID();
        assertSame(car, Game.player().getVehicle());
        assertEquals(2, car.seatIndexOf(me));
        assertEquals(2, client(car).seatIndexOf(me));
        Game.tick(1);
        assertSame(client(car), Game.local().getVehicle());
        // After a tick the rider sits exactly on the seat point that seatAt computes.
        assertEquals(0, Game.player().position().distanceTo(seat), 1e-3);
        Game.sneak(true);
        // One sneaking tick is enough to dismount, and the client clears the seat too.
        Game.tick(1);
        Game.sneak(false);
        assertNull(Game.player().getVehicle());
        assertEquals(-1, client(car).seatIndexOf(me));
    }

    /** The corners of each seat cushion the renderer draws for the car, in seat order (24 a seat). */
    private static List<Vector3f> cushionCorners(CoasterCarEntity car) {
        List<Vector3f> corners = new ArrayList<>();
        // addVertex keeps the latest vertex, so that setColor can file it when it carries the
        // cushion colour; this depends on a vertex's color following its position.
        Vector3f[] last = {null};
        VertexConsumer sink = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { last[0] = new Vector3f(x, y, z); return this; }
            // A cushion is drawn in 0xFF2C2C34.
            @Override public VertexConsumer setColor(int r, int g, int b, int a) {
                if (r == 0x2C && g == 0x2C && b == 0x34) corners.add(last[0]);
                return this;
            }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        // Every render type gets the same sink, so all geometry passes through the colour filter.
        new CoasterCarEntityRenderer(null).render(car, 0f, 0f, new PoseStack(), type -> sink, 0);
        return corners;
    }

    @Test
    void aDesignDrivingSidewaysDrawsEachSeatWhereItsRiderSits() {
        BlockPos a = anchor(800, 64, 0, 0, 0), b = anchor(800, 64, -12, 0, 0);
        link(a, b);
        CoasterCarEntity car = place(a);
        // The default design, drawn in one piece, then a spinner, whose seat rides its spin part.
        for (CartDesign d : List.of(car.effectiveDesign(), spinner())) {
            String name = d.name() + "_sideways";
            // withForward(1) turns the design to drive sideways, and the "_sideways" name keeps it
            // apart from the source design.
            Game.send(new SaveCartDesignPacket(d.renamed(name).withForward(1)));
            Game.stand(car.position().add(2, 0, 0), car.position());
            Game.hold(CoasterCarItem.itemFor(name));
            Game.interact(car);
            Game.tick(1);
            // The renderer draws the client copy, which holds the new design one tick after the
            // stamped item was used.
            List<Vector3f> corners = cushionCorners(client(car));
            int seats = car.effectiveDesign().seats().size();
            assertEquals(24 * seats, corners.size());
            for (int i = 0; i < seats; i++) {
                Vector3f mid = new Vector3f();
                for (Vector3f c : corners.subList(24 * i, 24 * i + 24)) mid.add(c);
                // The mean of a seat's 24 corners is its cushion centre, and only x and z are
                // checked against the rider's offset.
                mid.div(24);
                Vec3 rider = seatAt(car, i).subtract(car.position());
                assertEquals(rider.x, mid.x, 1e-3, name + " seat " + i);
                assertEquals(rider.z, mid.z, 1e-3, name + " seat " + i);
            }
        }
    }

    @Test
    void aSeatPickOfAWrongSeatAFarCarOrATakenSeatIsCorrected() {
        BlockPos a = anchor(600, 64, 0, 0, 0), b = anchor(600, 64, -12, 0, 0);
        link(a, b);
        CoasterCarEntity car = placeAt(a, 5f);
        ServerPlayer bob = new ServerPlayer(Game.level().getServer(), Game.level(), UUID.randomUUID(), "Bob");
        Game.level().addNewPlayer(bob);
        // Bob gets on first and takes seat 0.
        bob.startRiding(car);
        UUID me = Game.player().getUUID();
        Game.stand(car.position().add(20, 0, 0), car.position());
        Game.send(new SelectSeatPacket(car.getId(), 1));
        Game.stand(car.position().add(2, 0, 0), car.position());
        // A pick from 20 blocks away is refused, and so is a pick of seat 9, so the player still
        // has no seat.
        Game.send(new SelectSeatPacket(car.getId(), 9));
        assertEquals(-1, car.seatIndexOf(me));
        // Bob took the first seat as he got on: a pick of it lands on the next free one.
        assertEquals(0, car.seatIndexOf(bob.getUUID()));
        Game.send(new SelectSeatPacket(car.getId(), 0));
        // A pick of Bob's seat 0 moves on to seat 1, the next free seat.
        assertEquals(1, car.seatIndexOf(me));
        // The client met the car with Bob already aboard: it was told his seat as it started tracking.
        Game.tick(1);
        assertEquals(0, client(car).seatIndexOf(bob.getUUID()));
        // Removes Bob so that no extra player is left in the level.
        bob.discard();
    }

    /** A floor, an empty bearing layer (a 4-wide disc about Y) and a half-deck above it with the seat. */
    private static CartDesign spinner() {
        CartDesign d = CartDesign.empty("spinner", 8, 4, 8);
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                // Fills the whole floor at y 0, leaves y 1 empty for the bearing, and fills the z
                // < 4 half of y 2.
                d = d.withVoxel(x, 0, z, 1);
                if (z < 4) d = d.withVoxel(x, 2, z, 1);
            }
        }
        // Rebuilds the design with the same palette and voxels but with a single seat, then adds
        // the bearing.
        return new CartDesign("spinner", 8, 4, 8, d.palette(), d.voxels(), List.of(new CartDesign.Seat(3, 3, 1, 0)))
                .withBearing(new CartDesign.Bearing(2, 1, 2, 4, false));
    }

    @Test
    void aBearingPartSpinsThroughACurveAndReturnsSquareOnABrake() {
        Game.send(new SaveCartDesignPacket(spinner()));
        // a heads along -z, while b and c share heading 90 at z -8, so a to b is a curve and b to
        // c is straight.
        BlockPos a = anchor(700, 64, 0, 0, 0), b = anchor(692, 64, -8, 90, 0), c = anchor(680, 64, -8, 90, 0);
        link(a, b, c);
        // b is set as a brake at speed 0.
        be(b).setSegmentConfig(AnchorSegmentType.BRAKE, 0f);
        Game.stand(Vec3.atCenterOf(a).add(2, -1, 0), Vec3.atCenterOf(a));
        Game.hold(CoasterCarItem.itemFor("spinner"));
        Game.useOn(a, Direction.UP);
        CoasterCarEntity car = carsNear(a, 1).get(0);
        Game.player().startRiding(car);
        car.livePath().setVelocity(8f);
        // At 8 m/s the car gets 60 ticks to reach b.
        tickUntil(() -> on(car, b), 60);
        CoasterCarEntity seen = client(car);
        // In the curve the part spins at more than one unit of rate, and the client angle matches
        // the server within 0.1 degrees after wrapping.
        assertTrue(Math.abs(car.bearingSpinRate(0)) > 1f, "rate " + car.bearingSpinRate(0));
        assertEquals(0f, Mth.wrapDegrees(seen.bearingSpinDeg(0) - car.bearingSpinDeg(0)), 0.1f);
        // The rider's seat is on the spinning part: the ride camera turns with it.
        assertEquals(seen.bearingSpinRate(0), seen.seatSpinRate(0));
        assertNotNull(seen.seatSpinQuaternion(0, 0.5f));
        // On the brake the part eases back to a half-turn detent and stops.
        Game.tick(100);
        assertEquals(0f, car.bearingSpinRate(0));
        // After 100 ticks on the brake the rate is 0 and the angle is a whole multiple of 180
        // degrees.
        assertEquals(0f, car.bearingSpinDeg(0) % 180f, 1e-3f);
        Game.player().stopRiding();
    }
}
