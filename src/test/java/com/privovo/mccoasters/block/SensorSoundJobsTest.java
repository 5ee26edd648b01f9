package com.privovo.mccoasters.block;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.CartMusicSound;
import com.privovo.mccoasters.client.MachineLoopSound;
import com.privovo.mccoasters.client.PhotoCapture;
import com.privovo.mccoasters.client.screen.SoundMachineConfigScreen;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.RideKit;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The track sensor (screen, redstone by mode) and the sound machine (screen, one-shot, loop, music). */
class SensorSoundJobsTest {

    /** A straight track from (x, 66, 0) 8 blocks north with a car placed at its start; the player stands by. */
    static CoasterCarEntity carAt(int x) {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        BlockPos a = new BlockPos(x, 66, 0), b = a.offset(0, 0, -8);
        for (BlockPos p : List.of(a, b)) Game.level().setBlock(p, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        Game.stand(new Vec3(x + 2.5, 64, -3.5), Vec3.atCenterOf(a));
        Game.send(new ConnectAnchorsPacket(a, b, DyeColor.RED));
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        Game.useOn(a, Direction.UP);
        Game.tick(1);
        return Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(a).inflate(1)).get(0);
    }

    /** Stone at ground with the item's block placed on top; the hand is emptied after. */
    static BlockPos place(BlockPos ground, ItemStack item) {
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.hold(item);
        Game.useOn(ground, Direction.UP);
        Game.hold(ItemStack.EMPTY);
        return ground.above();
    }

    static AbstractWidget widget(int i) { return (AbstractWidget) Minecraft.getInstance().screen.children().get(i); }

    static void click(AbstractWidget w, double fx) {
        Minecraft.getInstance().screen.mouseClicked(w.getX() + fx * w.getWidth(), w.getY() + w.getHeight() / 2.0, 0);
        PacketDistributor.handleServerbound();
    }

    /** Right-click on the block (opens its screen), then a click on each of the widgets given by index. */
    static void configure(BlockPos block, int... widgets) {
        Game.useOn(block, Direction.UP);
        for (int i : widgets) click(widget(i), 0.99);
    }

    static List<SoundInstance> playing() { return Minecraft.getInstance().getSoundManager().playing(); }

    @Test
    void sensorScreenAndRedstoneByMode() {
        CoasterCarEntity car = carAt(100);
        BlockPos sensor = place(new BlockPos(100, 64, 0), new ItemStack(MCCoasters.TRACK_SENSOR_ITEM.get()));
        TrackSensorBlockEntity be = (TrackSensorBlockEntity) Game.level().getBlockEntity(sensor);
        Game.tick(1);
        assertEquals(15, Game.level().getBestNeighborSignal(sensor.relative(Direction.EAST))); // BOOLEAN
        configure(sensor, 0, 1, 2); // mode -> TRAIN_LENGTH, depth slider to 12, Done
        assertNull(Minecraft.getInstance().screen);
        assertEquals(OutputMode.TRAIN_LENGTH, be.getMode());
        assertEquals(12, be.getWindowDepth());
        Game.tick(1);
        assertEquals(1, Game.level().getBestNeighborSignal(sensor.relative(Direction.EAST)));
        configure(sensor, 0, 2); // SPEED
        car.initPathFromFrame(car.effectiveCurrentFrame(), 8f);
        Game.tick(1);
        assertEquals(8, Game.level().getBestNeighborSignal(sensor.relative(Direction.EAST)));
        car.discard();
        Game.tick(1);
        assertEquals(0, Game.level().getBestNeighborSignal(sensor.relative(Direction.EAST)));
    }

    @Test
    void soundMachineOneShotLoopAndMusic() {
        CoasterCarEntity car = carAt(200);
        BlockPos machine = place(new BlockPos(203, 64, 0), new ItemStack(MCCoasters.SOUND_MACHINE_ITEM.get()));
        BlockPos power = machine.relative(Direction.EAST);
        Game.useOn(machine, Direction.UP);
        assertInstanceOf(SoundMachineConfigScreen.class, Minecraft.getInstance().screen);
        Game.key(GLFW.GLFW_KEY_END); // the sound box has the focus
        for (int i = SoundMachineBlockEntity.DEFAULT_SOUND_ID.length(); i > 0; i--) Game.key(GLFW.GLFW_KEY_BACKSPACE);
        for (char c : "mccoasters:coaster.launch".toCharArray()) Minecraft.getInstance().keyboardHandler.charTyped(0L, c, 0);
        click(widget(6), 0.5); // Done
        assertEquals("mccoasters:coaster.launch", ((SoundMachineBlockEntity) Game.level().getBlockEntity(machine)).getSoundId());

        // ONE_SHOT: a rising edge plays the sound once (heard for one tick).
        Game.level().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.host().server().tickServer(() -> true);
        assertEquals("mccoasters:coaster.launch", playing().get(playing().size() - 1).getLocation().toString());
        Game.level().setBlock(power, Blocks.AIR.defaultBlockState(), 3);
        Game.tick(2);

        // LOOP: plays while powered.
        configure(machine, 0, 6);
        Game.level().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        assertTrue(playing().stream().anyMatch(s -> s instanceof MachineLoopSound));
        Game.level().setBlock(power, Blocks.AIR.defaultBlockState(), 3);
        Game.tick(2);
        assertFalse(playing().stream().anyMatch(s -> s instanceof MachineLoopSound));

        // MUSIC: a rising edge starts it on the nearest car, the next one stops it.
        configure(machine, 0, 6);
        for (boolean on : new boolean[] {true, false}) {
            Game.level().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            Game.tick(2);
            assertEquals(on, playing().stream().anyMatch(s -> s instanceof CartMusicSound), "music on " + on);
            Game.level().setBlock(power, Blocks.AIR.defaultBlockState(), 3);
            Game.tick(2);
        }
        assertFalse(car.isRemoved());
    }

    @Test
    void aCameraBehindTheBlockTheSensorIsMountedOnSeesTheSignal() {
        carAt(400);
        // The sensor strongly powers the stone it sits on, and the stone powers the camera beside it.
        BlockPos cam = new BlockPos(401, 64, 0);
        Game.level().setBlock(cam, MCCoasters.CAMERA_BLOCK.get().defaultBlockState(), 3);
        place(new BlockPos(400, 64, 0), new ItemStack(MCCoasters.TRACK_SENSOR_ITEM.get()));
        Game.tick(1);
        assertEquals(15, Game.level().getBestNeighborSignal(cam));
        // The camera was told of the rise, so it has already stored the power.
        assertFalse(((CameraBlockEntity) Game.level().getBlockEntity(cam)).risingEdge(true));
        PhotoCapture.reset();
    }

    /** A sound machine in MUSIC mode (radius 16) on stone at {@code ground}, set as its screen would set it. */
    static SoundMachineBlockEntity musicMachine(BlockPos ground) {
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(ground.above(), MCCoasters.SOUND_MACHINE_BLOCK.get().defaultBlockState(), 3);
        SoundMachineBlockEntity be = (SoundMachineBlockEntity) Game.level().getBlockEntity(ground.above());
        be.applyConfig(SoundMachineMode.MUSIC, "mccoasters:coaster.launch", 1f, 1f, 16);
        return be;
    }

    /** A rising then a falling redstone edge at {@code power}, two ticks each. */
    static void pulse(BlockPos power, Runnable whilePowered) {
        Game.level().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Game.tick(2);
        whilePowered.run();
        Game.level().setBlock(power, Blocks.AIR.defaultBlockState(), 3);
        Game.tick(2);
    }

    @Test
    void musicStopReachesARiderFarFromTheMachine() {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        // A straight line 156 blocks north, anchors 12 apart (the linker reaches 8 blocks from the player).
        BlockPos[] chain = new BlockPos[14];
        for (int i = 0; i < chain.length; i++) chain[i] = RideKit.anchor(500, 66, -12 * i, 0, 0);
        BlockPos a = chain[0];
        RideKit.link(chain);
        CoasterCarEntity car = RideKit.place(a);
        BlockPos power = musicMachine(new BlockPos(503, 64, 0)).getBlockPos().relative(Direction.EAST);
        Game.stand(new Vec3(502.5, 64, -3.5), Vec3.atCenterOf(a));
        Game.tick(1);
        pulse(power, () -> assertTrue(playing().stream().anyMatch(s -> s instanceof CartMusicSound)));
        // The car runs on up the line, the player beside it, until it is over 96 blocks from the machine.
        car.initPathFromFrame(car.effectiveCurrentFrame(), 30f);
        for (int i = 0; i < 200 && car.getZ() > -110; i++) {
            Game.tick(1);
            Game.stand(car.position().add(2, 0, 0), car.position());
        }
        assertTrue(car.getZ() <= -110 && !car.isRemoved(), "at " + car.position());
        pulse(power, () -> assertFalse(playing().stream().anyMatch(s -> s instanceof CartMusicSound)));
    }

    @Test
    void musicSkipsACartInACornerOfTheSearchCubeBeyondTheRadius() {
        CoasterCarEntity car = carAt(600);
        // The car is about 14 blocks off on both X and Z: inside the 33-block cube, nearly 20 blocks away.
        SoundMachineBlockEntity be = musicMachine(new BlockPos(614, 64, 14));
        pulse(be.getBlockPos().relative(Direction.EAST), () -> assertEquals(-1, be.getMusicCartId()));
        assertFalse(car.isRemoved());
    }

    @Test
    void settingsSentFromAfarAreIgnored() {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        Game.stand(new Vec3(301.5, 64, 2.5), new Vec3(301.5, 65, 0.5));
        BlockPos sensor = place(new BlockPos(300, 64, 0), new ItemStack(MCCoasters.TRACK_SENSOR_ITEM.get()));
        BlockPos machine = place(new BlockPos(302, 64, 0), new ItemStack(MCCoasters.SOUND_MACHINE_ITEM.get()));
        for (BlockPos p : List.of(sensor, machine)) {
            Game.stand(new Vec3(301.5, 64, 2.5), Vec3.atCenterOf(p));
            Game.useOn(p, Direction.UP);
            Game.stand(new Vec3(301.5, 64, 40), Vec3.atCenterOf(p)); // walks away with the screen open
            click(widget(0), 0.5);
            click(widget(p == sensor ? 2 : 6), 0.5);
        }
        assertEquals(OutputMode.BOOLEAN, ((TrackSensorBlockEntity) Game.level().getBlockEntity(sensor)).getMode());
        assertEquals(SoundMachineMode.ONE_SHOT, ((SoundMachineBlockEntity) Game.level().getBlockEntity(machine)).getMode());
    }
}
