package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A thin panel mounted on the clicked face, showing the latest photo of its linked camera on the
 * side {@code FACING} points to (drawn by its block entity renderer).
 */
public class PhotoScreenBlock extends Block implements EntityBlock {
    /**
     * The side the photo faces, any of the six (walls, floor and ceiling). The renderer reads it
     * to place and turn the photo.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** Panel thickness, the depth at which the renderer draws the photo. */
    private static final double THICKNESS = 2.0 / 16.0;

    /** Indexed by the FACING ordinal: the panel lies against the side opposite FACING. */
    private static final VoxelShape[] SHAPES = new VoxelShape[Direction.values().length];
    static {
        double t = THICKNESS;
        // Example: FACING UP (placed on top of a block) gives a slab 2/16 thick on the floor of
        // the cell; FACING NORTH gives one against the cell's south side.
        for (Direction d : Direction.values()) {
            SHAPES[d.ordinal()] = switch (d) {
                case UP    -> Shapes.box(0, 0, 0, 1, t, 1);
                case DOWN  -> Shapes.box(0, 1 - t, 0, 1, 1, 1);
                case SOUTH -> Shapes.box(0, 0, 0, 1, 1, t);
                case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
                case EAST  -> Shapes.box(0, 0, 0, t, 1, 1);
                case WEST  -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            };
        }
    }

    public PhotoScreenBlock(BlockBehaviour.Properties properties) {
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
        // Mounted on the clicked face, the photo faces away from it.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same thin panel for outline and collision.
        return SHAPES[state.getValue(FACING).ordinal()];
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PhotoScreenBlockEntity(pos, state);
    }
}
