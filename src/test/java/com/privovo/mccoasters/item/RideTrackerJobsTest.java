/*
 * Checks the ride tracker item. Using it on two anchors marks a start and a finish, and using it
 * in the air opens a screen of layout stats for the linked start. A launched car run is then timed
 * from start to finish. The other tests cover the refusals and check that a vertical loop counts
 * as one inversion. Anchors, links, car placement and tick waits come from the statically imported
 * RideKit helpers, and shown reads the open screen's private dto field by reflection to see what
 * the screen displays.
 */
package com.privovo.mccoasters.item;

import static com.privovo.mccoasters.entity.RideKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.client.screen.RideTrackerScreen;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.PlaceElementPacket;
import com.privovo.mccoasters.network.RideStatsDto;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.RideAnalysis;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.TrackGraph;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The ride tracker links to a station, asks for stats and shows them, measured by a run. */
class RideTrackerJobsTest {

    private static RideStatsDto shown() throws ReflectiveOperationException {
        // The reflective read throws if the current screen is null or not a RideTrackerScreen.
        Field f = RideTrackerScreen.class.getDeclaredField("dto");
        f.setAccessible(true);
        return (RideStatsDto) f.get(Minecraft.getInstance().screen);
    }

    private static void useOnFromNear(BlockPos pos) {
        // Stands 2 blocks east and 1 below the block centre, looking at it, then clicks its up
        // face.
        Game.stand(Vec3.atCenterOf(pos).add(2, -1, 0), Vec3.atCenterOf(pos));
        Game.useOn(pos, Direction.UP);
    }

    @Test
    void theTrackerMarksStartAndFinishShowsTheLayoutAndTimesARun() throws Exception {
        // Five anchors 14 blocks apart run north from z 0 to z -56, so the layout spans the 56 m
        // checked below.
        BlockPos a = anchor(100, 64, 0, 0, 0), b = anchor(100, 64, -14, 0, 0), c = anchor(100, 64, -28, 0, 0),
                d = anchor(100, 64, -42, 0, 0), e = anchor(100, 64, -56, 0, 0);
        link(a, b, c, d, e);
        // a launches at 8 m/s and d brakes, so the layout stats count one of each.
        be(a).setSegmentConfig(AnchorSegmentType.LSM_LAUNCH, 8f);
        be(d).setSegmentConfig(AnchorSegmentType.BRAKE, 0f);
        Game.hold(new ItemStack(MCCoasters.RIDE_TRACKER_ITEM.get()));
        int m = Game.messageCount();
        // The first click sets the start and the second the finish, as the two expected messages
        // show.
        useOnFromNear(b);
        Game.tick(1);
        useOnFromNear(d);
        assertEquals(List.of("mccoasters.ride_tracker.start_set(100, 64, -14)", "mccoasters.ride_tracker.finish_set(100, 64, -42)"),
                Game.messagesSince(m));
        // The start anchor is stored on the held stack as its LINKED_ANCHOR component.
        assertEquals(b, Game.local().getMainHandItem().get(MCCoasters.LINKED_ANCHOR.get()));
        Game.use();
        RideTrackerScreen screen = (RideTrackerScreen) Minecraft.getInstance().screen;
        assertEquals(b, screen.anchor());
        RideStatsDto layout = shown();
        assertEquals(5, layout.anchors());
        // A tolerance of 0.5 m around the 56 m straight run from a to e.
        assertEquals(56, layout.lengthMeters(), 0.5);
        assertEquals(1, layout.launchAnchors());
        assertEquals(1, layout.brakeAnchors());
        assertFalse(layout.measured());
        // A car launched through the start line is timed to the finish; the open screen polls the live run.
        Game.level().setBlock(a.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        CoasterCarEntity car = place(a);
        // Waits up to 80 ticks until the car's current frame runs from c, which lies past the
        // start at b and before the finish at d.
        tickUntil(() -> car.effectiveCurrentFrame().fromAnchor().equals(c), 80);
        Game.tick(5);
        // Between start and finish, the polled stats report a run in progress.
        assertTrue(shown().rideTiming());
        // Waits up to 120 ticks for the car to come to a stop.
        tickUntil(() -> car.effectiveLeadVelocity() == 0f, 120);
        Game.tick(5);
        RideStatsDto run = shown();
        assertTrue(run.measured() && !run.rideTiming());
        // 28 m from start to finish at a launched 8 m/s, slowed a little by friction.
        assertTrue(run.dyn().rideTimeSeconds() > 28f / 8f && run.dyn().rideTimeSeconds() < 28f / 7f, "" + run.dyn());
        assertEquals(8f, run.dyn().topSpeed(), 0.1f);
        // Re-linking the start times the next car over it again.
        Minecraft.getInstance().setScreen(null);
        Game.hold(new ItemStack(MCCoasters.RIDE_TRACKER_ITEM.get()));
        useOnFromNear(b);
        CoasterCarEntity next = place(a);
        tickUntil(() -> next.effectiveCurrentFrame().fromAnchor().equals(c), 80);
        RideStats stats = RideStats.get(Game.level());
        // The timing cart is looked up by the layout root found from b over all server
        // connections, and it must now be the new car.
        assertEquals(next.getUUID(), stats.timingCartOf(CoasterLayouts.rootOf(Game.level(), b, TrackGraph.get(Game.level()).getAll())));
    }

    @Test
    void theTrackerRefusesNoLinkAPlainBlockAFarAnchorAndALostAnchor() {
        BlockPos a = anchor(200, 64, 0, 0, 0), b = anchor(200, 64, -14, 0, 0);
        link(a, b);
        Minecraft.getInstance().setScreen(null);
        Game.hold(new ItemStack(MCCoasters.RIDE_TRACKER_ITEM.get()));
        // m counts Game's messages and cm the local player's chat, because the not-linked refusal
        // is read from chat.
        int m = Game.messageCount(), cm = Game.local().receivedMessages().size();
        Game.use();
        assertEquals("mccoasters.ride_tracker.not_linked", Game.local().receivedMessages().get(cm).getString());
        BlockPos stone = new BlockPos(203, 64, 0);
        Game.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // A plain stone block gives no link.
        useOnFromNear(stone);
        // Standing 20 blocks away puts the anchor out of reach, so this click links nothing.
        Game.stand(Vec3.atCenterOf(a).add(20, 0, 0), Vec3.atCenterOf(a));
        Game.useOn(a, Direction.UP);
        Game.tick(1);
        assertNull(Game.local().getMainHandItem().get(MCCoasters.LINKED_ANCHOR.get()));
        // The not-linked use, the stone click and the far click add nothing to Game's message
        // count.
        assertEquals(m, Game.messageCount());
        // Linked, then the anchor is broken: asking for stats tells the link is lost.
        useOnFromNear(a);
        Game.tick(1);
        Game.level().removeBlock(a, false);
        Game.use();
        // The second message since m, after the one from re-linking a, tells that the link is
        // lost.
        assertEquals("mccoasters.ride_tracker.link_lost", Game.messagesSince(m).get(1));
        // No screen opens for a lost link.
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void aLoopCountsAsOneInversionWhicheverWayItsConnectionsRun() {
        BlockPos e = anchor(300, 64, 0, 0, 0);
        Game.gameMode(GameType.CREATIVE);
        Game.stand(Vec3.atCenterOf(e).add(0, 0, 3), Vec3.atCenterOf(e));
        Game.send(new PlaceElementPacket(e, "vertical_loop", List.of()));
        // The loop leaves a single connection at e, and it still counts as exactly one inversion.
        assertEquals(1, TrackGraph.get(Game.level()).findConnectionsAt(e).size());
        assertEquals(1, RideAnalysis.compute(Game.level(), e).inversions());
    }
}
