/*
 * Checks the steel support tool and the plank saw in survival. Placing a beam between two stone
 * blocks charges pieces by length, the B and G keys step the tool's mode through thickness,
 * ladder, rotate and place, and a sneaking use removes the beam and refunds every piece.
 * supportRefusals checks the refusal messages for too few pieces, too great a distance and a solid
 * block in the way, with nothing charged. setUp places the stone, fills both the server and local
 * player inventories and aims the player, lookAtBeam re-aims at the beam's midpoint, and only
 * asserts that a single beam exists on the client.
 */
package com.privovo.mccoasters.item;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientSupportWrenchThickness;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.WoodType;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Steel support beams with the support tool (place, thickness, ladder, remove), and planks. */
class SupportJobsTest {

    /**
     * Sums stack sizes of the item over the main inventory list only, so off-hand and armour slots
     * are not counted; GuidebookJobsTest uses it too.
     */
    static int count(Player p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    /** Stone at a and b, tool in hand, pieces in both inventories; the player stands beside the gap. */
    static void setUp(BlockPos a, BlockPos b, Item tool, ItemStack pieces) {
        Game.level().setBlock(a, Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        Game.tick(1);
        // Survival mode makes placement charge pieces from the inventory, which the counts below
        // rely on.
        Game.gameMode(GameType.SURVIVAL);
        for (Player p : new Player[] {Game.player(), Game.local()}) {
            // Slot 1 is emptied before the pieces are added.
            p.getInventory().items.set(1, ItemStack.EMPTY);
            // A fresh copy for each player, since adding a stack to an inventory can shrink it and
            // would leave the second player less.
            p.getInventory().add(pieces.copy());
        }
        Game.hold(new ItemStack(tool));
        // Stands 3 blocks east of a and 1 up, level with the midpoint of a and b along z; for a
        // (100, 64, 0) and b (100, 64, 6) that is (103.5, 65, 3.5).
        Game.stand(new Vec3(a.getX() + 3.5, a.getY() + 1, (a.getZ() + b.getZ()) / 2.0 + 0.5), Vec3.atCenterOf(a));
    }

    /** Looks at the middle of the beam that joins the tops of a and b. */
    static void lookAtBeam(BlockPos a, BlockPos b) {
        // The midpoint of the two block centres raised half a block, onto the top faces the beam
        // joins; for the first test that is (100.5, 65, 3.5).
        Vec3 mid = Vec3.atCenterOf(a).add(Vec3.atCenterOf(b)).scale(0.5).add(0, 0.5, 0);
        Game.stand(Game.player().position(), mid);
    }

    static SupportBeam only() {
        assertEquals(1, ClientSupportGraph.getAll().size());
        return ClientSupportGraph.getAll().iterator().next();
    }

    @Test
    void steelBeamPlaceThicknessLadderRemove() {
        Game.host();
        BlockPos a = new BlockPos(100, 64, 0), b = new BlockPos(100, 64, 6);
        Item red = MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(DyeColor.RED).get();
        setUp(a, b, MCCoasters.TRACK_SUPPORT_ITEM.get(), new ItemStack(red, 10));
        // Two clicks on the up faces pick the two ends of the beam.
        Game.useOn(a, Direction.UP);
        Game.useOn(b, Direction.UP);
        SupportBeam beam = only();
        assertEquals(DyeColor.RED, beam.color());
        assertEquals(7, count(Game.player(), red)); // 6 m at 2 m a piece

        Game.key(GLFW.GLFW_KEY_B); // SET_THICKNESS
        Game.tick(1);
        // Looks at open sky, so the use changes the tool's chosen thickness rather than a beam.
        Game.stand(Game.player().position(), new Vec3(110, 70, 3));
        Game.use(); // at nothing: the next thickness
        BeamThickness next = ClientSupportWrenchThickness.get();
        assertNotEquals(beam.thickness(), next);
        lookAtBeam(a, b);
        // Applies the chosen thickness to the beam under the cursor.
        Game.use();
        assertEquals(next, only().thickness());

        Game.key(GLFW.GLFW_KEY_B); // TOGGLE_LADDER
        Game.tick(1);
        // The player is still aimed at the beam from lookAtBeam.
        Game.use();
        assertTrue(only().hasLadder());

        Game.key(GLFW.GLFW_KEY_G);
        Game.key(GLFW.GLFW_KEY_G); // back to PLACE
        Game.tick(1);
        // A sneaking use in place mode removes the beam under the cursor.
        Game.sneak(true);
        Game.use();
        Game.sneak(false);
        assertTrue(ClientSupportGraph.getAll().isEmpty());
        // All 10 pieces are back, because the 3 charged are refunded.
        assertEquals(10, count(Game.player(), red));
    }

    @Test
    void supportRefusals() {
        Game.host();
        BlockPos a = new BlockPos(200, 64, 0), b = new BlockPos(200, 64, 6), far = new BlockPos(200, 64, 40);
        Item blue = MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(DyeColor.BLUE).get();
        // With no pieces the 6 m beam is refused as needing 3, and nothing is placed.
        setUp(a, b, MCCoasters.TRACK_SUPPORT_ITEM.get(), ItemStack.EMPTY);
        int from = Game.messageCount();
        Game.useOn(a, Direction.UP);
        Game.useOn(b, Direction.UP);
        assertEquals(List.of("mccoasters.survival.need_beam(3)"), Game.messagesSince(from));
        // far is 40 blocks from a, past the 32 block limit named in the refusal.
        setUp(a, far, MCCoasters.TRACK_SUPPORT_ITEM.get(), new ItemStack(blue, 64));
        Game.stand(new Vec3(203.5, 65, 0.5), Vec3.atCenterOf(a));
        Game.useOn(a, Direction.UP);
        Game.useOn(far, Direction.UP);
        // Stone at (200, 65, 3) lies on the straight line between the tops of a and b, so the next
        // beam crosses it.
        Game.level().setBlock(a.offset(0, 1, 3), Blocks.STONE.defaultBlockState(), 3);
        Game.useOn(a, Direction.UP);
        Game.useOn(b, Direction.UP);
        // From x 240.5, 40 blocks east of a, these clicks add no message and place nothing, as the
        // list below shows.
        Game.stand(new Vec3(240.5, 65, 0.5), Vec3.atCenterOf(a));
        Game.useOn(a, Direction.UP);
        Game.useOn(a.offset(0, 1, 3), Direction.UP);
        assertEquals(List.of("mccoasters.survival.need_beam(3)", "mccoasters.support.failed.too_far(32)",
                "mccoasters.support.failed.crosses_solid"), Game.messagesSince(from));
        assertTrue(ClientSupportGraph.getAll().isEmpty());
        // All 64 pieces remain, because no refusal charged anything.
        assertEquals(64, count(Game.player(), blue));
    }

    @Test
    void woodenPlankPlaceThicknessLadderRotate() {
        Game.host();
        BlockPos a = new BlockPos(300, 64, 0), b = new BlockPos(300, 64, 6);
        Item oak = MCCoasters.WOODEN_BEAM_ITEMS.get(WoodType.OAK).get();
        setUp(a, b, MCCoasters.PLANK_SAW_ITEM.get(), new ItemStack(oak, 10));
        Game.useOn(a, Direction.UP);
        Game.useOn(b, Direction.UP);
        SupportBeam plank = only();
        assertTrue(plank.isWooden());
        // Six pieces are taken from the 10.
        assertEquals(4, count(Game.player(), oak)); // 6 m at 1 m a piece

        Game.key(GLFW.GLFW_KEY_B); // SET_THICKNESS
        Game.tick(1);
        Game.stand(Game.player().position(), new Vec3(310, 70, 3));
        Game.use(); // at nothing: the next thickness
        BeamThickness next = ClientSupportWrenchThickness.get();
        assertNotEquals(plank.thickness(), next);
        lookAtBeam(a, b);
        Game.use();
        assertEquals(next, only().thickness());

        Game.key(GLFW.GLFW_KEY_B); // TOGGLE_LADDER
        Game.tick(1);
        Game.use();
        assertTrue(only().hasLadder());

        Game.key(GLFW.GLFW_KEY_B); // ROTATE
        Game.tick(1);
        Game.use();
        // Two rotate uses roll the plank twice by the snap angle.
        Game.use();
        assertEquals(2 * Config.rotationSnapDegrees, only().roll(), 1e-4);

        Game.key(GLFW.GLFW_KEY_B); // PLACE
        Game.tick(1);
        Game.sneak(true);
        // A sneaking use removes the plank and refunds all 10 pieces.
        Game.use();
        Game.sneak(false);
        assertTrue(ClientSupportGraph.getAll().isEmpty());
        assertEquals(10, count(Game.player(), oak));
    }
}
