/*
 * Drives the element placer the way a player does. It opens the screen with a right click in the
 * air, types into its field, clicks buttons by their translation keys, then right-clicks anchors
 * and compares the chat message keys received since a saved count. The first test places and
 * undoes a catalogue element, the second captures, places, exports, deletes and imports a
 * blueprint, and the third collects the failure messages. Each test builds at its own x and ends
 * back in survival.
 */
package com.privovo.mccoasters.item;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Clicks.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientBlueprintLibrary;
import com.privovo.mccoasters.client.ClientElementPlacerState;
import com.privovo.mccoasters.client.screen.ElementPlacerScreen;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.element.BlueprintIO;
import com.privovo.mccoasters.track.element.BlueprintLibrary;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The element placer places catalogue elements and captures, places and manages blueprints. */
class ElementJobsTest {

    /** Opens the placer's window with a right click in the air. */
    private static void openPlacer() {
        hold(new ItemStack(MCCoasters.ELEMENT_PLACER_ITEM.get()));
        use();
        assertInstanceOf(ElementPlacerScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void aCatalogueElementIsPreviewedPlacedOnATrackEndAndUndone() {
        BlockPos e = anchor(new BlockPos(100, 64, 0));
        gameMode(GameType.CREATIVE);
        stand(new Vec3(100.5, 64, 3.5), Vec3.atCenterOf(e));
        openPlacer();
        typed("drop");
        click("mccoasters.element.drop");
        click("gui.done");
        assertNull(Minecraft.getInstance().screen);
        tick(1);
        Minecraft.getInstance().renderFrame(0f);
        // Read after a client tick and a rendered frame, the count of ghost anchors in the preview
        // must be positive.
        int ghost = ClientElementPlacerState.previewAnchors();
        assertTrue(ghost > 0);
        int m = messageCount();
        useOn(e, Direction.UP);
        assertEquals(List.of("mccoasters.element.placed(drop)"), messagesSince(m));
        // The placed element joins e's component, so it holds the preview's anchors plus e itself.
        assertEquals(ghost + 1, CoasterLayouts.component(level(), e, TrackGraph.get(level()).getAll()).size());
        // Undo with Z, then one tick, must leave e with no connections at all.
        key(GLFW.GLFW_KEY_Z);
        tick(1);
        assertTrue(TrackGraph.get(level()).findConnectionsAt(e).isEmpty());
        gameMode(GameType.SURVIVAL);
    }

    @Test
    void aBlueprintIsCapturedPlacedExportedDeletedAndImported() {
        BlockPos a = anchor(new BlockPos(200, 64, 0)), b = anchor(new BlockPos(200, 65, -5));
        BlockPos c = anchor(new BlockPos(200, 64, -10)), end = anchor(new BlockPos(205, 64, 0));
        link(a, b);
        link(b, c);
        gameMode(GameType.CREATIVE);
        near(b);
        openPlacer();
        click("mccoasters.element_placer.tab.blueprints");
        typed("hump");
        click("mccoasters.blueprint.capture");
        assertNull(Minecraft.getInstance().screen);
        int m = messageCount();
        useOn(a, Direction.UP);
        useOn(c, Direction.UP);
        // The capture spans a to c along the linked chain, which is three anchors: a, b and c.
        assertEquals(List.of("mccoasters.blueprint.captured(hump, 3)"), messagesSince(m));
        assertTrue(ClientBlueprintLibrary.names().contains("hump"));
        assertFalse(ClientElementPlacerState.isCapturing());   // the library's sync ends the capture

        openPlacer();
        typed("hump");
        click("hump");
        click("gui.done");
        near(end);
        useOn(end, Direction.UP);
        // Placed at the lone anchor end, the blueprint yields a component of three anchors, the
        // same number that was captured.
        assertEquals(3, CoasterLayouts.component(level(), end, TrackGraph.get(level()).getAll()).size());

        openPlacer();
        click("mccoasters.element_placer.tab.blueprints");
        click("mccoasters.blueprint.export_btn");
        // Export writes the blueprint as hump.json into BlueprintIO's directory, and import reads
        // it back from there after the delete removed it from the server library.
        assertTrue(Files.exists(BlueprintIO.dir().resolve("hump.json")));
        click("mccoasters.blueprint.delete_btn");
        assertNull(BlueprintLibrary.get(level()).get("hump"));
        click("mccoasters.blueprint.import");
        assertNotNull(BlueprintLibrary.get(level()).get("hump"));
        assertTrue(ClientBlueprintLibrary.names().contains("hump"));
        Minecraft.getInstance().setScreen(null);
        gameMode(GameType.SURVIVAL);
    }

    @Test
    void anElementNeedsAFreeEndFacingAwayWithRoomAndACaptureAValidNameAndATrackBetween() {
        BlockPos a = anchor(new BlockPos(300, 64, 0)), b = anchor(new BlockPos(300, 64, -6));
        // The stone at (306, 64, -2) stands 2 blocks in front of walled, so the element cannot be
        // laid there.
        BlockPos c = anchor(new BlockPos(300, 64, -12)), walled = anchor(new BlockPos(306, 64, 0));
        stone(new BlockPos(306, 64, -2));
        link(a, b);
        link(b, c);
        gameMode(GameType.CREATIVE);
        openPlacer();
        typed("drop");
        click("mccoasters.element.drop");
        click("gui.done");
        int m = messageCount();
        useOn(b, Direction.UP);
        useOn(a, Direction.UP);
        near(walled);
        useOn(walled, Direction.UP);
        // One message per click: b is mid-track rather than an end, a faces its own track, and
        // walled is blocked at the stone's position.
        assertEquals(List.of("mccoasters.element.failed.not_end", "mccoasters.element.failed.faces_track",
                "mccoasters.linker.failed.crosses_solid_at(306, 64, -2)"), messagesSince(m));

        openPlacer();
        click("mccoasters.element_placer.tab.blueprints");
        typed("no good");
        click("mccoasters.blueprint.capture");
        // The name "no good" is rejected, so the screen stays open and field 0 is retyped with
        // "loose".
        assertInstanceOf(ElementPlacerScreen.class, Minecraft.getInstance().screen);
        type(0, "loose");
        click("mccoasters.blueprint.capture");
        m = messageCount();
        useOn(walled, Direction.UP);
        useOn(a, Direction.UP);                              // the end is 9 blocks off
        stand(new Vec3(303.5, 64, 0.5), Vec3.atCenterOf(a));
        useOn(a, Direction.UP);
        // The first click on walled sends no message; a clicked from afar gives capture_too_far,
        // and a clicked up close gives no_path, since walled and a are not linked.
        assertEquals(List.of("mccoasters.blueprint.capture_too_far", "mccoasters.blueprint.no_path"), messagesSince(m));
        assertNull(BlueprintLibrary.get(level()).get("loose"));
        sneak(true);
        use();
        sneak(false);
        gameMode(GameType.SURVIVAL);
    }
}
