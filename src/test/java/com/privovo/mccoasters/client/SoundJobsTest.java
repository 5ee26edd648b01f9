/*
 * Checks client-side sound playback driven by server-side changes: it builds tracks, sets cars
 * moving, powers blocks and reconfigures a sound machine, then reads the client sound manager's
 * playing sounds to see which loops exist and with what volume, pitch and position. Every change
 * is made on the server level, so the ticks after it are what let it reach the client before the
 * next check.
 */
package com.privovo.mccoasters.client;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.SoundMachineMode;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.SetSoundMachineConfigPacket;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Ride sounds, machine loops and ride music are sound instances on the client's sound manager. */
class SoundJobsTest {

    /** The playing sounds of the given event. */
    static List<SoundInstance> playing(SoundEvent event) {
        // Compares by sound location, so every playing instance of the event counts; the list is
        // empty when none plays.
        return Minecraft.getInstance().getSoundManager().playing().stream()
                .filter(s -> s.getLocation().equals(event.getLocation())).toList();
    }

    /** Joins two anchors, as the link handler does. */
    private static void link(BlockPos a, BlockPos b) {
        // Adds to the server's graph and broadcasts the new connection so clients know of it.
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(TrackGraph.get(Game.level()).add(a, b, DyeColor.RED), DyeColor.RED));
    }

    /** A plain track from {@code a} north to {@code b}; the car item's spawn on {@code a}. */
    private static CoasterCarEntity trackWithCar(BlockPos a, BlockPos b) {
        ServerLevel level = Game.level();
        level.setBlock(a, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(b, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        link(a, b);
        Game.gameMode(GameType.CREATIVE);
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(a, Direction.UP);
        Game.tick(1);
        // get(0) throws when no car spawned within two blocks of a; the car item stays in hand.
        return level.getEntitiesOfClass(CoasterCarEntity.class, new AABB(a).inflate(2)).get(0);
    }

    @Test
    void rideSoundsFollowTheCar() {
        // The listener stands 3.5 blocks east of the track, looking west toward it at z = -5.
        Game.stand(new Vec3(3.5, 65, -5), new Vec3(0, 65, -5));
        CoasterCarEntity car = trackWithCar(new BlockPos(0, 65, 0), new BlockPos(0, 65, -30));
        car.initPathFromFrame(car.pathSnapshot().frame(), 12f);
        Game.tick(3);
        // get(0) throws when no rumble plays, so its presence is part of the check.
        SoundInstance rumble = playing(MCCoastersSounds.TRACK_RUMBLE.get()).get(0);
        assertEquals(1, playing(MCCoastersSounds.WIND.get()).size());
        assertTrue(rumble.getVolume() > 0f && rumble.isLooping());
        // Within a block of the car's z, so the rumble is placed at the moving car.
        assertEquals(car.getZ(), rumble.getZ(), 1.0);

        // A powered lift hill nearby chains.
        BlockPos lift = new BlockPos(6, 65, 0);
        Game.level().setBlock(lift, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        Game.level().setBlock(lift.relative(Direction.NORTH, 8), MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        link(lift, lift.relative(Direction.NORTH, 8));
        ((TrackAnchorBlockEntity) Game.level().getBlockEntity(lift)).setSegmentConfig(AnchorSegmentType.LIFT_HILL, 3f);
        Game.tick(1);
        // Configured but not yet powered, the lift hill plays no chain.
        assertTrue(playing(MCCoastersSounds.LIFT_CHAIN.get()).isEmpty());
        // A redstone block next to the lift's first anchor powers it; after one tick exactly one
        // chain loop must play.
        Game.level().setBlock(lift.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(1);
        assertEquals(1, playing(MCCoastersSounds.LIFT_CHAIN.get()).size());

        // The car gone, its loops end.
        car.discard();
        Game.tick(2);
        assertTrue(playing(MCCoastersSounds.TRACK_RUMBLE.get()).isEmpty());
        assertTrue(playing(MCCoastersSounds.WIND.get()).isEmpty());
    }

    @Test
    void machineLoopAndRideMusic() {
        ServerLevel level = Game.level();
        BlockPos m = new BlockPos(100, 64, 0);
        level.setBlock(m, MCCoasters.SOUND_MACHINE_BLOCK.get().defaultBlockState(), 3);
        Game.stand(new Vec3(102.5, 64, 2.5), Vec3.atCenterOf(m));
        SoundEvent theme = MCCoastersSounds.RIDE_THEME.get();
        String id = theme.getLocation().toString();
        // LOOP with the theme at volume 0.5 and pitch 1.2; the machine sits 2 blocks west and 2
        // north of the player.
        Game.send(new SetSoundMachineConfigPacket(m, SoundMachineMode.LOOP, id, 0.5f, 1.2f, 16));

        // LOOP: powered, a loop at the machine with its volume and pitch; unpowered, it stops.
        level.setBlock(m.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        SoundInstance loop = playing(theme).get(0);
        assertEquals(0.5f, loop.getVolume());
        assertEquals(1.2f, loop.getPitch());
        // 100.5 is the centre of the machine's block on x.
        assertEquals(100.5, loop.getX());
        level.setBlock(m.below(), Blocks.STONE.defaultBlockState(), 3);
        Game.tick(2);
        assertTrue(playing(theme).isEmpty());

        // MUSIC: a redstone edge starts music on the nearby car, scaled by the music volume; it follows the car.
        Game.send(new SetSoundMachineConfigPacket(m, SoundMachineMode.MUSIC, id, 0.5f, 1f, 16));
        // The track starts 4 blocks east of the machine.
        CoasterCarEntity car = trackWithCar(new BlockPos(104, 65, 0), new BlockPos(104, 65, -30));
        // Launched at 4; ten ticks later it must have moved north past z = -1, with the music
        // within half a block of its z.
        car.initPathFromFrame(car.pathSnapshot().frame(), 4f);
        level.setBlock(m.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(10);
        SoundInstance music = playing(theme).get(0);
        // The set volume times Config.musicVolume: with musicVolume 0.8, 0.5 × 0.8 = 0.4.
        assertEquals(0.5f * (float) Config.musicVolume, music.getVolume(), 1e-6);
        assertEquals(car.getZ(), music.getZ(), 0.5);
        assertTrue(music.getZ() < -1);
        // The next edge stops it.
        level.setBlock(m.below(), Blocks.STONE.defaultBlockState(), 3);
        // The tick between off and on lets the unpowered state register, so turning the power back
        // on is a fresh rising edge.
        Game.tick(1);
        level.setBlock(m.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        assertTrue(playing(theme).isEmpty());

        // A loop whose machine is broken while powered stops with it.
        Game.send(new SetSoundMachineConfigPacket(m, SoundMachineMode.LOOP, id, 0.5f, 1.2f, 16));
        // The block below is still redstone from the music checks; it goes off for a tick and on
        // again with the machine now in LOOP mode.
        level.setBlock(m.below(), Blocks.STONE.defaultBlockState(), 3);
        Game.tick(1);
        level.setBlock(m.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        assertFalse(playing(theme).isEmpty());
        // Removing the machine while the block below still gives power must end the loop within
        // two ticks.
        level.removeBlock(m, false);
        Game.tick(2);
        assertTrue(playing(theme).isEmpty());
    }
}
