package com.privovo.mccoasters.block;

import com.privovo.mccoasters.item.CoasterTools;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.RemoveConnectionPacket;
import com.privovo.mccoasters.network.RemoveSupportPacket;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.PlayerEditingState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * A track control point. All its data lives in {@link TrackAnchorBlockEntity}, so the default state
 * is its only state. It is invisible and intangible in play: its renderer draws it, and only a
 * player holding a coaster tool can target it, and then breaks it at once. Machine ports (switch
 * owned) have no destroy progress, so a survival player cannot break them. Its removal, however
 * caused, drops its track connections and support beams from the graphs and tells the clients.
 */
public class TrackAnchorBlock extends Block implements EntityBlock {

    /** Made once, by the mod's block registry; its properties give the hardness used without a tool. */
    public TrackAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrackAnchorBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // A new anchor starts with the heading of the aim the player last gave an anchor. Only the
        // yaw is kept, so it starts level; with no placer or no earlier aim it keeps the default.
        Quaternionf last = placer == null ? null : PlayerEditingState.getLastPlacementOrientation(placer.getUUID());
        if (last != null && level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(new Quaternionf().rotationY(PlayerEditingState.extractYaw(last)));
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and ray picks see the anchor only for a player holding a coaster tool.
        return context instanceof EntityCollisionContext ec && ec.getEntity() instanceof Player p
                && CoasterTools.holding(p) ? Shapes.block() : Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty for everyone, tool in hand or not, so players and mobs walk through an anchor.
        return Shapes.empty();
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Machine ports are locked: break the controller to remove the machine.
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be && be.isSwitchOwned()) return 0.0F;
        // A coaster tool in either hand breaks it in one hit; without one it takes its hardness.
        return CoasterTools.holding(player) ? 1.0F : super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // A piston scraps the anchor; onRemove still cleans the graphs.
        return PushReaction.DESTROY;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real removal or replacement cleans up, and only on the server, which owns the graphs.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            removeFromGraphs(sl, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Drops every track connection at {@code pos} with its beams, the beams on the block itself and its
     * layout stamps, after clearing the measured stats of its coaster.
     */
    private static void removeFromGraphs(ServerLevel sl, BlockPos pos) {
        // Measured stats go first, while the anchor still joins its coaster together.
        RideStats.get(sl).invalidate(sl, pos);
        SupportGraph supports = SupportGraph.get(sl);
        for (TrackConnection c : TrackGraph.get(sl).removeAllInvolving(pos)) {
            PacketDistributor.sendToAllPlayers(new RemoveConnectionPacket(c));
            // The connection is already out of the graph, so wooden supports near its curve get
            // masks without it.
            WoodenSupportMask.refreshNearConnection(sl, c);
            for (SupportBeam beam : supports.removeAllInvolvingConnection(c)) {
                PacketDistributor.sendToAllPlayers(new RemoveSupportPacket(beam));
            }
        }
        for (SupportBeam beam : supports.removeAllInvolvingBlock(pos)) {
            PacketDistributor.sendToAllPlayers(new RemoveSupportPacket(beam));
        }
        // Its layout stamps go too (undo captured them at the break), so an anchor placed here later
        // starts clean; the clients hear of it only when there were any.
        if (CoasterLayouts.get(sl).removeAnchor(pos)) {
            ModNetwork.broadcastLayoutTypes(sl);
        }
    }
}
