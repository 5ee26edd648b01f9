/*
 * Drives scenery blocks through a hosted game: each test starts a host, picks a game mode, lays
 * the stone or anchors it needs with setBlock, then places items or uses tools by right-clicking
 * block faces as the player would. Most checks read the server level through at, but fence arms
 * and support masks are read from the client level's copy, so the order of tool use, packets and
 * ticks before those reads matters. The placement helper also proves, by the held count, that each
 * item was used.
 */
package com.privovo.mccoasters.block;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import com.privovo.mccoasters.network.ConnectSupportPacket;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.WoodType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Scenery blocks placed from their items, fences toggled by the tools, wooden supports cut away. */
class SceneryJobsTest {

    /**
     * Reads the server level; checks of synced data go through Minecraft.getInstance().level
     * instead.
     */
    static BlockState at(BlockPos p) { return Game.level().getBlockState(p); }

    /** Holds one of the item and right-clicks the face of the block at pos, as a survival player. */
    static void place(Item item, BlockPos pos, Direction face) {
        // Two are held so that one successful placement leaves exactly one in hand; the count
        // check after the click fails if nothing was placed.
        Game.hold(new ItemStack(item, 2));
        Game.useOn(pos, face);
        assertEquals(1, Game.player().getMainHandItem().getCount());
    }

    @Test
    void steelBlocksPlatformsStairsAndFooters() {
        Game.host();
        Game.gameMode(GameType.SURVIVAL);
        BlockPos base = new BlockPos(100, 64, 0);
        Game.level().setBlock(base, Blocks.STONE.defaultBlockState(), 3);
        Game.stand(new Vec3(100.5, 65, 4.5), Vec3.atCenterOf(base)); // facing north
        place(MCCoasters.STEEL_BLOCK_ITEMS.get(DyeColor.RED).get(), base, Direction.UP);
        assertSame(MCCoasters.STEEL_BLOCKS.get(DyeColor.RED).get(), at(base.above()).getBlock());
        // The game reads an item's tint as ARGB, so the dyed item is tinted opaque, or it would not be seen.
        ItemStack steel = new ItemStack(MCCoasters.STEEL_BLOCK_ITEMS.get(DyeColor.RED).get());
        assertEquals(0xFF, Minecraft.getInstance().getItemColors().getColor(steel, 0) >>> 24);
        // Broken in survival, it comes back as its item where it stood.
        assertTrue(Game.player().gameMode.destroyBlock(base.above()));
        // Looks only inside the one-block box where the steel block stood for a dropped item
        // entity of the same red steel item.
        assertTrue(Game.level().getEntitiesOfClass(ItemEntity.class, new AABB(base.above())).stream()
                .anyMatch(e -> e.getItem().is(MCCoasters.STEEL_BLOCK_ITEMS.get(DyeColor.RED).get())));
        // Clicking the east face of base puts this platform at base+east; the next click on its
        // top face stacks a second platform above it.
        place(MCCoasters.STEEL_PLATFORM_ITEMS.get(DyeColor.RED).get(), base, Direction.EAST);
        place(MCCoasters.STEEL_PLATFORM_ITEMS.get(DyeColor.RED).get(), base.relative(Direction.EAST), Direction.UP);
        assertEquals(Direction.EAST, at(base.relative(Direction.EAST)).getValue(SteelPlatformBlock.FACING));
        assertEquals(Direction.EAST, at(base.relative(Direction.EAST).above()).getValue(SteelPlatformBlock.FACING)); // flush with the first
        // The player faces north, so this stair takes the player's facing, while the platforms
        // above took the clicked face or the platform below.
        place(MCCoasters.STEEL_PLATFORM_STAIR_ITEMS.get(DyeColor.RED).get(), base, Direction.WEST);
        assertEquals(Direction.NORTH, at(base.relative(Direction.WEST)).getValue(StairBlock.FACING));
        place(MCCoasters.CONCRETE_FOOTER_ITEMS.get(DyeColor.RED).get(), base, Direction.SOUTH);
        assertSame(MCCoasters.CONCRETE_FOOTERS.get(DyeColor.RED).get(), at(base.relative(Direction.SOUTH)).getBlock());
        // The footer lands south of base, between base and the player, and its shape is smaller
        // than a full cube.
        assertFalse(at(base.relative(Direction.SOUTH)).getShape(Game.level(), base.relative(Direction.SOUTH)).isFullBlock());
    }

    @Test
    void fencesConnectAndToolsToggleTheirArms() {
        Game.host();
        Game.gameMode(GameType.SURVIVAL);
        // f1 and f2 sit side by side, f2 one block east, each on its own stone.
        BlockPos ground = new BlockPos(200, 64, 0), f1 = ground.above(), f2 = f1.relative(Direction.EAST);
        Game.level().setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(ground.relative(Direction.EAST), Blocks.STONE.defaultBlockState(), 3);
        // Standing at x=201 puts the player on the seam between the two fences.
        Game.stand(new Vec3(201, 65, 4.5), Vec3.atCenterOf(f1));
        place(MCCoasters.STEEL_FENCE_ITEMS.get(DyeColor.RED).get(), ground, Direction.UP);
        place(MCCoasters.ROPE_FENCE_WOOD_ITEMS.get("oak").get(), ground.relative(Direction.EAST), Direction.UP);
        // A steel fence and an oak rope fence join each other, so the arms link across fence
        // kinds.
        assertTrue(at(f1).getValue(ToggleableFenceBlock.EAST));
        assertTrue(at(f2).getValue(ToggleableFenceBlock.WEST));
        Game.hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // The wrench on f1's east face removes the east arm and records it as manual.
        Game.useOn(f1, Direction.EAST);
        assertFalse(at(f1).getValue(ToggleableFenceBlock.EAST));
        assertTrue(at(f1).getValue(ToggleableFenceBlock.EAST_MANUAL));
        // The support item on f2's north face and the saw on its south face leave both arms set,
        // though no neighbour stands north or south of it.
        Game.hold(new ItemStack(MCCoasters.TRACK_SUPPORT_ITEM.get()));
        Game.useOn(f2, Direction.NORTH);
        Game.hold(new ItemStack(MCCoasters.PLANK_SAW_ITEM.get()));
        Game.useOn(f2, Direction.SOUTH);
        // Read from the client level, so the toggles must already have reached the client copy.
        BlockState rope = Minecraft.getInstance().level.getBlockState(f2);
        assertTrue(rope.getValue(ToggleableFenceBlock.NORTH) && rope.getValue(ToggleableFenceBlock.SOUTH));
        // An automatic side follows its neighbour; a toggled one keeps its arm.
        Game.level().setBlock(f1.relative(Direction.NORTH), Blocks.STONE.defaultBlockState(), 3);
        // Placing then removing the stone gives f2 two neighbour updates, and its saw-set south
        // arm must outlast the removal.
        Game.level().setBlock(f2.relative(Direction.SOUTH), Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(f2.relative(Direction.SOUTH), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(at(f1).getValue(ToggleableFenceBlock.NORTH) && at(f2).getValue(ToggleableFenceBlock.SOUTH));
    }

    @Test
    void woodenSupportsAreCutAwayByTrackAndPlanks() {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        // Worked positions: the track runs from (300,70,0) to (300,70,-4) with a support at
        // (300,70,-2) on its path; the beam joins the tops of stones at z 0 and -4 and passes the
        // support at (304,65,-2).
        BlockPos a = new BlockPos(300, 70, 0), b = a.offset(0, 0, -4), underTrack = a.offset(0, 0, -2);
        BlockPos s1 = new BlockPos(304, 64, 0), s2 = s1.offset(0, 0, -4), underPlank = s1.offset(0, 1, -2);
        Game.level().setBlock(a, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        Game.level().setBlock(b, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        Game.level().setBlock(s1, Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(s2, Blocks.STONE.defaultBlockState(), 3);
        Game.level().setBlock(underTrack, MCCoasters.WOODEN_SUPPORTS.get("oak").get().defaultBlockState(), 3);
        Game.level().setBlock(underPlank, MCCoasters.WOODEN_SUPPORTS.get("oak").get().defaultBlockState(), 3);
        Game.tick(1);
        // The player stands at (302.5,66,-1.5), between the track and the beam.
        Game.stand(new Vec3(302.5, 66, -1.5), Vec3.atCenterOf(a));
        Game.send(new ConnectAnchorsPacket(a, b, DyeColor.RED));
        Game.send(new ConnectSupportPacket(new SupportEndpoint.BlockEndpoint(s1, Direction.UP),
                new SupportEndpoint.BlockEndpoint(s2, Direction.UP), BeamThickness.MEDIUM, DyeColor.GRAY,
                BeamMaterial.WOODEN, WoodType.OAK, 0f));
        // The loop reads the client's block entities, so one tick passes first for their masks to
        // arrive.
        Game.tick(1);
        for (BlockPos p : new BlockPos[] {underTrack, underPlank}) {
            WoodenSupportBlockEntity copy = (WoodenSupportBlockEntity) Minecraft.getInstance().level.getBlockEntity(p);
            // The position in the message tells which of the two supports kept an uncut mask.
            assertTrue(WoodenSupportMask.anyCut(copy.mask()), p.toShortString());
            // The shape comes from the server state, which must shrink once part of the support is
            // cut away.
            assertFalse(at(p).getShape(Game.level(), p).isFullBlock());
        }
    }
}
