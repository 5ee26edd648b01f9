/*
 * Rides cars over built track in a running game and checks the physics and the client's copy of
 * it. Track comes from RideKit's anchor and link, cars from place, and each step waits with
 * tickUntil or a fixed Game.tick count. Checks cover gravity, friction and drag, launches, brakes
 * and lifts with redstone power, rider keys, a switch machine's routes, a boat on water, and the
 * rider's view and camera. Each scenario is built at its own x, from 100 to 700.
 */
package com.privovo.mccoasters.entity;

import static com.privovo.mccoasters.entity.RideKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.client.CoasterCameraState;
import com.privovo.mccoasters.math.WaterFlowTime;
import com.privovo.mccoasters.network.SetLayoutTypePacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A train rides the track. */
class RideJobsTest {

    @Test
    void gravityRunsACarDownAHillFrictionAndDragSlowItAndTheClientFollows() {
        // The 30-degree downward pitch takes the track 6 blocks down over 12 blocks of travel to
        // the foot, followed by 14 blocks of flat track.
        BlockPos top = anchor(100, 70, 0, 0, -30), foot = anchor(100, 64, -12, 0, 0), end = anchor(100, 64, -26, 0, 0);
        link(top, foot, end);
        CoasterCarEntity car = place(top);
        tickUntil(() -> on(car, foot), 60);
        float v = car.effectiveLeadVelocity();
        // Six blocks down: nearly, but not quite, the speed of a free fall.
        assertTrue(v > 0.9f * Math.sqrt(2 * 9.8 * 6) && v < Math.sqrt(2 * 9.8 * 6), "speed " + v);
        Game.tick(10);
        // Ten ticks on the flat must cost more than 0.1 m/s.
        assertTrue(car.effectiveLeadVelocity() < v - 0.1f);
        CoasterCarEntity seen = client(car);
        assertEquals(car.effectiveCurrentFrame(), seen.effectiveCurrentFrame());
        assertEquals(car.effectiveLeadVelocity(), seen.effectiveLeadVelocity());
        // The client's smoothing keeps the car within one tick's travel of the server's.
        assertEquals(0, seen.position().distanceTo(car.position()), car.effectiveLeadVelocity() / 20f);
        assertTrue(car.renderOrientation().equals(seen.renderOrientation(), 1e-3f));
    }

    @Test
    void aLaunchPushesTheTrainToItsSpeedBrakesSlowAndStopItAndALiftHaulsAndHolds() {
        BlockPos l0 = anchor(200, 64, 0, 0, 0), l1 = anchor(200, 64, -14, 0, 0), l2 = anchor(200, 64, -28, 0, 0),
                l3 = anchor(200, 64, -40, 0, 0), l4 = anchor(200, 64, -54, 0, 0);
        link(l0, l1, l2, l3, l4);
        // The launch at l0 targets 12 and the brakes at l2 and l3 target 3; redstone under l0 and
        // l2 powers those two, while l3 is left unpowered.
        be(l0).setSegmentConfig(AnchorSegmentType.LSM_LAUNCH, 12f);
        be(l2).setSegmentConfig(AnchorSegmentType.BRAKE, 3f);
        be(l3).setSegmentConfig(AnchorSegmentType.BRAKE, 3f);
        Game.level().setBlock(l0.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.level().setBlock(l2.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        CoasterCarEntity car = place(l0);
        tickUntil(() -> on(car, l1), 60);
        assertEquals(12f, car.effectiveLeadVelocity(), 0.1f);
        // The powered brake takes it down to its speed within its stretch; friction goes on from there.
        tickUntil(() -> car.effectiveLeadVelocity() <= 3f, 60);
        assertTrue(on(car, l2));
        tickUntil(() -> on(car, l3), 120);
        // The unpowered brake stops the train on its stretch.
        tickUntil(() -> car.effectiveLeadVelocity() == 0f, 40);
        assertTrue(on(car, l3) && !car.isRemoved());

        // p0 and p1 are pitched 30 degrees up, and the lift at p0 is powered and set to 4.
        BlockPos p0 = anchor(300, 64, 0, 0, 30), p1 = anchor(300, 70, -10, 0, 30), p2 = anchor(300, 74, -20, 0, 0);
        link(p0, p1, p2);
        be(p0).setSegmentConfig(AnchorSegmentType.LIFT_HILL, 4f);
        Game.level().setBlock(p0.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        CoasterCarEntity lifted = place(p0);
        // After 20 ticks of hauling, the speed must be exactly the lift's 4 to within 1e-4.
        Game.tick(20);
        assertEquals(4f, lifted.effectiveLeadVelocity(), 1e-4f);
        // Power off: the car coasts up to a stop, and the anti-rollback holds it on the slope.
        Game.level().removeBlock(p0.below(), false);
        tickUntil(() -> lifted.effectiveLeadVelocity() == 0f, 40);
        double y = lifted.getY();
        Game.tick(20);
        assertEquals(0f, lifted.effectiveLeadVelocity());
        // Twenty ticks after stopping, the car's height may change by no more than 1e-6.
        assertEquals(y, lifted.getY(), 1e-6);
    }

    /**
     * Feeds the key event through the client's keyboard handler with window handle 0, as a real
     * key press would arrive.
     */
    private static void holdKey(int key, boolean down) {
        Minecraft.getInstance().keyboardHandler.keyPress(0L, key, 0, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
    }

    @Test
    void aRiderPushesWithForwardAndSlowsWithBack() {
        BlockPos a = anchor(400, 64, 0, 0, 0), b = anchor(400, 64, -14, 0, 0), c = anchor(400, 64, -28, 0, 0);
        link(a, b, c);
        CoasterCarEntity car = place(a);
        Game.player().startRiding(car);
        Game.tick(1);
        holdKey(GLFW.GLFW_KEY_W, true);
        // Holding forward for 60 ticks, three seconds, must bring the car from rest to between 3.8
        // and 4.1.
        Game.tick(60);
        holdKey(GLFW.GLFW_KEY_W, false);
        float pushed = car.effectiveLeadVelocity();
        assertTrue(pushed > 3.8f && pushed < 4.1f, "pushed to " + pushed);
        holdKey(GLFW.GLFW_KEY_S, true);
        Game.tick(20);
        holdKey(GLFW.GLFW_KEY_S, false);
        // Twenty ticks of back must bring it fully to 0, not merely slow it.
        assertEquals(0f, car.effectiveLeadVelocity());
        Game.player().stopRiding();
    }

    @Test
    void aTrainTakesTheSwitchsActiveRoute() {
        // The switch machine is placed on top of this stone, so the machine stands at
        // ground.above().
        BlockPos ground = new BlockPos(500, 62, 0);
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.stand(new Vec3(500.5, 63, 3.5), Vec3.atCenterOf(ground));
        Game.hold(new ItemStack(MCCoasters.SWITCH_MACHINE_ITEM.get()));
        Game.useOn(ground, Direction.UP);
        SwitchRecord sw = SwitchGraph.get(Game.level()).byMachine(ground.above());
        // A slope runs down into the entry; each exit runs on to a brake that stops the car.
        BlockPos feed = anchor(500, 67, 8, 180, 20), endA = anchor(500, 64, -14, 180, 0), endB = anchor(504, 64, -13, 161.57f, 0);
        link(sw.entry(), feed);
        link(endA, sw.exitA());
        link(endB, sw.exitB());
        be(endA).setSegmentConfig(AnchorSegmentType.BRAKE, 3f);
        be(endB).setSegmentConfig(AnchorSegmentType.BRAKE, 3f);
        // With the machine unpowered, the first car must end up on the connection that touches
        // endA.
        CoasterCarEntity first = placeOnFeed(feed);
        tickUntil(() -> first.effectiveCurrentFrame().connection().touches(endA), 80);
        // Power on the machine: it throws to route B, and the next car takes it.
        Game.level().setBlock(ground.above().relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(20);
        CoasterCarEntity second = placeOnFeed(feed);
        tickUntil(() -> second.effectiveCurrentFrame().connection().touches(endB), 80);
    }

    /**
     * Aims half a block below and 1.5 north of the feed anchor's centre and uses the item in the
     * air, unlike place(), which uses it on the anchor; the first car within 3 blocks of the feed
     * is returned.
     */
    private static CoasterCarEntity placeOnFeed(BlockPos feed) {
        Vec3 at = Vec3.atCenterOf(feed).add(0, -0.5, -1.5);
        Game.stand(at.add(3, -1, 0), at);
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.use();
        return Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(feed).inflate(3)).get(0);
    }

    @Test
    void waterCarriesABoatAtTheFlowSpeedAndAFloodedFlumeDragsIt() {
        BlockPos a = anchor(600, 64, 0, 0, 0), b = anchor(600, 64, -14, 0, 0), c = anchor(600, 60, -26, 0, 0),
                d = anchor(600, 60, -40, 0, 0);
        link(a, b, c, d);
        Game.stand(Vec3.atCenterOf(a).add(2, -1, 0), Vec3.atCenterOf(a));
        // Sent from a stand beside a, the packet turns the layout into a boat layout; the placed
        // car's coasterType confirms this.
        Game.send(new SetLayoutTypePacket(a, CoasterType.BOAT));
        be(c).setSegmentConfig(AnchorSegmentType.NORMAL, 0f, false, 0.5f, 1f, 1f, false, 0f, true);
        CoasterCarEntity boat = place(a);
        assertEquals(CoasterType.BOAT, boat.coasterType());
        Game.tick(60);
        // After three seconds, the boat must move at the water's flow speed, to within 0.05.
        assertEquals(WaterFlowTime.FLOW_V0, boat.effectiveLeadVelocity(), 0.05f);
        // Down the chute and into the flooded flume with a splash (heard after the server's tick)...
        boolean splash = false;
        // Server and client are ticked separately so that the playing sounds can be checked after
        // each server tick and before the client tick; the loop ends at the first splash or after
        // 200 ticks.
        for (int i = 0; i < 200 && !splash; i++) {
            Game.host().server().tickServer(() -> true);
            splash |= Minecraft.getInstance().getSoundManager().playing().stream()
                    .anyMatch(sound -> sound.getLocation().equals(MCCoastersSounds.WATER_SPLASH_SMALL.get().getLocation()));
            Minecraft.getInstance().tick();
        }
        assertTrue(on(boat, c) && splash);
        // ...where the water drags far harder than the air.
        float v = boat.effectiveLeadVelocity();
        Game.tick(10);
        // Ten ticks in the flume must cost the boat more than 0.5 m/s.
        assertTrue(v - boat.effectiveLeadVelocity() > 0.5f, v + " -> " + boat.effectiveLeadVelocity());
    }

    @Test
    void aRidersViewTurnsWithTheCarAndTheRideCameraTakesItsOrientation() {
        // b lies 8 west and 8 north of a with yaw 90 (west), so the track bends a quarter turn to
        // the left; the strength-0 brake at c is where the car is headed.
        BlockPos a = anchor(700, 64, 0, 0, 0), b = anchor(692, 64, -8, 90, 0), c = anchor(680, 64, -8, 90, 0);
        link(a, b, c);
        be(c).setSegmentConfig(AnchorSegmentType.BRAKE, 0f);
        CoasterCarEntity car = place(a);
        Game.player().startRiding(car);
        car.livePath().setVelocity(6f);
        Game.tick(2);
        // Both yaws are read on the client two ticks after starting, before the turn.
        float yaw = Game.local().getYRot(), carYaw = client(car).getYRot();
        tickUntil(() -> on(car, b), 60);
        Game.tick(1);
        // The car turned left a quarter; the rider's look turned with it.
        assertEquals(Mth.wrapDegrees(client(car).getYRot() - carYaw), Mth.wrapDegrees(Game.local().getYRot() - yaw), 0.5f);
        assertEquals(90f, client(car).getYRot(), 0.5f);
        // At partial tick 0.5, the camera must equal the halfway slerp between the car's previous
        // and current render orientation.
        Quaternionf cam = CoasterCameraState.getCurrentCameraQuaternion(0.5f);
        Quaternionf pose = client(car).prevRenderOrientation().slerp(client(car).renderOrientation(), 0.5f);
        assertTrue(pose.equals(cam, 1e-4f));
        Game.player().stopRiding();
        Game.tick(1);
        // Once the player dismounts, the camera has no ride orientation to follow.
        assertNull(CoasterCameraState.getCurrentCameraQuaternion(0.5f));
    }
}
