/*
 * Renders whole client frames and counts the vertices uploaded between render-stage events, then
 * adds world content one piece at a time and checks that each piece raises the count in the stage
 * its renderer draws in. AT, filled by a stage listener, is shared by every frame, and frame()
 * turns its readings into per-stage counts. The steps run in order and each compares with the
 * frame taken after the step before, so the player is returned to EYE looking at LOOK before each
 * frame.
 */
package com.privovo.mccoasters.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.ConnectSupportPacket;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.WoodType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Each renderer draws, on the stand-in's render pass, what is in the world. */
class RenderPassJobsTest {

    /**
     * Counter reading at each stage, overwritten during every frame; the emptiness check in
     * frame() uses it to register the listener only once.
     */
    private static final Map<Stage, Long> AT = new EnumMap<>(Stage.class);
    /**
     * The viewpoint every compared frame is taken from, south of the scene and looking north along
     * -z.
     */
    private static final Vec3 EYE = new Vec3(6.5, 66, 18.5);
    private static final Vec3 LOOK = new Vec3(6.5, 66, -4);

    /**
     * Vertices one frame draws, by where they come from: [0] the cutout stage, [1] entities, [2] block entities,
     * [3] the translucent stage, [4] the HUD.
     */
    private static long[] frame() {
        if (AT.isEmpty()) {
            // LOWEST priority makes this listener run after the other listeners of the same stage,
            // so vertices they draw for that stage fall before the reading.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class,
                    e -> AT.put(e.getStage(), BufferUploader.drawnVertices()));
        }
        long start = BufferUploader.drawnVertices();
        Minecraft.getInstance().renderFrame(0.5f);
        long end = BufferUploader.drawnVertices();
        // Each slot is the difference of two readings; with a start of 1000, a cutout reading of
        // 1200 and an entities reading of 1500, [0] is 200 and [1] is 300. The HUD slot counts
        // from the end of the level to the end of the frame.
        return new long[] {AT.get(Stage.AFTER_CUTOUT_BLOCKS) - start,
                AT.get(Stage.AFTER_ENTITIES) - AT.get(Stage.AFTER_CUTOUT_BLOCKS),
                AT.get(Stage.AFTER_BLOCK_ENTITIES) - AT.get(Stage.AFTER_ENTITIES),
                AT.get(Stage.AFTER_TRANSLUCENT_BLOCKS) - AT.get(Stage.AFTER_BLOCK_ENTITIES),
                end - AT.get(Stage.AFTER_LEVEL)};
    }

    /** Places a machine as a survival player standing south of it, then steps back to the viewpoint. */
    private static void machine(ItemLike item, int x) {
        BlockPos ground = new BlockPos(x, 63, 0);
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.stand(Vec3.atCenterOf(ground.relative(Direction.SOUTH, 2)), Vec3.atCenterOf(ground.relative(Direction.NORTH, 4)));
        Game.hold(new ItemStack(item));
        Game.useOn(ground, Direction.UP);
        // Frames after this are taken with an empty hand, as the wrench checks below expect a HUD
        // count of zero when nothing is held.
        Game.hold(ItemStack.EMPTY);
        Game.stand(EYE, LOOK);
        // One tick lets the placement reach the client before the next frame.
        Game.tick(1);
    }

    /** A plain track from {@code a} north to {@code b}, as the link handler makes it. */
    private static TrackConnection track(BlockPos a, BlockPos b) {
        ServerLevel level = Game.level();
        level.setBlock(a, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(b, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        TrackConnection c = TrackGraph.get(level).add(a, b, DyeColor.RED);
        // The graph change is made on the server, so the packet is what tells the client about the
        // connection; the tick lets it arrive.
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(c, DyeColor.RED));
        Game.tick(1);
        return c;
    }

    private static CoasterCarEntity car(BlockPos anchor) {
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(anchor, Direction.UP);
        Game.hold(ItemStack.EMPTY);
        Game.tick(1);
        return Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(anchor).inflate(2)).get(0);
    }

    @Test
    void eachRendererDrawsWhatIsInTheWorld() {
        ServerLevel level = Game.level();
        Game.gameMode(GameType.CREATIVE);
        Game.stand(EYE, LOOK);
        // With nothing added yet, every slot must count zero vertices.
        assertArrayEquals(new long[5], frame());

        // Track (cutout stage), then a steel beam between two blocks.
        track(new BlockPos(-8, 66, 0), new BlockPos(-8, 66, -6));
        long[] f = frame();
        assertTrue(f[0] > 0, "track");
        level.setBlock(new BlockPos(-5, 63, -2), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-5, 69, -2), Blocks.STONE.defaultBlockState(), 3);
        // The player moves close to the two stone blocks before sending the beam request and goes
        // back to EYE before the frame.
        Game.stand(new Vec3(-5, 64, 2), new Vec3(-5, 66, -2));
        Game.send(new ConnectSupportPacket(
                new SupportEndpoint.BlockEndpoint(new BlockPos(-5, 63, -2), Direction.UP),
                new SupportEndpoint.BlockEndpoint(new BlockPos(-5, 69, -2), Direction.DOWN),
                BeamThickness.MEDIUM, DyeColor.BLUE, BeamMaterial.STEEL, WoodType.OAK, 0f));
        Game.stand(EYE, LOOK);
        Game.tick(1);
        long[] g = frame();
        // The beam draws in the cutout stage, so it must add to the count the track alone gave.
        assertTrue(g[0] > f[0], "support beam");

        // Each machine (translucent stage).
        ItemLike[] machines = {MCCoasters.SWITCH_MACHINE_ITEM.get(), MCCoasters.DROP_TRACK_MACHINE_ITEM.get(),
                MCCoasters.TILT_TRACK_MACHINE_ITEM.get(), MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM.get(),
                MCCoasters.SLIDE_TRACK_MACHINE_ITEM.get()};
        for (int i = 0; i < machines.length; i++) {
            // Machines go 6 blocks apart along x: -2, 4, 10, 16 and 22.
            machine(machines[i], -2 + 6 * i);
            long[] h = frame();
            assertTrue(h[3] > g[3], "machine " + machines[i]);
            // Each machine is compared with the frame just before it, so one that draws nothing
            // fails even when earlier ones drew.
            g = h;
        }

        // A car, and the wreck of one run off the end of a track (entities).
        car(new BlockPos(-8, 66, 0));
        long[] c = frame();
        assertTrue(c[1] > 0, "car");
        track(new BlockPos(-12, 66, 0), new BlockPos(-12, 66, -6));
        CoasterCarEntity doomed = car(new BlockPos(-12, 66, 0));
        // Started at 20 along its current frame, the car must run off the north end of the
        // six-block track within the ten ticks.
        doomed.initPathFromFrame(doomed.pathSnapshot().frame(), 20f);
        Game.tick(10);
        // The wreck is looked for in the client's level, so it must have reached the client.
        assertFalse(Minecraft.getInstance().level.getEntitiesOfClass(WreckedCarEntity.class,
                new AABB(new BlockPos(-12, 66, -6)).inflate(8)).isEmpty());
        assertTrue(frame()[1] > c[1], "wreck");

        // Holding the wrench: the anchors (block entities), the open ends of the tracks (validation overlay), the HUD.
        long[] bare = frame();
        Game.hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        long[] w = frame();
        // Only the held item changes between bare and w, so each difference is the wrench's own
        // drawing.
        assertTrue(w[2] > bare[2], "anchors");
        assertTrue(w[3] > bare[3], "validation overlay");
        assertTrue(w[4] > 0 && bare[4] == 0, "wrench HUD");

        // The element placer with an element chosen, looking at an anchor: its ghost.
        Game.hold(new ItemStack(MCCoasters.ELEMENT_PLACER_ITEM.get()));
        // Stands between the first track's anchors, looking at the centre of its north one.
        Game.stand(new Vec3(-8.5, 66, -2.5), Vec3.atCenterOf(new BlockPos(-8, 66, -6)));
        Game.tick(1);
        // Clearing first gives a baseline without any selection; clearing at the end keeps the
        // static selection out of later tests.
        ClientElementPlacerState.clear();
        long[] none = frame();
        ClientElementPlacerState.select("camelback", new float[0]);
        assertTrue(frame()[3] > none[3], "element ghost");
        ClientElementPlacerState.clear();
    }
}
