/*
 * Tests the undo key against a broken anchor. Breaking one with the wrench in creative, then
 * pressing Z, must restore its label, layout stamps and track link on both server and client. Undo
 * replies are read as message keys: with nothing stacked the reply is the nothing key, and a spot
 * built over blocks the restore.
 */
package com.privovo.mccoasters;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Z undoes the last edit (here, a broken anchor); the undo stack is empty again after each test. */
class AnchorUndoJobsTest {

    /** Presses Z and lets the client tick send the undo; gives the replies. */
    private static List<String> undo() {
        // The message count before the key press marks where this undo's replies start, so earlier
        // messages are not returned.
        int m = messageCount();
        key(GLFW.GLFW_KEY_Z);
        tick(1);
        return messagesSince(m);
    }

    @Test
    void zPutsBackTheBrokenAnchorWithItsSettingsAndTrack() {
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -6));
        link(a, b);
        ((TrackAnchorBlockEntity) level().getBlockEntity(b)).setLabel("station");
        CoasterLayouts layouts = CoasterLayouts.get(level());
        layouts.stampComponent(Set.of(a, b), CoasterType.NARROW_WOODEN);
        layouts.stampDesign(Set.of(a, b), "red");
        layouts.stampInverted(Set.of(a, b), true);
        gameMode(GameType.CREATIVE);
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        player().gameMode.destroyBlock(b);
        // The break clears the anchor's stamps; undo puts them back.
        assertFalse(layouts.isExplicit(b) || layouts.invertedOf(b) || layouts.designOf(b) != null);
        assertEquals(List.of("mccoasters.undo.restored"), undo());
        assertEquals("station", ((TrackAnchorBlockEntity) level().getBlockEntity(b)).getLabel());
        assertEquals(CoasterType.NARROW_WOODEN, layouts.typeOfAnchor(b));
        assertTrue(layouts.invertedOf(b) && "red".equals(layouts.designOf(b)));
        // Both graphs are checked: the server's track graph and the client's copy, which shows
        // that the restored link reached the client.
        assertTrue(TrackGraph.get(level()).contains(a, b));
        assertTrue(ClientTrackGraph.contains(new TrackConnection(a, b)));
        gameMode(GameType.SURVIVAL);
    }

    @Test
    void undoWithNothingToUndoOrWithTheSpotBuiltOver() {
        // This is checked first, while the stack holds nothing.
        assertEquals(List.of("mccoasters.undo.nothing"), undo());
        BlockPos a = anchor(new BlockPos(200, 64, 0));
        near(a);
        gameMode(GameType.CREATIVE);
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        player().gameMode.destroyBlock(a);
        // Stone placed where the anchor stood makes the restore fail with the blocked reply; the
        // next undo reports nothing, so the failed entry was still taken off the stack.
        stone(a);
        assertEquals(List.of("mccoasters.undo.blocked"), undo());
        assertEquals(List.of("mccoasters.undo.nothing"), undo());
        gameMode(GameType.SURVIVAL);
    }
}
