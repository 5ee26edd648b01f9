/*
 * Drives anchor placement, insertion and breaking through the routes a player uses (item use,
 * packets and block destruction), then checks the server track graph, the client copy, inventories
 * and the chat message keys. Messages are compared by translation key and include only those sent
 * after a count taken before the action. drawn renders the client's copy of an anchor into a
 * scratch buffer, and its vertex count shows whether the anchor is visible.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.Game;
import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.client.TrackAnchorBlockEntityRenderer;
import com.privovo.mccoasters.network.InsertAnchorPacket;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Place an anchor with its item, insert one into a track, break one. */
class AnchorJobsTest {

    /** Vertices the anchor's renderer draws for the client's copy of the anchor at {@code pos}. */
    private static int drawn(BlockPos pos) {
        // A quads buffer in the entity vertex format collects whatever the renderer emits.
        BufferBuilder buf = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        TrackAnchorBlockEntity copy = (TrackAnchorBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
        // The buffer source returns the same builder for every render type, so all parts land in
        // one mesh; the renderer gets a null context and zero for partial tick, light and overlay.
        new TrackAnchorBlockEntityRenderer(null).render(copy, 0f, new PoseStack(), type -> buf, 0, 0);
        MeshData mesh = buf.build();
        // build gives null when nothing was drawn, and that counts as zero vertices.
        return mesh == null ? 0 : mesh.drawState().vertexCount();
    }

    @Test
    void theItemPlacesAnAnchorThatOnlyAToolHolderSees() {
        // Stone ground at y 63; the anchor goes into the cell above it.
        BlockPos ground = stone(new BlockPos(100, 63, 0));
        near(ground);
        hold(new ItemStack(MCCoasters.TRACK_ANCHOR_ITEM.get(), 2));
        useOn(ground, Direction.UP);
        BlockPos at = ground.above();
        assertInstanceOf(TrackAnchorBlockEntity.class, level().getBlockEntity(at));
        // Placing uses up one of the two held items.
        assertEquals(1, player().getMainHandItem().getCount());
        BlockState state = level().getBlockState(at);
        // While the player holds the anchor item, the anchor has a collision shape for that player
        // and the renderer draws it.
        assertFalse(state.getShape(level(), at, CollisionContext.of(player())).isEmpty());
        assertTrue(drawn(at) > 0);
        hold(new ItemStack(Items.STONE));
        // Holding plain stone, the same state gives this player an empty shape and draws nothing,
        // so what the player holds decides whether the anchor can be seen and touched.
        assertTrue(state.getShape(level(), at, CollisionContext.of(player())).isEmpty());
        assertEquals(0, drawn(at));
    }

    @Test
    void theItemInsertsAnAnchorIntoTheTrackUnderTheCursor() {
        // Two linked anchors six blocks apart along z; the insert is expected at their midpoint,
        // (200, 64, -3).
        BlockPos a = anchor(new BlockPos(200, 64, 0)), b = anchor(new BlockPos(200, 64, -6));
        link(a, b);
        // The stone lies west of the track while the player aims over the track, so the test shows
        // that the insert follows the track under the cursor and not the clicked face.
        BlockPos wall = stone(new BlockPos(196, 64, -3));
        stand(new Vec3(203.5, 64, -2.5), new Vec3(200.5, 64.5, -2.5));
        hold(new ItemStack(MCCoasters.TRACK_ANCHOR_ITEM.get()));
        int m = messageCount();
        useOn(wall, Direction.EAST);
        BlockPos mid = new BlockPos(200, 64, -3);
        TrackGraph graph = TrackGraph.get(level());
        // The single link is split into two through the new anchor, and the old direct link is
        // gone.
        assertTrue(graph.contains(a, mid) && graph.contains(mid, b) && !graph.contains(a, b));
        assertTrue(ClientTrackGraph.contains(new TrackConnection(a, mid)));
        assertTrue(player().getMainHandItem().isEmpty());
        // Nothing is placed against the clicked face of the stone.
        assertTrue(level().getBlockState(wall.relative(Direction.EAST)).isAir());
        // Exactly one message, the inserted key, arrives after the recorded count.
        assertEquals(List.of("mccoasters.anchor.inserted"), messagesSince(m));
    }

    @Test
    void breakingAnAnchorDropsItsTrackAndSalvagesItsPieces() {
        BlockPos a = anchor(new BlockPos(300, 64, 0)), b = anchor(new BlockPos(300, 64, -6));
        link(a, b);
        // The colour is read before the break, because the connection is gone afterwards.
        DyeColor color = TrackGraph.get(level()).getColor(new TrackConnection(a, b).canonical());
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // A survival break with the wrench removes the anchor together with its link, on the
        // server and on the client.
        assertTrue(player().gameMode.destroyBlock(b));
        assertTrue(level().getBlockState(b).isAir());
        assertFalse(TrackGraph.get(level()).contains(a, b));
        assertFalse(ClientTrackGraph.contains(new TrackConnection(a, b)));
        List<ItemEntity> drops = level().getEntitiesOfClass(ItemEntity.class, new AABB(b).inflate(1));
        int pieces = drops.stream()
                .filter(e -> e.getItem().is(MCCoasters.TRACK_PIECE_ITEMS.get(color).get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // Three pieces of the link's colour drop within a block of the broken anchor.
        assertEquals(3, pieces);
        // The survival break drops the anchor itself too; picked up, the drops pay for Z's rebuild.
        assertEquals(1, drops.stream().filter(e -> e.getItem().is(MCCoasters.TRACK_ANCHOR_ITEM.get())).count());
        for (ItemEntity e : drops) {
            player().getInventory().add(e.getItem());
            e.discard();
        }
        // Once every drop has been picked up, pressing Z and ticking once rebuilds the link, and
        // the rebuild spends the anchor and all pieces of that colour.
        key(GLFW.GLFW_KEY_Z);
        tick(1);
        assertTrue(TrackGraph.get(level()).contains(a, b));
        assertTrue(player().getInventory().items.stream().noneMatch(s -> s.is(MCCoasters.TRACK_ANCHOR_ITEM.get())
                || s.is(MCCoasters.TRACK_PIECE_ITEMS.get(color).get())));
    }

    /**
     * Sends an insert at `at` that splits the a–b link, with an identity orientation and a zero
     * vector, and returns the message keys that followed.
     */
    private static List<String> insert(BlockPos at, BlockPos a, BlockPos b) {
        int m = messageCount();
        Game.send(new InsertAnchorPacket(at, new Quaternionf(), a, b, new Vector3f()));
        return messagesSince(m);
    }

    @Test
    void anInsertIsRefusedOffItsTrackOnABlockThroughASolidOrUnpaid() {
        BlockPos a = anchor(new BlockPos(400, 64, 0)), b = anchor(new BlockPos(400, 64, -6));
        link(a, b);
        BlockPos mid = new BlockPos(400, 64, -3);
        hold(ItemStack.EMPTY);
        // Survival with an empty hand; the refusals are tried in turn, and the first asks to split
        // a span to z -12, which is not a track.
        assertEquals(List.of("mccoasters.anchor.insert_failed"), insert(mid, a, new BlockPos(400, 64, -12)));
        stone(mid);
        // A solid block stands in the insert cell itself.
        assertEquals(List.of("mccoasters.anchor.insert_failed_occupied"), insert(mid, a, b));
        level().removeBlock(mid, false);
        stone(new BlockPos(400, 64, -1));
        // Stone at z -1 lies between a and mid, so the new a–mid span would pass through a solid.
        assertEquals(List.of("mccoasters.anchor.insert_failed_crosses_solid"), insert(mid, a, b));
        level().removeBlock(new BlockPos(400, 64, -1), false);
        // With the way clear, the only refusal left is the survival cost, as no anchor is held.
        assertEquals(List.of("mccoasters.survival.need_anchor"), insert(mid, a, b));
        // From about 43 blocks away in creative, the insert gives no message and the original link
        // stays, so it is refused without a message.
        stand(new Vec3(400.5, 64, 40.5), Vec3.atCenterOf(mid));
        gameMode(GameType.CREATIVE);
        assertEquals(List.of(), insert(mid, a, b));
        assertTrue(TrackGraph.get(level()).contains(a, b));
        // Survival is restored for the later tests that share the game.
        gameMode(GameType.SURVIVAL);
    }

    @Test
    void aMachinePortStaysAndACreativeBreakSalvagesNothing() {
        BlockPos a = anchor(new BlockPos(500, 64, 0)), b = anchor(new BlockPos(500, 64, -6));
        link(a, b);
        ((TrackAnchorBlockEntity) level().getBlockEntity(a)).setSwitchOwned(true, a.below());
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // A switch-owned anchor cannot be broken, even with the wrench.
        assertFalse(player().gameMode.destroyBlock(a));
        gameMode(GameType.CREATIVE);
        assertTrue(player().gameMode.destroyBlock(b));
        // A creative break of the other end drops nothing, and a is left with no connections.
        assertTrue(level().getEntitiesOfClass(ItemEntity.class, new AABB(b).inflate(1)).isEmpty());
        assertTrue(TrackGraph.get(level()).findConnectionsAt(a).isEmpty());
        gameMode(GameType.SURVIVAL);
    }
}
