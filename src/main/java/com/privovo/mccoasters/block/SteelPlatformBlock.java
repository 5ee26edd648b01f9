/*
 * A waterloggable thin plate block whose FACING state selects one of six precomputed shapes, each
 * one sixteenth of a block thick. Placement takes the clicked face as the facing, copies the
 * facing of a platform it is placed against, and marks the block waterlogged when the target space
 * holds a water source. The shapes are built once into a static array indexed by direction
 * ordinal, which getShape reads. While waterlogged, every shape update schedules a water tick so
 * the water keeps behaving as fluid.
 */
package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Steel platform — a thin plate that clips to a single face of a
 * support block. Waterloggable.
 *
 * <p>FACING semantic: clicking the top of a block leaves the
 * platform facing UP (plate lying against the block below).
 * Attaching to a platform face copies its facing so chains of
 * platforms run flush.</p>
 */
public class SteelPlatformBlock extends Block implements SimpleWaterloggedBlock {
    /**
     * FACING points away from the support: UP means the plate lies at the bottom of its cell,
     * against the block below.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Plate thickness. */
    private static final double THICKNESS = 1.0 / 16.0;

    public SteelPlatformBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is facing UP and dry; placement overrides both.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(WATERLOGGED, Boolean.FALSE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Both properties must be registered here for the setValue calls in the constructor and
        // placement to work.
        builder.add(FACING, WATERLOGGED);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points away from the clicked block, so clicking a block's top gives UP.
        Direction facing = ctx.getClickedFace();
        // Stepping back opposite the clicked face from the placement position reaches the block
        // that was clicked.
        BlockPos against = ctx.getClickedPos().relative(ctx.getClickedFace().getOpposite());
        BlockState support = ctx.getLevel().getBlockState(against);
        // Copying the facing keeps chains flush: clicking the east side of an UP platform yields
        // another UP plate, not an EAST one.
        if (support.getBlock() instanceof SteelPlatformBlock) {
            facing = support.getValue(FACING);
        }
        // Only a water source counts, since flowing water is a separate fluid type.
        FluidState fluid = ctx.getLevel().getFluidState(ctx.getClickedPos());
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(WATERLOGGED, fluid.getType() == Fluids.WATER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Indexing by ordinal matches how computeShapes fills the array.
        return SHAPES[state.getValue(FACING).ordinal()];
    }

    /**
     * THICKNESS is declared above, so it already holds its value when this static initializer
     * runs.
     */
    private static final VoxelShape[] SHAPES = computeShapes();

    private static VoxelShape[] computeShapes() {
        VoxelShape[] out = new VoxelShape[Direction.values().length];
        for (Direction d : Direction.values()) {
            // Default to a full block; shave it down to a thin plate
            // on the side facing the support block.
            double minX = 0, maxX = 1, minY = 0, maxY = 1, minZ = 0, maxZ = 1;
            // Example: UP keeps y from 0 to 0.0625, the bottom sixteenth. NORTH keeps z from
            // 0.9375 to 1, the south edge, against a support to the south. EAST keeps x from 0 to
            // 0.0625, against a support to the west.
            switch (d) {
                case UP    -> maxY = THICKNESS;
                case DOWN  -> minY = 1 - THICKNESS;
                case NORTH -> minZ = 1 - THICKNESS;
                case SOUTH -> maxZ = THICKNESS;
                case EAST  -> maxX = THICKNESS;
                case WEST  -> minX = 1 - THICKNESS;
                default -> {}
            }
            out[d.ordinal()] = Shapes.box(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return out;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged platform reports a non-falling water source as its fluid.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // The scheduled water tick lets the contained water spread into, or react to, the
            // changed neighbour.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, dir, neighborState, level, pos, neighborPos);
    }

}
