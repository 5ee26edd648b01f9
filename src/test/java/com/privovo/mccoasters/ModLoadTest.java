/*
 * Starts the hosted game and checks, in one test, that the mod's registrations, network payloads,
 * command branches and client bindings are in place. Each registry count comes from filtering that
 * registry's keys to the mod's namespace, so game content never adds to it. A connection is added
 * and then removed by packets sent to the player, which shows that clientbound handlers reach the
 * client track graph. Reflection over the static fields of ClientHooks checks that client setup
 * has filled each non-primitive slot.
 */
package com.privovo.mccoasters;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.privovo.mccoasters.client.ClientSetup;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.RemoveConnectionPacket;
import com.privovo.mccoasters.track.TrackConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The started mod has registered its content and bound the client hooks. */
class ModLoadTest {

    /**
     * Counts only the keys whose namespace equals the mod id; keys from the game or from other
     * mods are ignored, and a registry with none of the mod's entries gives zero.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(MCCoasters.MODID)).count();
    }

    @Test
    void theStartedModRegistersItsContent() throws Exception {
        // host() runs before anything is read, so that registration and client setup have happened
        // before the registries and client state are inspected.
        Game.host();
        assertEquals(133, ours(BuiltInRegistries.BLOCK));
        assertEquals(212, ours(BuiltInRegistries.ITEM));
        assertEquals(11, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(2, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(1, ours(BuiltInRegistries.MENU));
        assertEquals(19, ours(BuiltInRegistries.SOUND_EVENT));
        // The creative tab must show exactly 212 stacks, the same number as the mod's registered
        // items, so an item left off the tab or shown twice changes the count.
        assertEquals(212, BuiltInRegistries.CREATIVE_MODE_TAB.get(MCCoasters.id("coasters_tab")).getDisplayItems().size());
        assertEquals(2, ours(BuiltInRegistries.DATA_COMPONENT_TYPE));
        // 53 serverbound and 51 clientbound payloads, the client ones with their real handlers.
        assertEquals(53, PayloadRegistrar.serverbound().size());
        assertEquals(51, PayloadRegistrar.clientbound().size());
        // A four-block connection far from other test content, so the client graph holds no
        // earlier entry for it.
        TrackConnection c = new TrackConnection(new BlockPos(900, 70, 900), new BlockPos(904, 70, 900));
        // The colour travels in the add packet, so reading RED back from ClientTrackGraph proves
        // that the client handler ran, and not only that the payload type is registered.
        PacketDistributor.sendToPlayer(Game.player(), new AddConnectionPacket(c, DyeColor.RED));
        assertEquals(DyeColor.RED, ClientTrackGraph.getColor(c));
        PacketDistributor.sendToPlayer(Game.player(), new RemoveConnectionPacket(c));
        // After the remove packet, the connection must be missing from the client's full set of
        // connections.
        assertFalse(ClientTrackGraph.getAll().contains(c));
        // The /coaster command tree answers each of its branches.
        for (String line : new String[] {"/coaster list", "/coaster info", "/coaster lint", "/coaster switch list",
                "/coaster blueprint list", "/coaster cartdesign list"}) {
            // A command that does not parse answers with a line starting with "Unknown"; any such
            // line fails the test, and the failure message names the command.
            assertFalse(Game.command(line).stream().anyMatch(r -> r.startsWith("Unknown")), line);
        }
        // Client setup: the key mappings, the HUD layer, and every ClientHooks slot bound.
        assertTrue(Minecraft.getInstance().options.keyMappings.containsAll(java.util.List.of(
                ClientSetup.CYCLE_WRENCH_MODE, ClientSetup.CYCLE_WRENCH_TOOL, ClientSetup.UNDO_ANCHOR)));
        // At least one GUI layer must have an id in the mod's namespace.
        assertTrue(Minecraft.getInstance().gui.layers.stream().anyMatch(l -> l.id().getNamespace().equals(MCCoasters.MODID)));
        // Only static, non-primitive fields are checked, because primitives can never be null and
        // get(null) cannot read instance fields.
        for (Field f : ClientHooks.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            // setAccessible also opens private slots to the check.
            f.setAccessible(true);
            assertNotNull(f.get(null), "ClientHooks." + f.getName() + " is not bound");
        }
    }
}
