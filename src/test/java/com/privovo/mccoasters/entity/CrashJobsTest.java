/*
 * Exercises how coaster cars derail, crash and wreck in a running game. Track is built and cars
 * are placed through the RideKit helpers, then server and client are advanced with tickUntil,
 * which fails the test if its condition is not reached in time. Each scenario lays its track at
 * its own x coordinate (100 to 500, 600, and 700 to 1250 in the loop), so the box searches around
 * one scenario's anchors do not pick up the cars, wrecks or items of another.
 */
package com.privovo.mccoasters.entity;

import static com.privovo.mccoasters.entity.RideKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.collision.StructureCollisionHandler;
import com.privovo.mccoasters.network.DisconnectAnchorsPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Derail, crash and wreck; collide with structures and parked cars. */
class CrashJobsTest {

    /**
     * Searches the server level for wrecks in the block's box grown by 20 on every side; with loop
     * runs 50 blocks apart, a wreck near one stone is not found near the next.
     */
    private static List<WreckedCarEntity> wrecksNear(BlockPos p) {
        return Game.level().getEntitiesOfClass(WreckedCarEntity.class, new AABB(p).inflate(20));
    }

    @Test
    void aCarRunningOffTheEndWrecksWithItsRiderAboardAndTheWreckShuntsAParkedCar() {
        // The top anchor is pitched 30 degrees down, so the car drops 6 blocks over the 12 to the
        // foot, then runs flat another 12 to the end.
        BlockPos top = anchor(100, 70, 0, 0, -30), foot = anchor(100, 64, -12, 0, 0), end = anchor(100, 64, -24, 0, 0);
        link(top, foot, end);
        // The spur starts 4 blocks beyond the end and is never linked to it, so past z = -24 the
        // car has no track ahead, while the spur's parked car lies in the path of whatever is
        // thrown on.
        BlockPos spur = anchor(100, 64, -28, 0, 0);
        link(spur, anchor(100, 64, -42, 0, 0));
        // The parked car is placed first; place() returns the last car found near its anchor, so
        // the order keeps the two cars apart.
        CoasterCarEntity parked = place(spur);
        CoasterCarEntity car = place(top);
        Game.player().startRiding(car);
        // The car starts at rest and is driven only by gravity; its removal marks the moment it
        // turned into a wreck.
        tickUntil(car::isRemoved, 80);
        WreckedCarEntity wreck = wrecksNear(end).get(0);
        assertSame(wreck, Game.player().getVehicle());
        // The wreck keeps the car's momentum along the track, which runs toward -z, at more than
        // 0.3 blocks per tick.
        assertTrue(wreck.getDeltaMovement().z < -0.3, "thrown on at " + wreck.getDeltaMovement());
        // One tick lets the client receive the rider's move to the wreck before the client-side
        // check.
        Game.tick(1);
        assertSame(client(wreck), Game.local().getVehicle());
        // Flying on, the wreck knocks the car parked beyond the end into motion.
        tickUntil(() -> parked.effectiveLeadVelocity() > 1f, 20);
        Game.player().stopRiding();
    }

    @Test
    void aFastHitOnABlockWrecksTrainsThatMeetStopAndHurtTheirRidersAPedestrianIsHurtAndLostTrackDropsTheCar() {
        // A block on the track, hit faster than the derail speed.
        BlockPos a = anchor(200, 64, 0, 0, 0), b = anchor(200, 64, -14, 0, 0);
        link(a, b);
        // Flag 3 updates neighbours and sends the block to clients; the stone sits 8 blocks along
        // the 14-block run.
        Game.level().setBlock(new BlockPos(200, 64, -8), Blocks.STONE.defaultBlockState(), 3);
        CoasterCarEntity fast = place(a);
        // At 18 the car is above the 15 that the loop test uses to separate stopping from
        // wrecking.
        fast.livePath().setVelocity(18f);
        tickUntil(fast::isRemoved, 20);
        // The box around a reaches 20 blocks, which covers the whole run, so exactly one wreck
        // means that the only car on it crashed.
        assertEquals(1, wrecksNear(a).size());

        // Two cars meet head on: both stop dead, and the rider of one is hurt.
        BlockPos c = anchor(300, 64, 0, 0, 0), d = anchor(300, 64, -14, 0, 0);
        link(c, d);
        CoasterCarEntity mine = place(c);
        // The second car is placed by hand at d while sneaking and is then fetched from a 1-block
        // box around d, because place() does not sneak.
        Game.stand(new Vec3(302.5, 63, -12.5), new Vec3(300.5, 64.5, -13.5));
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.sneak(true);
        Game.useOn(d, Direction.UP);
        Game.sneak(false);
        CoasterCarEntity other = Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(d).inflate(1)).get(0);
        // Survival is needed for the health drop to be possible, since creative players take no
        // damage.
        Game.gameMode(GameType.SURVIVAL);
        Game.player().startRiding(mine);
        mine.livePath().setVelocity(5f);
        other.livePath().setVelocity(5f);
        float health = Game.player().getHealth();
        // Both cars were set to 5, so the wait ends when the ridden car is brought to a dead stop
        // by the meeting.
        tickUntil(() -> mine.effectiveLeadVelocity() == 0f, 40);
        assertEquals(0f, other.effectiveLeadVelocity());
        assertTrue(Game.player().getHealth() < health);
        Game.player().stopRiding();

        // A pedestrian on the track is run over.
        BlockPos e = anchor(400, 64, 0, 0, 0), f = anchor(400, 64, -14, 0, 0);
        link(e, f);
        CoasterCarEntity runner = place(e);
        Game.gameMode(GameType.SURVIVAL);
        // The player stands on the e to f run at z -6.5, in the path of the car that is sent down
        // it at 6.
        Game.player().teleportTo(400.5, 64, -6.5);
        float before = Game.player().getHealth();
        runner.livePath().setVelocity(6f);
        tickUntil(() -> Game.player().getHealth() < before, 40);

        // The track taken away under a paid-for car: it drops as an item, no wreck.
        BlockPos g = anchor(500, 64, 0, 0, 0), h = anchor(500, 64, -14, 0, 0);
        link(g, h);
        // The car is placed in survival so that it is bought with the item, then creative is
        // restored to send the disconnect packet the way link() sends its connect packet.
        Game.gameMode(GameType.SURVIVAL);
        Game.stand(new Vec3(502.5, 63, 0.5), Vec3.atCenterOf(g));
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(g, Direction.UP);
        Game.gameMode(GameType.CREATIVE);
        Game.stand(new Vec3(502.5, 63, -6.5), new Vec3(500.5, 64, -6.5));
        Game.send(new DisconnectAnchorsPacket(g, h));
        Game.tick(1);
        // The 14-block box spans the whole former run, so no car is left anywhere on it after one
        // tick.
        assertTrue(Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(g).inflate(14)).isEmpty());
        assertTrue(wrecksNear(g).isEmpty());
        assertTrue(Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(g).inflate(2)).stream()
                .anyMatch(i -> i.getItem().is(MCCoasters.COASTER_CAR_ITEM.get())));
    }

    @Test
    void aCarSentAtABlockStopsOrWrecksThereFromEveryStartSlowOrFast() {
        // Twelve runs: i % 6 gives the start fraction 0 to 0.5 in steps of 0.1, and the first six
        // run at 8 while the rest run at 18; for example, i = 7 starts at 0.1 at 18 m/s.
        for (int i = 0; i < 12; i++) {
            float start = i % 6 * 0.1f, speed = i < 6 ? 8f : 18f;
            BlockPos a = anchor(700 + 50 * i, 64, 0, 0, 0), b = anchor(700 + 50 * i, 64, -14, 0, 0);
            link(a, b);
            BlockPos stone = new BlockPos(700 + 50 * i, 64, -8);
            Game.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            CoasterCarEntity car = place(a);
            // Restarts the car's path at the chosen fraction of its connection with the given
            // speed, so each run reaches the stone from a different distance.
            car.initPathFromFrame(new CoasterCarPath.CarFrame(car.livePath().connection(), a, start), speed);
            // Stops waiting on whichever outcome comes first: the car is removed as a wreck, or it
            // stands still.
            tickUntil(() -> car.isRemoved() || car.effectiveLeadVelocity() == 0f, 40);
            String run = "start " + start + " at " + speed + " m/s";
            // Slow, it stops against the block's face; fast, it wrecks there, not at the end of the track.
            assertEquals(speed > 15f, car.isRemoved(), run);
            if (car.isRemoved()) {
                // The stone spans z -8 to -7, so a wreck with z above -9 lies at the stone and not
                // down at the track end at -14.
                assertTrue(wrecksNear(stone).get(0).getZ() > stone.getZ() - 1, run);
            } else {
                // The car moves toward -z, so its minZ above -7.1 means it halted at the stone's
                // near face at -7 without passing into it.
                assertTrue(car.getBoundingBox().minZ > stone.getZ() + 1 - 0.1, run + " stopped at " + car.getBoundingBox());
            }
        }
    }

    @Test
    void aSlowTrainStopsAtABlockAndPlayersAreKeptOutOfParkedCarsAndTheRails() {
        BlockPos a = anchor(600, 64, 0, 0, 0), b = anchor(600, 64, -14, 0, 0);
        link(a, b);
        BlockPos stone = new BlockPos(600, 64, -8);
        Game.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        CoasterCarEntity car = place(a);
        car.livePath().setVelocity(6f);
        tickUntil(() -> car.effectiveLeadVelocity() == 0f, 40);
        assertFalse(car.isRemoved());
        // Both bounds must hold: the car's front reaches within 0.1 of the stone face at -7, and
        // its near end lies before -6.5.
        assertTrue(car.getBoundingBox().maxZ > stone.getZ() + 1 - 0.1 && car.getBoundingBox().minZ < stone.getZ() + 1.5,
                "stopped at " + car.getBoundingBox());
        assertTrue(car.isParked());
        // A player standing in the parked car is pushed out of it after its tick.
        Game.gameMode(GameType.SURVIVAL);
        // Puts the player half a block below the car's origin, inside its hitbox.
        Game.player().teleportTo(car.getX(), car.getY() - 0.5, car.getZ());
        Game.tick(1);
        // The player's box is shrunk by 0.01 so that merely touching the car's oriented hitbox
        // does not count as overlapping.
        assertFalse(CartHitbox.obbIntersectsAabb(car.position(), car.renderOrientation(), car.hitbox(),
                Game.player().getBoundingBox().inflate(-0.01)));
        // The client pushes its own player out the same way.
        Game.local().teleportTo(car.getX(), car.getY() - 0.5, car.getZ());
        Game.tick(1);
        assertFalse(CartHitbox.obbIntersectsAabb(car.position(), car.renderOrientation(), car.hitbox(),
                Game.local().getBoundingBox().inflate(-0.01)));
        // A step into it is clipped short (the call the entity-collide mixin makes).
        Vec3 step = new Vec3(-1.5, 0, 0);
        // Starting 1.6 east of the car, an unclipped step would end 0.1 east of it; a clipped x
        // above -1.0 keeps the player more than 0.6 blocks east of the car's origin.
        Game.player().teleportTo(car.getX() + 1.6, car.getY(), car.getZ());
        assertTrue(StructureCollisionHandler.clipMotionAgainstCapsules(Game.player(), step).x > -1.0);
        // Feet sunk into a rail are lifted onto it.
        Game.player().teleportTo(600.5, 64.45, -3.5);
        Game.tick(1);
        assertEquals(64.5 + TrackGeometry.railBoxTop(CoasterType.DEFAULT), Game.player().getY(), 1e-3);
    }
}
