package com.privovo.mccoasters.block;

import com.privovo.mccoasters.entity.CartHitbox;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.network.OpenSensorScreenPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Sensor mount that flushes against one of the six faces of another block and
 * scans the region in front of it for coaster carts.
 *
 * <p>The block's {@code FACING} property names the side it's attached to (mount
 * orientation); its detection window is the block entity's window-depth region
 * extending outward from that face. Default {@code FACING = UP} mounts on top
 * of a block and detects above; right-click opens the sensor config screen.
 *
 * <p>The block entity's {@code signal} integer is published via
 * {@code getSignal()}; the block calls {@code updateNeighborsAt} only when the
 * signal changes.
 */
public class TrackSensorBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Visual slab thickness from the mounted face, in blocks. */
    private static final double SLAB_THICKNESS = 5.0 / 16.0;

    public TrackSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(WATERLOGGED, Boolean.FALSE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, WATERLOGGED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrackSensorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Mount on whatever face the player clicked. Players placing on the
        // floor (clicked face UP) get a sensor whose window looks upward; on a
        // wall (clicked face NORTH) the sensor mounts on that wall and looks
        // NORTH.
        Direction facing = context.getClickedFace();
        // Only Fluids.WATER waterlogs; flowing water has a different fluid type.
        FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(WATERLOGGED, fluid.getType() == Fluids.WATER);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Server opens the sensor config screen.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof TrackSensorBlockEntity be)) return InteractionResult.PASS;

        // Sends the current mode and depth so the screen opens showing the stored values.
        PacketDistributor.sendToPlayer(serverPlayer,
                new OpenSensorScreenPacket(pos, be.getMode(), be.getWindowDepth()));
        return InteractionResult.CONSUME;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Indexed by Direction ordinal, the same key computeShapes fills.
        return SHAPES[state.getValue(FACING).ordinal()];
    }

    /**
     * Static fields initialise in textual order. computeShapes reads only SLAB_THICKNESS, which is
     * declared above, so this line may sit before the pads.
     */
    private static final VoxelShape[] SHAPES = computeShapes();

    /** Tight perpendicular pad around the cell so adjacent-cell carts can still be caught. */
    private static final double PERP_PAD = 0.25;
    /** Pad on the back face — small extra reach behind the mount face. */
    private static final double BACK_PAD = 0.25;

    /** Floor for the search radius used when counting a train's carts. */
    private static final double SEARCH_RADIUS_MIN = 20.0;

    private static VoxelShape[] computeShapes() {
        VoxelShape[] out = new VoxelShape[Direction.values().length];
        for (Direction d : Direction.values()) {
            // The slab sits against the mounted block. UP (placed on a floor) keeps the bottom 5
            // px, EAST (placed on a block's east face) keeps the west 5 px, and likewise for the
            // other faces.
            double minX = 0, maxX = 1, minY = 0, maxY = 1, minZ = 0, maxZ = 1;
            switch (d) {
                case UP    -> maxY = SLAB_THICKNESS;
                case DOWN  -> minY = 1 - SLAB_THICKNESS;
                case NORTH -> minZ = 1 - SLAB_THICKNESS;
                case SOUTH -> maxZ = SLAB_THICKNESS;
                case EAST  -> maxX = SLAB_THICKNESS;
                case WEST  -> minX = 1 - SLAB_THICKNESS;
            }
            out[d.ordinal()] = Shapes.box(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return out;
    }

    // ---- Waterlog plumbing --------------------------------------------------

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    @SuppressWarnings("deprecation")
    public PushReaction getPistonPushReaction(BlockState state) {
        // Sensors are mounted on the world; pistons can't reposition them.
        return PushReaction.BLOCK;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Same value on all six sides. Returns 0 when the block entity is missing or of another
        // type.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TrackSensorBlockEntity sensor) {
            return sensor.getSignal();
        }
        return 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direct signal equals the weak one, so blocks adjacent to the sensor are strongly
        // powered at the same strength.
        return getSignal(state, level, pos, direction);
    }

    // ---- Server tick -------------------------------------------------------

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is handed out on the client, so the ServerLevel cast below always holds.
        if (level.isClientSide) return null;
        // Only the sensor's own block entity type gets the ticker.
        if (type != MCCoastersBlockEntities.TRACK_SENSOR.get()) return null;
        return (lvl, pos, blockState, be) -> {
            if (be instanceof TrackSensorBlockEntity sensor) {
                tickServer((ServerLevel) lvl, pos, blockState, sensor);
            }
        };
    }

    private static void tickServer(ServerLevel level, BlockPos pos, BlockState state, TrackSensorBlockEntity be) {
        AABB window = detectionWindow(pos, state.getValue(FACING), be.getWindowDepth());
        // Query by class — no need to pre-filter by train (we need ALL carts to
        // group by train for TRAIN_LENGTH).
        List<CoasterCarEntity> carts = level.getEntitiesOfClass(
                CoasterCarEntity.class, window, e -> !e.isRemoved());

        int newSignal = computeSignal(level, be.getMode(), window, carts);
        // Neighbours are notified only on a change, so ticks where the signal stays the same cost
        // no redstone updates.
        if (be.updateSignal(newSignal)) {
            level.updateNeighborsAt(pos, state.getBlock());
            for (Direction d : Direction.values()) {
                level.updateNeighborsAt(pos.relative(d), state.getBlock());
            }
        }
    }

    /**
     * Compute the detection window AABB: a region {@code depth} blocks deep
     * starting at the slab's outer face, padded by {@link #PERP_PAD} on the
     * perpendicular axes and by {@link #BACK_PAD} behind its start.
     */
    private static AABB detectionWindow(BlockPos pos, Direction facing, int depth) {
        // Block-space bounds of the SENSOR cell.
        double cellMinX = pos.getX(),     cellMinY = pos.getY(),     cellMinZ = pos.getZ();
        double cellMaxX = pos.getX() + 1, cellMaxY = pos.getY() + 1, cellMaxZ = pos.getZ() + 1;

        // Default extents: the sensor cell extended on every axis by PERP_PAD.
        double minX = cellMinX - PERP_PAD, maxX = cellMaxX + PERP_PAD;
        double minY = cellMinY - PERP_PAD, maxY = cellMaxY + PERP_PAD;
        double minZ = cellMinZ - PERP_PAD, maxZ = cellMaxZ + PERP_PAD;

        // Along the facing axis, the window starts at the slab's outer face, which replaces
        // PERP_PAD on that axis only.
        switch (facing) {
            case UP -> {
                // For example, pos (0,64,0), UP, depth 2 gives Y 64.3125..66.3125, then BACK_PAD
                // lowers the floor to 64.0625. X and Z stay at -0.25..1.25.
                minY = cellMinY + SLAB_THICKNESS;
                maxY = minY + depth;
                // Extend DOWN by BACK_PAD behind the slab face.
                minY -= BACK_PAD;
            }
            case DOWN -> {
                maxY = cellMaxY - SLAB_THICKNESS;
                minY = maxY - depth;
                maxY += BACK_PAD;
            }
            case NORTH -> {
                maxZ = cellMaxZ - SLAB_THICKNESS;
                minZ = maxZ - depth;
                maxZ += BACK_PAD;
            }
            case SOUTH -> {
                minZ = cellMinZ + SLAB_THICKNESS;
                maxZ = minZ + depth;
                minZ -= BACK_PAD;
            }
            case EAST -> {
                minX = cellMinX + SLAB_THICKNESS;
                maxX = minX + depth;
                minX -= BACK_PAD;
            }
            case WEST -> {
                maxX = cellMaxX - SLAB_THICKNESS;
                minX = maxX - depth;
                maxX += BACK_PAD;
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Per-cart detection AABB, built from the cart's position and render
     * orientation.
     */
    private static AABB cartDetectionAabb(CoasterCarEntity cart) {
        return CartHitbox.worldAabb(
                new Vec3(cart.getX(), cart.getY(), cart.getZ()),
                cart.renderOrientation(),
                CartHitbox.HitboxShape.STANDARD_2X2);
    }

    /**
     * Walk the carts in the window once, group by train (lead UUID), and
     * compute the signal for the active mode.
     *
     * <p>{@link OutputMode#BOOLEAN} early-exits on the first matching cart.
     * {@link OutputMode#TRAIN_LENGTH} counts every living cart of each
     * intersecting train once. {@link OutputMode#SPEED} uses the speed of the
     * first intersecting cart.
     */
    private static int computeSignal(ServerLevel level, OutputMode mode, AABB window, List<CoasterCarEntity> carts) {
        int totalLength = 0;
        Set<UUID> trainsSeen = new HashSet<>();
        boolean haveSpeed = false;
        float firstSpeed = 0f;

        for (CoasterCarEntity cart : carts) {
            // Being inside the queried window is not enough; the cart's oriented hitbox must also
            // overlap it.
            if (!cartDetectionAabb(cart).intersects(window)) continue;
            UUID trainId = cart.leadUuid();

            // TRAIN_LENGTH: count every car of every intersecting train, once.
            if (trainsSeen.add(trainId)) {
                // Counts every living cart of the train, including carts outside the window. A
                // train is counted once however many of its carts overlap.
                totalLength += countLivingCartsInTrain(level, trainId);
            }

            // SPEED: capture the first intersecting cart's speed, no compare.
            if (!haveSpeed) {
                // The sign is dropped, so a train moving backwards reads the same speed.
                firstSpeed = Math.abs(cart.pathSnapshot().velocity());
                haveSpeed = true;
            }

            if (mode == OutputMode.BOOLEAN) {
                // The first intersecting cart is enough.
                return 15;
            }
        }

        return switch (mode) {
            case BOOLEAN      -> totalLength > 0 ? 15 : 0;
            // For example, two overlapping trains of 4 and 7 carts give 11, while 20 carts clamp
            // to 15.
            case TRAIN_LENGTH -> Math.min(15, totalLength);
            // Speed rounds to the nearest integer: 7.6 gives 8, and anything from 14.5 up gives
            // 15. With no overlapping cart the result is 0.
            case SPEED        -> haveSpeed ? Math.min(15, Math.round(firstSpeed)) : 0;
        };
    }

    /**
     * Count this train's living carts via a class query bounded by the lead's
     * own AABB inflated by at least {@link #SEARCH_RADIUS_MIN}, or by a reach
     * derived from the lead's {@code trainLength()} when larger.
     */
    private static int countLivingCartsInTrain(ServerLevel level, UUID leadUuid) {
        Entity lead = level.getEntity(leadUuid);
        AABB searchBox;
        if (lead != null) {
            double reach = SEARCH_RADIUS_MIN;
            // Reach examples: trainLength 20 gives 20 * 1.25 + 8 = 33, while trainLength 8 gives
            // 18, so the 20 floor applies.
            if (lead instanceof CoasterCarEntity leadCart) {
                // Reach covers a full train's spatial extent with a margin.
                reach = Math.max(reach, leadCart.trainLength() * 1.25 + 8.0);
            }
            searchBox = lead.getBoundingBox().inflate(reach);
        } else {
            // Lead isn't loaded — fall back to a wide scan filtered by UUID.
            searchBox = new AABB(-1_000_000, -1_000_000, -1_000_000, 1_000_000, 1_000_000, 1_000_000);
        }
        // Matches by lead UUID inside the box only, so carts of the train beyond the box are not
        // counted.
        return level.getEntitiesOfClass(CoasterCarEntity.class, searchBox,
                c -> !c.isRemoved() && leadUuid.equals(c.leadUuid())).size();
    }
}
