/*
 * Checks that each config value in Config and ClientConfig is copied on reload into the public
 * static field of the same name, and that changing chosen settings changes car physics, launches,
 * ride audio, wrecks, wrench rotation and survival track costs. Settings are found by reflection
 * and changed through set, which writes the spec value and posts a Reloading event on the mod bus,
 * the same route the config screen takes when it saves. The car helper builds a straight 60-block
 * track, spawns a car with the item and gives it a starting speed. Game.tick then advances the
 * game before the results are read.
 */
package com.privovo.mccoasters;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import com.privovo.mccoasters.network.RotateAnchorPacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.WrenchAxisMode;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The common and client settings reach the fields the code reads, and a changed one changes what it does. */
class SettingsJobsTest {

    /** The spec values a config class defines. */
    private static List<ModConfigSpec.ConfigValue<Object>> values(Class<?> owner) throws Exception {
        // Collects every declared field whose type is a ConfigValue, private ones included, and
        // reads each one statically; the cast to ConfigValue<Object> lets callers set any boxed
        // value.
        List<ModConfigSpec.ConfigValue<Object>> out = new ArrayList<>();
        for (Field f : owner.getDeclaredFields()) {
            if (!ModConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            f.setAccessible(true);
            @SuppressWarnings("unchecked") ModConfigSpec.ConfigValue<Object> v = (ModConfigSpec.ConfigValue<Object>) f.get(null);
            out.add(v);
        }
        return out;
    }

    /** The public fields the code reads, by name. */
    private static Map<String, Object> fields(Class<?> owner) throws Exception {
        // Only public static fields are collected; the test expects a reload to refresh exactly
        // these copies.
        Map<String, Object> out = new HashMap<>();
        for (Field f : owner.getFields()) if (Modifier.isStatic(f.getModifiers())) out.put(f.getName(), f.get(null));
        return out;
    }

    /** Sets a value and reloads its config, as the config screen does when it saves. */
    private static void set(String path, Object value) {
        try {
            for (Class<?> owner : List.of(Config.class, ClientConfig.class)) {
                for (ModConfigSpec.ConfigValue<Object> v : values(owner)) {
                    // A setting is matched on the first element of its path, so Config is searched
                    // before ClientConfig and the first setting with that name wins.
                    if (!v.getPath().get(0).equals(path)) continue;
                    v.set(value);
                    boolean common = owner == Config.class;
                    // The event carries a ModConfig of the matching type and spec, and a reload is
                    // what makes the mod copy spec values into its public fields.
                    Game.host().modBus().post(new ModConfigEvent.Reloading(new ModConfig(
                            common ? ModConfig.Type.COMMON : ModConfig.Type.CLIENT, common ? Config.SPEC : ClientConfig.SPEC)));
                    return;
                }
            }
        } catch (Exception e) {
            // Reflection errors are rethrown unchecked, so that set needs no throws clause.
            throw new IllegalStateException(e);
        }
        // This is reached only when no setting has that name, so a mistyped name fails the test
        // instead of doing nothing.
        fail("no setting " + path);
    }

    @Test
    void eachSettingIsReadUnderItsOwnName() throws Exception {
        Game.host();
        for (Class<?> owner : List.of(Config.class, ClientConfig.class)) {
            List<String> paths = new ArrayList<>();
            for (ModConfigSpec.ConfigValue<Object> v : values(owner)) {
                String name = v.getPath().get(0);
                paths.add(name);
                Object old = v.get();
                // Each value is moved by a step that suits its type: booleans are flipped, and
                // integers and doubles are raised by one, so 0.3 becomes 1.3, for example; a value
                // of any other type fails the Double cast.
                Object changed = old instanceof Boolean b ? !b : old instanceof Integer i ? i + 1 : (Double) old + 1;
                // The expected map is a snapshot of every public field with only this one name
                // changed, so the check also catches a reload that changes some other field.
                Map<String, Object> expected = fields(owner);
                expected.put(name, changed);
                set(name, changed);
                // The old value is restored after the check, so later iterations compare against
                // the original settings.
                assertEquals(expected, fields(owner), name);
                set(name, old);
            }
            // Every public static field must have a setting of the same name; a field that is
            // filled from elsewhere shows up as an extra key.
            assertEquals(fields(owner).keySet(), new java.util.HashSet<>(paths), "a field without its setting");
        }
    }

    /** A car on a straight 60-block track at x, pushed north at v, with the player beside it. */
    private static CoasterCarEntity car(int x, float v) {
        // The two anchors are 60 blocks apart along -z, which gives a northbound car the full
        // length to coast.
        BlockPos a = new BlockPos(x, 65, 0), b = new BlockPos(x, 65, -60);
        for (BlockPos p : List.of(a, b)) Game.level().setBlock(p, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        // The connection is added to the server graph directly, and then an AddConnectionPacket is
        // broadcast so that clients hold it too.
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(TrackGraph.get(Game.level()).add(a, b, DyeColor.RED), DyeColor.RED));
        Game.gameMode(GameType.CREATIVE);
        // The player stands 3.5 blocks east of the track and looks at it.
        Game.stand(new Vec3(x + 3.5, 65, -3), new Vec3(x, 65, -3));
        Game.hold(new ItemStack(MCCoasters.COASTER_CAR_ITEM.get()));
        // Using the car item on the south anchor spawns the car there; a search box made from the
        // anchor's cell, grown by two blocks, finds it.
        Game.useOn(a, Direction.UP);
        CoasterCarEntity car = Game.level().getEntitiesOfClass(CoasterCarEntity.class, new AABB(a).inflate(2)).get(0);
        // Restarts the path from the car's current frame with speed v, replacing whatever speed
        // spawning gave it.
        car.initPathFromFrame(car.pathSnapshot().frame(), v);
        return car;
    }

    /** The volume of the one playing sound of the event. */
    private static float volume(SoundEvent event) {
        // Takes the first playing sound whose location matches the event; orElseThrow fails the
        // test if none is playing.
        return Minecraft.getInstance().getSoundManager().playing().stream()
                .filter(s -> s.getLocation().equals(event.getLocation())).findFirst().orElseThrow().getVolume();
    }

    private static float speedAfter(CoasterCarEntity car, int ticks) {
        Game.tick(ticks);
        // The magnitude is used because the sign follows the direction of travel along the
        // connection.
        return Math.abs(car.livePath().velocity());
    }

    @Test
    void changedSettingsChangeWhatTheCodeDoes() {
        // Rolling friction (μ·g) and air drag slow a coasting car.
        float dflt = speedAfter(car(0, 10f), 20);
        set("rollingFriction", 0.3);
        // With μ raised to 0.3, the extra friction over 20 ticks must take more than 2 off the
        // speed compared with the default run.
        assertTrue(speedAfter(car(10, 10f), 20) < dflt - 2f);
        set("gravity", 0.0);
        set("airDrag", 0.0);
        // With gravity at zero, μ·g is zero, and with no drag nothing slows the car, so it still
        // holds 10 after 20 ticks.
        assertEquals(10f, speedAfter(car(20, 10f), 20), 1e-4);

        // A powered launch pushes at lsmLaunchAccel.
        CoasterCarEntity launched = car(30, 0f);
        ((TrackAnchorBlockEntity) Game.level().getBlockEntity(new BlockPos(30, 65, 0))).setSegmentConfig(AnchorSegmentType.LSM_LAUNCH, 30f);
        Game.level().setBlock(new BlockPos(31, 65, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        set("lsmLaunchAccel", 6.0);
        // Starting from rest and pushed at 6 per second squared, the car gains 3 in 10 ticks,
        // which is half a second at 20 ticks per second.
        assertEquals(3f, speedAfter(launched, 10), 0.01);

        // Ride sound volumes follow rideSfxVolume and windVolume; no audio stops them.
        CoasterCarEntity loud = car(40, 14f);
        // Two ticks let the ride sounds start before their volumes are read.
        Game.tick(2);
        float rumble = volume(MCCoastersSounds.TRACK_RUMBLE.get());
        float wind = volume(MCCoastersSounds.WIND.get());
        set("rideSfxVolume", Config.rideSfxVolume / 2);
        set("windVolume", Config.windVolume / 2);
        // Halving both settings must halve each playing volume on the very next tick, so volume
        // scales linearly with each setting.
        Game.tick(1);
        assertEquals(rumble / 2, volume(MCCoastersSounds.TRACK_RUMBLE.get()), 1e-4);
        assertEquals(wind / 2, volume(MCCoastersSounds.WIND.get()), 1e-4);
        set("audioEnabled", false);
        Game.tick(1);
        // Once audioEnabled is false, one tick is enough for no sound at all to remain playing.
        assertTrue(Minecraft.getInstance().getSoundManager().playing().isEmpty());
        // The loud car is removed so that its sounds do not reach the later checks.
        loud.discard();

        // Without wrecks a car run off the end of its track leaves none.
        set("wrecksOnCrash", false);
        // At 30, the car passes the track's end at z -60 well within 50 ticks; the check searches
        // 30 blocks around that end.
        car(50, 30f);
        Game.tick(50);
        assertTrue(Game.level().getEntitiesOfClass(WreckedCarEntity.class, new AABB(new BlockPos(50, 65, -60)).inflate(30)).isEmpty());

        // The wrench turns an anchor by rotationSnapDegrees.
        BlockPos lone = new BlockPos(60, 65, 0);
        Game.level().setBlock(lone, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        // The player stands three blocks south of the lone anchor and faces it.
        Game.stand(new Vec3(60.5, 65, 3), Vec3.atCenterOf(lone));
        set("rotationSnapDegrees", 40);
        // A heading turn asked for with all three flags false; the snap setting alone fixes the
        // angle.
        Game.send(new RotateAnchorPacket(lone, WrenchAxisMode.HEADING, false, false, false));
        float heading = WrenchRotation.eulerFromQuaternion(((TrackAnchorBlockEntity) Game.level().getBlockEntity(lone)).getOrientation()).heading();
        // Only the magnitude is checked, so a turn in either direction passes.
        assertEquals(40f, Math.abs(heading), 0.01f);

        // A survival link costs one track piece per survivalMetresPerSteelPiece metres.
        Game.gameMode(GameType.SURVIVAL);
        Item piece = MCCoasters.TRACK_PIECE_ITEMS.get(DyeColor.RED).get();
        // 64 pieces are given; the 8-block link at 4 metres per piece costs 2, which leaves 62.
        Game.player().getInventory().add(new ItemStack(piece, 64));
        set("survivalMetresPerSteelPiece", 4.0);
        BlockPos a = new BlockPos(70, 65, 0), b = new BlockPos(70, 65, -8);
        for (BlockPos p : List.of(a, b)) Game.level().setBlock(p, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        Game.stand(new Vec3(72.5, 65, -4), Vec3.atCenterOf(a));
        Game.send(new ConnectAnchorsPacket(a, b, DyeColor.RED));
        assertTrue(TrackGraph.get(Game.level()).contains(a, b));
        assertEquals(62, MaterialLedger.countOf(Game.player(), piece));
    }
}
