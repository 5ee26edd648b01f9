/*
 * Checks the track linker in creative. Clicking two anchors links them, clicking the second while
 * sneaking unlinks them, and a sneaking use aimed at track removes it. The second test checks the
 * refusals for a wrong facing, a side that is already linked, a solid block in the way and a link
 * longer than 64 blocks. linked checks that the server TrackGraph and the client graph agree
 * before returning the server's answer. The expected message lists fix the order of the results.
 */
package com.privovo.mccoasters.item;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The track linker links and unlinks two anchors and removes the track under the cursor. */
class TrackLinkJobsTest {

    private static boolean linked(BlockPos a, BlockPos b) {
        boolean server = TrackGraph.get(level()).contains(a, b);
        // Fails the test if client and server disagree, so each check also covers the update
        // reaching the client.
        assertEquals(server, ClientTrackGraph.contains(new TrackConnection(a, b)));
        return server;
    }

    /** Two linker clicks, the second one sneaking or not. */
    private static void clicks(BlockPos first, BlockPos second, boolean sneakSecond) {
        useOn(first, Direction.UP);
        sneak(sneakSecond);
        useOn(second, Direction.UP);
        // Sneaking is always released afterwards so it does not carry into the next click.
        sneak(false);
    }

    @Test
    void theLinkerLinksUnlinksAndRemovesTheTrackUnderTheCursor() {
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -6));
        gameMode(GameType.CREATIVE);
        near(a);
        hold(new ItemStack(MCCoasters.TRACK_LINKER_ITEM.get()));
        int m = messageCount();
        clicks(a, b, false);
        assertTrue(linked(a, b));
        clicks(a, b, true);
        assertFalse(linked(a, b));
        clicks(a, b, false);
        // Looks at (100.5, 64.5, -2.5), a point on the track between a and b, from 2 blocks east.
        stand(new Vec3(102.5, 64, -2.5), new Vec3(100.5, 64.5, -2.5));
        sneak(true);
        // A sneaking use at the track removes it, which gives the second disconnected message.
        use();
        sneak(false);
        assertFalse(linked(a, b));
        assertEquals(List.of("mccoasters.linker.connected", "mccoasters.linker.disconnected",
                "mccoasters.linker.connected", "mccoasters.linker.disconnected"), messagesSince(m));
        gameMode(GameType.SURVIVAL);
    }

    @Test
    void aLinkIsRefusedBackwardsOnATakenSideOrThroughASolid() {
        BlockPos a = anchor(new BlockPos(200, 64, 0)), b = anchor(new BlockPos(200, 64, -6));
        // behind lies south of a, against a's facing, and beyond lies between a and b on a's
        // already linked side.
        BlockPos behind = anchor(new BlockPos(200, 64, 6)), beyond = anchor(new BlockPos(200, 64, -4));
        BlockPos c = anchor(new BlockPos(200, 64, -12));
        gameMode(GameType.CREATIVE);
        near(a);
        hold(new ItemStack(MCCoasters.TRACK_LINKER_ITEM.get()));
        clicks(a, b, false);
        // The stone at z -9 sits between b and c, so a b to c link would cross it.
        stone(new BlockPos(200, 64, -9));
        int m = messageCount();
        clicks(a, behind, false);
        clicks(a, beyond, false);
        near(b);
        clicks(b, c, false);
        assertEquals(List.of("mccoasters.linker.failed.a_facing_wrong", "mccoasters.linker.failed.a_already_connected",
                "mccoasters.linker.failed.crosses_solid_at(200, 64, -9)"), messagesSince(m));
        assertFalse(linked(a, behind) || linked(a, beyond) || linked(b, c));
        // A far link is made from beside its far end; past 64 blocks it is refused as too far.
        BlockPos far = anchor(new BlockPos(300, 64, 0)), end = anchor(new BlockPos(300, 64, -30));
        // tooFar is 70 blocks past end, which is over the 64 limit.
        BlockPos tooFar = anchor(new BlockPos(300, 64, -100));
        // Each click is made from beside its own anchor, so reach does not stop the 30 block link.
        near(far);
        useOn(far, Direction.UP);
        near(end);
        useOn(end, Direction.UP);
        assertTrue(linked(far, end));
        m = messageCount();
        // end is clicked first, so the link tried is end to tooFar, 70 blocks.
        useOn(end, Direction.UP);
        near(tooFar);
        useOn(tooFar, Direction.UP);
        assertEquals(List.of("mccoasters.linker.failed.too_far(64)"), messagesSince(m));
        gameMode(GameType.SURVIVAL);
    }
}
