/*
 * Exercises the switch and the drop, tilt, turntable and slide track machines from start to
 * finish. A survival player places each machine item on stone, opens its config screen with an
 * empty hand and clicks widgets by label key, and the machine is then powered with redstone blocks
 * and ridden through by a car. Each machine is looked up by its position in its server graph and
 * checked against the matching client graph. Feeder anchors joined to a machine's dock let a car
 * entering or leaving the machine be seen on a known connection. The refusal tests build into
 * obstructions or send config packets directly, then compare the chat keys that come back.
 */
package com.privovo.mccoasters.block;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientDropTrackGraph;
import com.privovo.mccoasters.client.ClientSlideTrackGraph;
import com.privovo.mccoasters.client.ClientSwitchGraph;
import com.privovo.mccoasters.client.ClientTiltTrackGraph;
import com.privovo.mccoasters.client.ClientTurntableTrackGraph;
import com.privovo.mccoasters.client.screen.DropTrackConfigScreen;
import com.privovo.mccoasters.client.screen.SlideTrackConfigScreen;
import com.privovo.mccoasters.client.screen.SwitchMachineConfigScreen;
import com.privovo.mccoasters.client.screen.TiltTrackConfigScreen;
import com.privovo.mccoasters.client.screen.TurntableTrackConfigScreen;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.InsertAnchorPacket;
import com.privovo.mccoasters.network.SetDropTrackConfigPacket;
import com.privovo.mccoasters.network.SetSwitchConfigPacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DockState;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.LaunchDir;
import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SlideTrackState;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRoute;
import com.privovo.mccoasters.track.TiltState;
import com.privovo.mccoasters.track.TiltTrackGraph;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TurntableState;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The switch and the four platform machines, placed, configured, powered and ridden through. */
class MachineJobsTest {

    /** Places the machine item on the stone at {@code ground} as a survival player looking north. */
    private static BlockPos place(ItemLike item, BlockPos ground) {
        // The ground is made solid stone, and the player stands two blocks south and half a block
        // up, looking north, so the machine is placed facing north.
        ServerLevel level = Game.level();
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.gameMode(GameType.SURVIVAL);
        Game.stand(Vec3.atCenterOf(ground.relative(Direction.SOUTH, 2)).add(0, 0.5, 0), Vec3.atCenterOf(ground.relative(Direction.NORTH, 6)));
        // Two items are held, so a successful placement leaves one and a refused one leaves two.
        Game.hold(new ItemStack(item, 2));
        Game.useOn(ground, Direction.UP);
        // The machine block sits on top of the ground.
        return ground.above();
    }

    /** Right-clicks the machine with an empty hand: the screen the server's answer opened. */
    private static Screen open(BlockPos machine) {
        Game.hold(ItemStack.EMPTY);
        // The screen is cleared first, so a null result means that no screen was opened.
        Minecraft.getInstance().setScreen(null);
        Game.useOn(machine, Direction.UP);
        return Minecraft.getInstance().screen;
    }

    /** Left-clicks, at {@code frac} of its width, the first widget whose text starts with {@code text}. */
    private static void click(String text, double frac) {
        Screen screen = Minecraft.getInstance().screen;
        // Widgets are matched on the start of their message text, which here begins with the
        // translation key, as the labels used below show; a missing widget fails with its text.
        AbstractWidget w = screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(x -> x.getMessage().getString().startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + text));
        // The click lands at x + 4 + frac × (width − 8), at mid-height; for example, frac 1 on a
        // 200-wide slider hits x + 196, its right end, and 0.5 hits the middle.
        screen.mouseClicked(w.getX() + 4 + frac * (w.getWidth() - 8), w.getY() + w.getHeight() / 2.0, 0);
        // Packets the screen sent are handled on the server straight away, so their effects can be
        // asserted after the call returns.
        PacketDistributor.handleServerbound();
    }

    /** A plain anchor at {@code pos} facing north (the default) joined to {@code to}. */
    private static void feeder(BlockPos pos, BlockPos to) {
        // The anchor keeps the default block state, which faces north; the connection is added to
        // the server graph only, with no packet sent.
        Game.level().setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        TrackGraph.get(Game.level()).add(pos, to, DyeColor.GRAY);
    }

    /** Spawns a car on the anchor with the car item, as a creative player would. */
    private static CoasterCarEntity car(BlockPos anchor) {
        // The player switches to creative before using the car item; the first car found within
        // two blocks of the anchor is returned.
        Game.gameMode(GameType.CREATIVE);
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(anchor, Direction.UP);
        return Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(anchor).inflate(2)).get(0);
    }

    @Test
    void switchMachine() {
        ServerLevel level = Game.level();
        // Ground at (0, 63, 0) puts the machine at (0, 64, 0), facing north.
        BlockPos m = place(MCCoasters.SWITCH_MACHINE_ITEM.get(), new BlockPos(0, 63, 0));
        SwitchRecord rec = SwitchGraph.get(level).byMachine(m);
        assertNotNull(rec);
        assertEquals(Direction.NORTH, level.getBlockState(m).getValue(SwitchMachineBlock.FACING));
        // The entry anchor is the cell above the machine, and both branches start from it.
        assertEquals(m.above(), rec.entry());
        assertTrue(TrackGraph.get(level).contains(rec.entry(), rec.exitA()));
        assertTrue(TrackGraph.get(level).contains(rec.entry(), rec.exitB()));
        // The exit B anchor is marked as owned by the switch.
        assertTrue(level.getBlockEntity(rec.exitB()) instanceof TrackAnchorBlockEntity be && be.isSwitchOwned());
        assertEquals(1, Game.player().getMainHandItem().getCount());
        assertNotNull(ClientSwitchGraph.byMachine(m));
        // An anchor inserted into a branch the switch owns is refused, as a disconnect is.
        BlockPos mid = new BlockPos(rec.entry().getX(), rec.entry().getY(), (rec.entry().getZ() + rec.exitA().getZ()) / 2);
        // In creative, the branch lock is the only message the insert returns.
        Game.gameMode(GameType.CREATIVE);
        int said = Game.messageCount();
        Game.send(new InsertAnchorPacket(mid, new Quaternionf(), rec.entry(), rec.exitA(), new Vector3f()));
        assertEquals(List.of("mccoasters.switch.port_locked"), Game.messagesSince(said));
        assertTrue(TrackGraph.get(level).contains(rec.entry(), rec.exitA()));

        // The screen: route B as the default, then Done; unpowered, the switch throws to B.
        assertInstanceOf(SwitchMachineConfigScreen.class, open(m));
        // Clicking the middle of the route widget sets the default route to B.
        click("mccoasters.switch_config.route_label", 0.5);
        click("gui.done", 0.5);
        // Done closes the screen.
        assertNull(Minecraft.getInstance().screen);
        assertEquals(SwitchRoute.B, SwitchGraph.get(level).byMachine(m).defaultRoute());
        // One tick later the unpowered switch is moving toward B, and after 20 more ticks it rests
        // on B on both the server and the client.
        Game.tick(1);
        assertTrue(SwitchGraph.get(level).byMachine(m).transitioning());
        Game.tick(20);
        rec = SwitchGraph.get(level).byMachine(m);
        assertEquals(SwitchRoute.B, rec.active());
        assertEquals(SwitchRoute.B, ClientSwitchGraph.byMachine(m).active());

        // A car from a feeder takes the diverging route B.
        BlockPos feed = rec.entry().relative(Direction.SOUTH, 4);
        feeder(feed, rec.entry());
        CoasterCarEntity car = car(feed);
        car.initPathFromFrame(car.pathSnapshot().frame(), 6f);
        // The loop ticks until the car is on one of the switch's branches, for at most 40 ticks.
        for (int i = 0; i < 40 && !rec.isBranch(car.livePath().connection()); i++) Game.tick(1);
        // Both connections are compared in canonical form, so the direction the car travels does
        // not matter.
        assertEquals(rec.connB().canonical(), car.livePath().connection().canonical());

        // Powered, it throws back to A.
        level.setBlock(m.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(20);
        assertEquals(SwitchRoute.A, SwitchGraph.get(level).byMachine(m).active());
    }

    @Test
    void dropTrackMachine() {
        ServerLevel level = Game.level();
        BlockPos m = place(MCCoasters.DROP_TRACK_MACHINE_ITEM.get(), new BlockPos(100, 63, 0));
        DropTrackRecord rec = DropTrackGraph.get(level).byMachine(m);
        // The near bottom dock is the cell above the machine, and a launch block sits under the
        // far bottom dock.
        assertEquals(m.above(), rec.nearBottom());
        assertInstanceOf(DropTrackLaunchBlock.class, level.getBlockState(rec.farBottom().below()).getBlock());
        assertTrue(TrackGraph.get(level).contains(rec.nearPlatform(), rec.farPlatform()));
        assertNotNull(ClientDropTrackGraph.byMachine(m));

        // Done without a change sends nothing; launch direction and length (12, the slider's end) rebuild it.
        assertInstanceOf(DropTrackConfigScreen.class, open(m));
        // Done with nothing changed keeps the very same record object, which shows that nothing
        // was rebuilt.
        click("gui.done", 0.5);
        assertSame(rec, DropTrackGraph.get(level).byMachine(m));
        open(m);
        // The launch direction click toggles it to TOWARD_A, and the length click at the slider's
        // right end sets 12.
        click("mccoasters.drop_track_config.launch_dir_label", 0.5);
        click("mccoasters.drop_track_config.length_label", 1);
        click("gui.done", 0.5);
        rec = DropTrackGraph.get(level).byMachine(m);
        assertEquals(LaunchDir.TOWARD_A, rec.launchDir());
        assertEquals(12, rec.length());
        // After the rebuild, a launch block lies 12 blocks north of the machine, matching the new
        // length, and the client sees length 12.
        assertInstanceOf(DropTrackLaunchBlock.class, level.getBlockState(m.relative(Direction.NORTH, 12)).getBlock());
        assertEquals(12, ClientDropTrackGraph.byMachine(m).length());

        // A car on the platform: held by the brake, carried up by the powered lift, fired off by the launch block.
        CoasterCarEntity car = car(rec.nearPlatform());
        // The car's starting height, taken before the lift moves, is the baseline for the climb
        // check.
        double y0 = car.getY();
        // A redstone block west of the machine starts the lift; the loop waits at most 400 ticks
        // for the dock to reach UP.
        level.setBlock(m.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 400 && DropTrackGraph.get(level).byMachine(m).dock() != DockState.UP; i++) Game.tick(1);
        // One more tick passes before the client's copy of the dock state is read.
        Game.tick(1);
        assertEquals(DockState.UP, ClientDropTrackGraph.byMachine(m).dock());
        // The car has risen by exactly maxHeight and is held at zero speed.
        assertEquals(y0 + rec.maxHeight(), car.getY(), 0.1);
        assertEquals(0f, car.livePath().velocity());
        // Launched toward A, it leaves the near end onto the track at the near top dock.
        BlockPos out = rec.nearTop().relative(Direction.SOUTH, 6);
        feeder(out, rec.nearTop());
        // Redstone east of the launch block fires the car; two ticks later it must be on a
        // connection that touches the feeder anchor.
        level.setBlock(rec.farBottom().below().relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        assertTrue(car.livePath().connection().touches(out), "launched onto " + car.livePath().connection());
    }

    @Test
    void tiltTrackMachine() {
        ServerLevel level = Game.level();
        BlockPos m = place(MCCoasters.TILT_TRACK_MACHINE_ITEM.get(), new BlockPos(200, 63, 0));
        TiltTrackRecord rec = TiltTrackGraph.get(level).byMachine(m);
        // The tilt machine puts its release block at releasePos.
        assertInstanceOf(TiltTrackReleaseBlock.class, level.getBlockState(rec.releasePos()).getBlock());
        assertTrue(TrackGraph.get(level).contains(rec.nearPlatform(), rec.farPlatform()));
        assertNotNull(ClientTiltTrackGraph.byMachine(m));

        assertInstanceOf(TiltTrackConfigScreen.class, open(m));
        // The cruise-speed slider clicked at its right end gives the same speed that
        // clampCruiseSpeed makes of 99.
        click("mccoasters.tilt_track_config.cruise_speed_label", 1);
        click("gui.done", 0.5);
        rec = TiltTrackGraph.get(level).byMachine(m);
        assertEquals(TiltTrackRecord.clampCruiseSpeed(99f), rec.cruiseSpeed());

        // A car parks on the flat platform; power tilts it down with the car; the release lets it roll off.
        BlockPos out = rec.tiltedExitDock().relative(Direction.NORTH, 4).below(2);
        feeder(out, rec.tiltedExitDock());
        CoasterCarEntity car = car(rec.nearPlatform());
        // After 100 ticks the car is at rest on the flat platform.
        Game.tick(100);
        assertEquals(TiltState.FLAT, TiltTrackGraph.get(level).byMachine(m).state());
        assertEquals(0f, car.livePath().velocity());
        double y0 = car.getY();
        // Power from the east tilts the platform, with a wait of at most 200 ticks; the car must
        // move more than a block in height with it.
        level.setBlock(m.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 200 && TiltTrackGraph.get(level).byMachine(m).state() != TiltState.TILTED; i++) Game.tick(1);
        assertEquals(TiltState.TILTED, ClientTiltTrackGraph.byMachine(m).state());
        assertTrue(Math.abs(car.getY() - y0) > 1, "carried from " + y0 + " to " + car.getY());
        // Redstone south of the release block lets the car go, and it must leave the near platform
        // within 100 ticks onto the feeder.
        level.setBlock(rec.releasePos().relative(Direction.SOUTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 100 && car.livePath().connection().touches(rec.nearPlatform()); i++) Game.tick(1);
        assertTrue(car.livePath().connection().touches(out), "rolled off onto " + car.livePath().connection());
    }

    @Test
    void turntableMachine() {
        ServerLevel level = Game.level();
        BlockPos m = place(MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM.get(), new BlockPos(300, 63, 0));
        TurntableTrackRecord rec = TurntableTrackGraph.get(level).byMachine(m);
        // The turntable's straight A dock is the cell above the machine.
        assertEquals(m.above(), rec.straightA());
        assertInstanceOf(TurntableReleaseBlock.class, level.getBlockState(rec.releasePos()).getBlock());
        assertNotNull(ClientTurntableTrackGraph.byMachine(m));

        // Drive reversed: a released car leaves by the near end.
        assertInstanceOf(TurntableTrackConfigScreen.class, open(m));
        // Clicking the drive widget sets reverse drive.
        click("mccoasters.turntable_track_config.drive_label", 0.5);
        click("gui.done", 0.5);
        rec = TurntableTrackGraph.get(level).byMachine(m);
        assertTrue(rec.reverseDrive());

        // A car parks mid-deck, turns with it under power and is driven off onto the rotated near dock's track.
        BlockPos out = rec.rotatedC().relative(Direction.EAST, 4);
        feeder(out, rec.rotatedC());
        CoasterCarEntity car = car(rec.nearPlatform());
        Game.tick(100);
        // The car's forward vector, its local -z turned by its render orientation, is recorded
        // before the turn.
        Vector3f f0 = car.renderOrientation().transform(new Vector3f(0, 0, -1));
        level.setBlock(m.relative(Direction.SOUTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 200 && TurntableTrackGraph.get(level).byMachine(m).state() != TurntableState.ROTATED; i++) Game.tick(1);
        assertEquals(TurntableState.ROTATED, ClientTurntableTrackGraph.byMachine(m).state());
        // After rotation, the new forward is perpendicular to the old one: a dot product within
        // 0.05 of zero means a quarter turn.
        assertEquals(0, car.renderOrientation().transform(new Vector3f(0, 0, -1)).dot(f0), 0.05);
        // Redstone north of the release block drives the car off, within at most 200 ticks.
        level.setBlock(rec.releasePos().relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 200 && car.livePath().connection().touches(rec.nearPlatform()); i++) Game.tick(1);
        assertTrue(car.livePath().connection().touches(out), "driven off onto " + car.livePath().connection());
    }

    @Test
    void slideTrackMachine() {
        ServerLevel level = Game.level();
        BlockPos m = place(MCCoasters.SLIDE_TRACK_MACHINE_ITEM.get(), new BlockPos(400, 63, 0));
        SlideTrackRecord rec = SlideTrackGraph.get(level).byMachine(m);
        // The default entry is above the machine, and the slid entry is three blocks west of it.
        assertEquals(m.above(), rec.defaultEntry());
        assertEquals(rec.defaultEntry().relative(Direction.WEST, 3), rec.slidEntry());
        assertInstanceOf(SlideTrackReleaseBlock.class, level.getBlockState(rec.releasePos()).getBlock());
        assertNotNull(ClientSlideTrackGraph.byMachine(m));

        assertInstanceOf(SlideTrackConfigScreen.class, open(m));
        click("mccoasters.slide_track_config.drive_label", 0.5);
        click("gui.done", 0.5);
        rec = SlideTrackGraph.get(level).byMachine(m);
        assertTrue(rec.reverseDrive());

        // A car parks mid-platform, slides sideways with it under power and is driven off the slid entry.
        BlockPos out = rec.slidEntry().relative(Direction.SOUTH, 4);
        feeder(out, rec.slidEntry());
        CoasterCarEntity car = car(rec.nearPlatform());
        Game.tick(100);
        double x0 = car.getX();
        level.setBlock(m.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 200 && SlideTrackGraph.get(level).byMachine(m).state() != SlideTrackState.SLID; i++) Game.tick(1);
        assertEquals(SlideTrackState.SLID, ClientSlideTrackGraph.byMachine(m).state());
        // Sliding carries the parked car three blocks west, to x0 − 3.
        assertEquals(x0 - 3, car.getX(), 0.1);
        level.setBlock(rec.releasePos().relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        for (int i = 0; i < 200 && car.livePath().connection().touches(rec.nearPlatform()); i++) Game.tick(1);
        assertTrue(car.livePath().connection().touches(out), "driven off onto " + car.livePath().connection());
    }

    @Test
    void obstructedMachinesAreRefused() {
        // For each machine, stone two blocks above the ground and one block north blocks the space
        // it builds into; the placement must leave air, keep both items and give only the
        // obstructed key.
        String[] keys = {"switch", "drop_track", "tilt_track", "turntable_track", "slide_track"};
        ItemLike[] items = {MCCoasters.SWITCH_MACHINE_ITEM.get(), MCCoasters.DROP_TRACK_MACHINE_ITEM.get(),
                MCCoasters.TILT_TRACK_MACHINE_ITEM.get(), MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM.get(),
                MCCoasters.SLIDE_TRACK_MACHINE_ITEM.get()};
        for (int i = 0; i < items.length; i++) {
            // Each trial uses fresh ground 100 blocks along from the last, starting at x 1000.
            BlockPos ground = new BlockPos(1000 + 100 * i, 63, 0);
            Game.level().setBlock(ground.above(2).relative(Direction.NORTH), Blocks.STONE.defaultBlockState(), 3);
            int before = Game.messageCount();
            BlockPos m = place(items[i], ground);
            assertTrue(Game.level().getBlockState(m).isAir(), keys[i]);
            assertEquals(2, MaterialLedger.countOf(Game.player(), items[i].asItem()), keys[i]);
            assertEquals(List.of("mccoasters." + keys[i] + ".failed.obstructed"), Game.messagesSince(before));
        }
    }

    @Test
    void aBlockOnTheReleaseCellRefusesTheMachine() {
        String[] keys = {"tilt_track", "turntable_track", "slide_track"};
        ItemLike[] items = {MCCoasters.TILT_TRACK_MACHINE_ITEM.get(), MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM.get(),
                MCCoasters.SLIDE_TRACK_MACHINE_ITEM.get()};
        // Where each machine, placed facing north at default settings, puts its release block.
        Direction[] side = {Direction.SOUTH, Direction.NORTH, Direction.NORTH};
        // The release cell sits one block south for the tilt track and four blocks north for the
        // turntable and the slide, on the level above the ground.
        int[] cells = {1, 4, 4};
        for (int i = 0; i < items.length; i++) {
            BlockPos ground = new BlockPos(2000 + 100 * i, 63, 0);
            BlockPos release = ground.above().relative(side[i], cells[i]);
            Game.level().setBlock(release, Blocks.STONE.defaultBlockState(), 3);
            int before = Game.messageCount();
            BlockPos m = place(items[i], ground);
            assertTrue(Game.level().getBlockState(m).isAir(), keys[i]);
            // The refused machine leaves the stone on its release cell in place.
            assertEquals(Blocks.STONE, Game.level().getBlockState(release).getBlock(), keys[i]);
            assertEquals(List.of("mccoasters." + keys[i] + ".failed.obstructed"), Game.messagesSince(before));
        }
    }

    @Test
    void refusedSettings() {
        ServerLevel level = Game.level();
        BlockPos m = place(MCCoasters.SWITCH_MACHINE_ITEM.get(), new BlockPos(500, 63, 0));
        SwitchRecord rec = SwitchGraph.get(level).byMachine(m);
        CoasterType type = rec.coasterType();
        // Equal legs, a longer layout into a wall, and a player out of reach.
        int before = Game.messageCount();
        // The first packet is refused with legs_equal; the second, which also asks for a longer
        // layout, runs into the stone six blocks north of the entry and is refused with
        // gauge_blocked.
        Game.send(new SetSwitchConfigPacket(m, SwitchRoute.B, 15, false, type, 3, 1, 1));
        level.setBlock(rec.entry().relative(Direction.NORTH, 6), Blocks.STONE.defaultBlockState(), 3);
        Game.send(new SetSwitchConfigPacket(m, SwitchRoute.B, 15, false, type, 6, 0, 1));
        assertEquals(List.of("mccoasters.switch_config.legs_equal", "mccoasters.structure_config.gauge_blocked"),
                Game.messagesSince(before));
        // Both refusals leave exit A and the default route as they were.
        assertEquals(rec.exitA(), SwitchGraph.get(level).byMachine(m).exitA());
        assertEquals(SwitchRoute.B, SwitchGraph.get(level).byMachine(m).defaultRoute());
        // From twelve blocks south the player is out of reach, so the request for route A changes
        // nothing and sends no message that is checked.
        Game.stand(Vec3.atCenterOf(m.relative(Direction.SOUTH, 12)), Vec3.atCenterOf(m));
        Game.send(new SetSwitchConfigPacket(m, SwitchRoute.A, 15, false, type, 3, 0, 1));
        assertEquals(SwitchRoute.B, SwitchGraph.get(level).byMachine(m).defaultRoute());

        // A drop track rebuilt into a wall keeps its length but takes the new launch speed.
        BlockPos d = place(MCCoasters.DROP_TRACK_MACHINE_ITEM.get(), new BlockPos(600, 63, 0));
        DropTrackRecord drop = DropTrackGraph.get(level).byMachine(d);
        // Stone three blocks up and eight blocks north of the drop machine stands in the way of an
        // 8-long rebuild.
        level.setBlock(d.relative(Direction.NORTH, 8).above(3), Blocks.STONE.defaultBlockState(), 3);
        before = Game.messageCount();
        // Only the length (8) and the launch speed (20) differ from the current record.
        Game.send(new SetDropTrackConfigPacket(d, drop.maxHeight(), 8, drop.liftSpeed(),
                drop.accel(), 20f, drop.launchDir(), false, drop.brakeStrength(), drop.coasterType()));
        assertEquals(List.of("mccoasters.drop_track.failed.obstructed"), Game.messagesSince(before));
        // The refused rebuild keeps the old length, yet the new launch speed is stored.
        assertEquals(drop.length(), DropTrackGraph.get(level).byMachine(d).length());
        assertEquals(20f, DropTrackGraph.get(level).byMachine(d).launchSpeed());
    }
}
