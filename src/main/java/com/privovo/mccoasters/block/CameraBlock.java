package com.privovo.mccoasters.block;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.item.PhotoLinkerItem;
import com.privovo.mccoasters.network.ClearPhotoPacket;
import com.privovo.mccoasters.network.OpenCameraScreenPacket;
import com.privovo.mccoasters.network.RenderCameraPacket;
import com.privovo.mccoasters.track.PhotoStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Ride camera. Its lens looks along {@code FACING} (toward the player who placed it), turned by the
 * block entity's yaw offset and pitch. Right-click opens its screen; a rising redstone edge asks the
 * nearest player within {@link Config#photoMaxRenderDistance} to render the shot, which comes back
 * as an upload. Removing it forgets its photo, so a replaced camera starts blank.
 */
public class CameraBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Distance of the lens from the block centre, just outside the block so it does not see itself. */
    private static final double LENS_OUT = 0.6;

    public CameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite the way the placer looks, so the lens faces back toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CameraBlockEntity(pos, state);
    }

    /**
     * The lens position: the block centre pushed out along {@code facing}. Shared by the shot
     * request and the camera screen's preview, so both look from the same point.
     */
    public static Vec3 captureEye(BlockPos pos, Direction facing) {
        return Vec3.atCenterOf(pos).add(facing.getStepX() * LENS_OUT, 0.0, facing.getStepZ() * LENS_OUT);
    }

    /** Minecraft yaw (degrees) of a camera facing {@code facing}, turned by {@code yawOffset}. */
    public static float captureYaw(Direction facing, float yawOffset) {
        // toYRot gives SOUTH 0, WEST 90, NORTH 180 and EAST 270; the sum is not wrapped.
        return facing.toYRot() + yawOffset;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With the photo linker in hand the click selects this camera (the item's useOn) instead.
        if (player.getMainHandItem().getItem() instanceof PhotoLinkerItem) return InteractionResult.PASS;
        // The screen opens when the server's packet arrives.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // A camera whose block entity is missing has no settings to show.
        if (!(level.getBlockEntity(pos) instanceof CameraBlockEntity be)) return InteractionResult.PASS;
        // The packet carries the current settings, which the screen starts its sliders from.
        PacketDistributor.sendToPlayer(sp, new OpenCameraScreenPacket(pos, be.getPitch(), be.getYawOffset(), be.getFov()));
        return InteractionResult.CONSUME;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        // Shots are taken on the server only; the client ignores redstone changes.
        if (!(level instanceof ServerLevel sl) || !(level.getBlockEntity(pos) instanceof CameraBlockEntity be)) return;
        // Any neighbour change lands here, so only an unpowered-to-powered change takes a shot;
        // staying powered or losing power takes none.
        if (!be.risingEdge(sl.hasNeighborSignal(pos))) return;
        Direction facing = state.getValue(FACING);
        Vec3 eye = captureEye(pos, facing);
        // The nearest player in range renders the shot; with nobody in range it is skipped.
        ServerPlayer shooter = null;
        // Squared, to compare with distanceToSqr; a player exactly at the limit still counts.
        double best = (double) Config.photoMaxRenderDistance * Config.photoMaxRenderDistance;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceToSqr(eye);
            if (d <= best) {
                best = d;
                shooter = p;
            }
        }
        if (shooter == null) return;
        // The shooter's client renders the view and uploads the photo for this camera position.
        be.awaitShot(shooter.getUUID());
        PacketDistributor.sendToPlayer(shooter, new RenderCameraPacket(pos, eye.x, eye.y, eye.z,
                captureYaw(facing, be.getYawOffset()), be.getPitch(), be.getFov(), Config.photoResolution));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change that keeps the block, such as a new FACING, keeps the photo. Screens linked to
        // this position keep their link and show nothing until a new photo arrives.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            PhotoStore.get(sl).remove(pos);
            PacketDistributor.sendToAllPlayers(new ClearPhotoPacket(pos.immutable()));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
