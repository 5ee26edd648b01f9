/*
 * Checks that a held paint item recolours a track connection and a support beam, and that a wood
 * veneer item re-skins a wooden-type connection, a wooden plank beam and a placed wooden support
 * block while refusing steel-style track. trackAndBeam builds the shared scene on the server
 * through packets. Results are mostly read back from the client graphs and client level, so those
 * checks also cover the update reaching the client. Each use is aimed by standing the player at a
 * point and looking at a target, so the positions decide what gets hit.
 */
package com.privovo.mccoasters.item;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.ConnectAnchorsPacket;
import com.privovo.mccoasters.network.ConnectSupportPacket;
import com.privovo.mccoasters.network.SetLayoutTypePacket;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.WoodType;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Paint a track connection or a beam; re-skin a connection, a plank or a wooden support block. */
class PaintVeneerJobsTest {

    /** Two linked anchors at x (the second 4 blocks north) and a beam of the material 3 blocks east of them. */
    static TrackConnection trackAndBeam(int x, BeamMaterial material) {
        Game.host();
        Game.gameMode(GameType.CREATIVE);
        // The anchors sit at y 70 and the stone pads at y 64, 3 blocks east, so a look aimed at
        // one misses the other; for x 100 the pads are (103, 64, 0) and (103, 64, -4).
        BlockPos a = new BlockPos(x, 70, 0), b = a.offset(0, 0, -4), s1 = new BlockPos(x + 3, 64, 0), s2 = s1.offset(0, 0, -4);
        // Flag 3 both updates neighbours and sends the change to clients.
        for (BlockPos p : List.of(a, b)) Game.level().setBlock(p, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
        for (BlockPos p : List.of(s1, s2)) Game.level().setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Game.tick(1);
        Game.stand(new Vec3(x + 1.5, 66, -1.5), Vec3.atCenterOf(a));
        Game.send(new ConnectAnchorsPacket(a, b, DyeColor.RED));
        // The beam joins the up faces of both pads; grey and oak are chosen so that blue paint and
        // spruce veneer are each a visible change.
        Game.send(new ConnectSupportPacket(new SupportEndpoint.BlockEndpoint(s1, Direction.UP),
                new SupportEndpoint.BlockEndpoint(s2, Direction.UP), BeamThickness.MEDIUM, DyeColor.GRAY, material,
                WoodType.OAK, 0f));
        // The canonical form gives one key for the pair whichever end is named first, so lookups
        // by it match the stored connection.
        return new TrackConnection(a, b).canonical();
    }

    /**
     * Finds the beam whose first endpoint lies at x + 3, the pad column of trackAndBeam(x); it
     * casts endpoint a to a block endpoint and throws if no such beam has reached the client.
     */
    static SupportBeam beamAt(int x) {
        return ClientSupportGraph.getAll().stream()
                .filter(s -> ((SupportEndpoint.BlockEndpoint) s.a()).pos().getX() == x + 3).findFirst().orElseThrow();
    }

    @Test
    void paintTrackAndBeam() {
        TrackConnection c = trackAndBeam(100, BeamMaterial.STEEL);
        Game.hold(new ItemStack(MCCoasters.PAINT_ITEMS.get(DyeColor.BLUE).get()));
        // Aims at (100.5, 70.5, -1.5), a point on the track between the anchors at z 0 and z -4,
        // not at either anchor block.
        Game.stand(new Vec3(101.5, 69, -1.5), new Vec3(100.5, 70.5, -1.5));
        Game.use();
        assertEquals(DyeColor.BLUE, ClientTrackGraph.getColor(c));
        // The server graph holds the new colour as well as the client graph.
        assertEquals(DyeColor.BLUE, TrackGraph.get(Game.level()).getColor(c));
        // Aims at the top of the beam midway between the two pads, below the track line.
        Game.stand(new Vec3(101.5, 66, -1.5), new Vec3(103.5, 65, -1.5));
        Game.use();
        assertEquals(DyeColor.BLUE, beamAt(100).color());
        // Looks up and away into open air, so the use hits neither track nor beam and the last
        // chat message is the miss key.
        Game.stand(new Vec3(101.5, 66, -1.5), new Vec3(101.5, 80, 10));
        Game.use();
        assertEquals("mccoasters.paint.miss", Game.local().receivedMessages().get(Game.local().receivedMessages().size() - 1).getString());
    }

    @Test
    void veneerTrackPlankAndSupportBlock() {
        TrackConnection c = trackAndBeam(200, BeamMaterial.WOODEN);
        // The layout is switched to a wooden coaster type because the steel case below shows that
        // veneer is refused on steel-style track.
        Game.send(new SetLayoutTypePacket(c.a(), CoasterType.MEDIUM_WOODEN));
        Game.hold(new ItemStack(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.SPRUCE).get()));
        Game.stand(new Vec3(201.5, 69, -1.5), new Vec3(200.5, 70.5, -1.5));
        Game.use();
        assertEquals(WoodType.SPRUCE, ClientTrackGraph.getWood(c));
        Game.stand(new Vec3(201.5, 66, -1.5), new Vec3(203.5, 65, -1.5));
        Game.use();
        assertEquals(WoodType.SPRUCE, beamAt(200).wood());
        // At x 210 the post is clear of the track and beam, which span x 200 to 203.
        BlockPos post = new BlockPos(210, 64, 0);
        Game.level().setBlock(post, MCCoasters.WOODEN_SUPPORTS.get("oak").get().defaultBlockState(), 3);
        Game.tick(1);
        Game.stand(new Vec3(212.5, 64, 0.5), Vec3.atCenterOf(post));
        // Clicks the east face, the side the player stands on at x 212.5.
        Game.useOn(post, Direction.EAST);
        // Reads from the client level, so the swap to the spruce support block has also reached
        // the client.
        assertSame(MCCoasters.WOODEN_SUPPORTS.get("spruce").get(), Minecraft.getInstance().level.getBlockState(post).getBlock());
        // Steel-style track takes no veneer.
        TrackConnection steel = trackAndBeam(300, BeamMaterial.STEEL);
        Game.hold(new ItemStack(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.SPRUCE).get()));
        Game.stand(new Vec3(301.5, 69, -1.5), new Vec3(300.5, 70.5, -1.5));
        // Only messages after this count are compared, so the earlier successful uses do not show
        // up.
        int from = Game.messageCount();
        Game.use();
        assertEquals(List.of("mccoasters.veneer.not_wooden"), Game.messagesSince(from));
        // Only the absence of spruce matters, so no exact wood is asserted.
        assertNotEquals(WoodType.SPRUCE, ClientTrackGraph.getWood(steel));
    }
}
