/*
 * Exercises the survival cost rules through the same actions a player uses: holding a tool and
 * clicking anchors or stone, sending element packets, breaking blocks and pressing undo. After
 * each step the test reads the piece counts back from the player's inventory. All three tests
 * share one player, so each first empties the inventory, and each works at its own x (100, 200,
 * 300) so their anchors stay apart. The static block must run before any item field is read.
 */
package com.privovo.mccoasters.survival;

import com.privovo.mccoasters.Game;
import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.network.PlaceElementPacket;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** In survival, track, beams and elements are paid in pieces; shortfalls are refused; refunds come back. */
class SurvivalJobsTest {

    static {
        // Static initialisers run in text order, so this block must stay above the item fields,
        // whose get() calls need the filled registries.
        host();                                              // the registries are filled by the start
    }

    private static final Item RED_TRACK = MCCoasters.TRACK_PIECE_ITEMS.get(DyeColor.RED).get();
    private static final Item BLUE_BEAM = MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(DyeColor.BLUE).get();
    private static final Item ANCHOR = MCCoasters.TRACK_ANCHOR_ITEM.get();

    /** Puts {@code n} of the item in the player's inventory, on both sides. */
    private static void give(Item item, int n) {
        // The same stack goes to both player() and local(), so each side holds the same count.
        player().getInventory().add(new ItemStack(item, n));
        local().getInventory().add(new ItemStack(item, n));
    }

    /** Empties the player's inventory (both sides), as the tests of this class share the player; hold a tool next. */
    private static void emptyInventory() {
        // Slots 0 to 35 are the main inventory and hotbar; armour and offhand slots are left as
        // they are.
        for (int i = 0; i < 36; i++) {
            player().getInventory().setItem(i, ItemStack.EMPTY);
            local().getInventory().setItem(i, ItemStack.EMPTY);
        }
    }

    private static int count(Item item) {
        // Reads only player(), not local().
        return MaterialLedger.countOf(player(), item);
    }

    /** Two clicks of the held tool, the second one sneaking or not. */
    private static void clicks(BlockPos first, BlockPos second, boolean sneakSecond) {
        useOn(first, Direction.UP);
        sneak(sneakSecond);
        useOn(second, Direction.UP);
        // The sneak is reset here so the first click of the next call never sneaks.
        sneak(false);
    }

    private static void undo() {
        key(GLFW.GLFW_KEY_Z);
        // One tick lets the undo and any refund take effect before the next assertion reads the
        // inventory.
        tick(1);
    }

    @Test
    void trackBeamsElementsAndRestoredAnchorsArePaidAndTakingThemApartPaysBack() {
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -6));
        near(b);
        emptyInventory();
        hold(new ItemStack(MCCoasters.TRACK_LINKER_ITEM.get()));
        give(RED_TRACK, 40);
        clicks(a, b, false);                                 // 6 m at 2 m a piece
        // 40 - 3 = 37, so the link takes three red pieces.
        assertEquals(37, count(RED_TRACK));
        assertEquals(DyeColor.RED, TrackGraph.get(level()).getColor(new TrackConnection(a, b).canonical()));
        // A sneaking second click on the same two anchors pays the three pieces back, 37 to 40.
        clicks(a, b, true);
        assertEquals(40, count(RED_TRACK));

        give(ANCHOR, 10);
        Game.send(new PlaceElementPacket(b, "drop", List.of()));
        // The drop's price is not fixed here; it is read back as whatever anchors and pieces it
        // took, and both must be above zero.
        int anchors = 10 - count(ANCHOR), pieces = 40 - count(RED_TRACK);
        assertTrue(anchors > 0 && pieces > 0);
        // Each anchor item paid stands for one new anchor in b's component, and b itself makes the
        // +1.
        assertEquals(anchors + 1, CoasterLayouts.component(level(), b, TrackGraph.get(level()).getAll()).size());
        undo();
        assertEquals(10, count(ANCHOR));
        assertEquals(40, count(RED_TRACK));

        BlockPos s1 = stone(new BlockPos(104, 64, 0)), s2 = stone(new BlockPos(104, 64, -6));
        give(BLUE_BEAM, 10);
        hold(new ItemStack(MCCoasters.TRACK_SUPPORT_ITEM.get()));
        clicks(s1, s2, false);                               // a 6 m beam
        assertEquals(1, SupportGraph.get(level()).getAll().size());
        // 10 - 7 = 3 blue pieces for the 6 m beam, which is 2 m a piece, as for track.
        assertEquals(7, count(BLUE_BEAM));

        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // After this break and its undo the player holds 9 anchors, one fewer than the 10 before,
        // and the block entity is back at a.
        player().gameMode.destroyBlock(a);
        undo();                                              // a bare anchor: one anchor item
        assertEquals(9, count(ANCHOR));
        assertNotNull(level().getBlockEntity(a));
    }

    @Test
    void aShortfallIsRefusedAndTakesNothing() {
        BlockPos a = anchor(new BlockPos(200, 64, 0)), b = anchor(new BlockPos(200, 64, -6));
        BlockPos s1 = stone(new BlockPos(204, 64, 0)), s2 = stone(new BlockPos(204, 64, -6));
        near(b);
        emptyInventory();
        hold(new ItemStack(MCCoasters.TRACK_LINKER_ITEM.get()));
        // Two pieces against the three that a 6 m link costs, and no anchors or beams at all.
        give(RED_TRACK, 2);
        // Counting starts here, so only the replies of the four refused steps are compared, in
        // order.
        int m = messageCount();
        clicks(a, b, false);
        Game.send(new PlaceElementPacket(b, "drop", List.of()));
        hold(new ItemStack(MCCoasters.TRACK_SUPPORT_ITEM.get()));
        clicks(s1, s2, false);
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        player().gameMode.destroyBlock(b);
        undo();
        List<String> replies = messagesSince(m);
        // Indexes 0, 2 and 3 are compared whole; reply 1 is checked only by its start, because
        // this test does not fix what follows the element id.
        assertEquals(List.of("mccoasters.survival.need_track(3)", "mccoasters.survival.need_beam(3)",
                "mccoasters.survival.undo_unaffordable"), List.of(replies.get(0), replies.get(2), replies.get(3)));
        assertTrue(replies.get(1).startsWith("mccoasters.survival.element_missing(drop, "));
        // Nothing was taken: the two pieces remain, no link starts at a, and b stays broken
        // because its undo was refused.
        assertEquals(2, count(RED_TRACK));
        assertTrue(TrackGraph.get(level()).findConnectionsAt(a).isEmpty() && level().getBlockEntity(b) == null);
    }

    @Test
    void undoOfAPaidElementWithALostAnchorStillPutsBackTheEntrySegment() {
        BlockPos b = anchor(new BlockPos(300, 64, 0));
        near(b);
        emptyInventory();
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // 64 of each is more than the lift hill needs, so only the lost anchor can limit the undo.
        give(ANCHOR, 64);
        give(RED_TRACK, 64);
        TrackAnchorBlockEntity entry = (TrackAnchorBlockEntity) level().getBlockEntity(b);
        AnchorSegmentType before = entry.getSegmentType();
        Game.send(new PlaceElementPacket(b, "lift_hill", List.of()));
        assertEquals(AnchorSegmentType.LIFT_HILL, entry.getSegmentType());
        // One of the element's anchors goes by other means than the player's break, so undo withholds the refund.
        level().removeBlock(TrackGraph.get(level()).findConnectionsAt(b).get(0).other(b), false);
        int m = messageCount();
        undo();
        // The only reply is undo_partial, yet the entry anchor's segment type still returns to its
        // value from before the element.
        assertEquals(List.of("mccoasters.survival.undo_partial"), messagesSince(m));
        assertEquals(before, entry.getSegmentType());
    }
}
