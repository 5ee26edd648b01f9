package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Fence whose horizontal connections are toggleable per side rather than always
 * matching their neighbour. Combines a manual-override flag with a connection
 * flag per direction:
 *
 * <pre>
 *   <side>      — true if a fence arm renders in that direction
 *   <side>_manual — true if the user overrode auto-detection on that side
 * </pre>
 *
 * On placement, each side defaults to {@code manual = false} and the side flag
 * is recomputed from neighbour state. Subsequent neighbour-changes only update
 * sides that have not been manually toggled. A click cycles a side's flag and
 * marks that side as manual.
 */
public abstract class ToggleableFenceBlock extends Block implements SimpleWaterloggedBlock {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST  = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST  = BlockStateProperties.WEST;

    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public static final BooleanProperty NORTH_MANUAL = BooleanProperty.create("north_manual");
    public static final BooleanProperty EAST_MANUAL  = BooleanProperty.create("east_manual");
    public static final BooleanProperty SOUTH_MANUAL = BooleanProperty.create("south_manual");
    public static final BooleanProperty WEST_MANUAL  = BooleanProperty.create("west_manual");

    /** 16 selection shapes (one per connection bitmask), indexed by {@link #index(BlockState)}. */
    private final VoxelShape[] shapeByIndex;
    /** Same as {@link #shapeByIndex} but with 24 px tall arms, used for entity collision. */
    private final VoxelShape[] collisionByIndex;

    protected ToggleableFenceBlock(BlockBehaviour.Properties props) {
        this(props, 2.0, 1.0);
    }

    /**
     * @param postHalfPx    half-width of the central post in 1/16-block pixels   (e.g. 2.0 for a 4 px wide fence — matches vanilla)
     * @param armHalfPx     half-width of each connecting arm in 1/16-block pixels (e.g. 1.0 for a 2 px wide rail — half the fence's width)
     */
    protected ToggleableFenceBlock(BlockBehaviour.Properties props, double postHalfPx, double armHalfPx) {
        super(props);
        // Every flag starts false. Placement recomputes the four connection flags, and a manual
        // flag only turns true when that side is clicked.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(EAST, false)
                .setValue(SOUTH, false)
                .setValue(WEST, false)
                .setValue(NORTH_MANUAL, false)
                .setValue(EAST_MANUAL, false)
                .setValue(SOUTH_MANUAL, false)
                .setValue(WEST_MANUAL, false)
                .setValue(WATERLOGGED, false));
        // One shape table per occupancy: index 1=N, 2=E, 4=S, 8=W. Built once
        // per block instance, since post and arm widths are per instance.
        this.shapeByIndex     = makeShapes(16.0, postHalfPx, armHalfPx);
        this.collisionByIndex = makeShapes(24.0, postHalfPx, armHalfPx);
    }

    private static VoxelShape[] makeShapes(double heightPx, double postHalfPx, double armHalfPx) {
        // Convert pixel values to block-fraction coordinates.
        double postMin = (8.0 - postHalfPx) / 16.0;
        double postMax = (8.0 + postHalfPx) / 16.0;
        double armMin  = (8.0 - armHalfPx)  / 16.0;
        double armMax  = (8.0 + armHalfPx)  / 16.0;
        double h       = heightPx / 16.0;

        // With the default 2.0/1.0 widths, the post spans 0.375..0.625 across and each arm spans
        // 0.4375..0.5625. Arms run only from the block edge to the post face. The post is always
        // one block tall; only the arms use heightPx, so 24 px gives arms 1.5 blocks tall.
        VoxelShape post  = Shapes.box(postMin, 0,       postMin, postMax, 1, postMax);
        VoxelShape north = Shapes.box(armMin,  0,       0,       armMax,  h, postMin);
        VoxelShape south = Shapes.box(armMin,  0,       postMax, armMax,  h, 1);
        VoxelShape west  = Shapes.box(0,       0,       armMin,  postMin, h, armMax);
        VoxelShape east  = Shapes.box(postMax, 0,       armMin,  1,       h, armMax);

        VoxelShape[] out = new VoxelShape[16];
        // This bit layout must match index(): 1=N, 2=E, 4=S, 8=W. For example, i=5 is the post
        // plus the north and south arms.
        for (int i = 0; i < 16; i++) {
            VoxelShape s = post;
            if ((i & 1) != 0) s = Shapes.or(s, north);
            if ((i & 2) != 0) s = Shapes.or(s, east);
            if ((i & 4) != 0) s = Shapes.or(s, south);
            if ((i & 8) != 0) s = Shapes.or(s, west);
            out[i] = s;
        }
        return out;
    }

    /**
     * Packs the four connection flags into 0..15 for the shape tables. For example, east and west
     * only gives 2|8 = 10.
     */
    private static int index(BlockState state) {
        int i = 0;
        if (state.getValue(NORTH)) i |= 1;
        if (state.getValue(EAST))  i |= 2;
        if (state.getValue(SOUTH)) i |= 4;
        if (state.getValue(WEST))  i |= 8;
        return i;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(NORTH, EAST, SOUTH, WEST, NORTH_MANUAL, EAST_MANUAL, SOUTH_MANUAL, WEST_MANUAL, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapeByIndex[index(state)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Use the taller collision shape so entities can't jump over the arms.
        return collisionByIndex[index(state)];
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        FluidState fluid = level.getFluidState(pos);

        // Only Fluids.WATER waterlogs here; flowing water has a different fluid type and leaves
        // the fence dry.
        BlockState state = defaultBlockState()
                .setValue(WATERLOGGED, fluid.getType() == Fluids.WATER);
        // Auto-detect each side; manual flags stay false on fresh placement.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(dir);
            state = state.setValue(propertyFor(dir),
                    canConnect(level, np, level.getBlockState(np), dir));
        }
        return state;
    }

    /**
     * Connect to any toggleable fence, plus any block with a sturdy face on
     * the facing side.
     */
    private static boolean canConnect(BlockGetter level, BlockPos neighborPos, BlockState neighbor, Direction dir) {
        // This connects to another toggleable fence whatever that fence's own flag toward this
        // block says. After a manual toggle, a connection can therefore be one-sided.
        if (neighbor.getBlock() instanceof ToggleableFenceBlock) return true;
        // Tests the neighbour's face that points back at this block.
        return neighbor.isFaceSturdy(level, neighborPos, dir.getOpposite());
    }

    /**
     * Only horizontal directions are valid. UP or DOWN throws, so callers must filter them out
     * first.
     */
    public static BooleanProperty propertyFor(Direction dir) {
        return switch (dir) {
            case NORTH -> NORTH;
            case EAST  -> EAST;
            case SOUTH -> SOUTH;
            case WEST  -> WEST;
            default -> throw new IllegalArgumentException("non-horizontal: " + dir);
        };
    }

    public static BooleanProperty manualFor(Direction dir) {
        return switch (dir) {
            case NORTH -> NORTH_MANUAL;
            case EAST  -> EAST_MANUAL;
            case SOUTH -> SOUTH_MANUAL;
            case WEST  -> WEST_MANUAL;
            default -> throw new IllegalArgumentException("non-horizontal: " + dir);
        };
    }

    /**
     * Compute which connection side a click intends to toggle, then
     * cycle that side: flip its connection flag, and set its manual flag to
     * {@code true} so future neighbour-driven re-reactions don't override it.
     *
     * <p>Click-position rules:
     * <ul>
     *   <li>Click lands directly over the post (within 0.05 blocks of centre) →
     *       cycle {@code clickedFace} if it is horizontal, otherwise the
     *       direction the player is facing.</li>
     *   <li>Otherwise pick the dominant offset axis: e.g. a click at
     *       {@code (hitX > centre)} maps to {@code EAST}.</li>
     * </ul>
     *
     * @return {@code true} if the click was on a {@link ToggleableFenceBlock}
     *         and a toggle was performed; {@code false} if the block wasn't a
     *         toggleable fence (caller should fall through to whatever else
     *         it wants to do with the click).
     */
    public static boolean toggleFromClick(Level level, BlockPos pos, BlockState state, Vec3 hit, Direction clickedFace, Player player) {
        if (!(state.getBlock() instanceof ToggleableFenceBlock)) return false;

        // Offset of the click from this block's centre, in block-local space.
        double dx = hit.x - (pos.getX() + 0.5);
        double dz = hit.z - (pos.getZ() + 0.5);

        Direction dir;
        // The centre zone is a 0.1 x 0.1 square around the post axis. Outside it, ties (|dx| ==
        // |dz|) go to the X axis. For example, a hit at local (0.8, 0.6) gives dx 0.3 and dz 0.1,
        // so EAST.
        if (Math.max(Math.abs(dx), Math.abs(dz)) < 0.05) {
            // Centre click — no useful offset axis. Prefer the clicked face if
            // horizontal (player clicked the side of the post); else the
            // direction the player is facing.
            dir = clickedFace.getAxis().isHorizontal() ? clickedFace : player.getDirection();
        } else if (Math.abs(dx) >= Math.abs(dz)) {
            dir = dx > 0 ? Direction.EAST : Direction.WEST;
        } else {
            dir = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }

        // The client reports the click as handled without touching the state. Only the server
        // changes the block, and UPDATE_ALL then notifies neighbours and clients.
        if (level.isClientSide) return true;

        // Cycle the connection flag for that side and claim it manually so
        // neighbour-updates don't re-derive it. To re-enable auto-detect the
        // player would break the block and re-place it.
        level.setBlock(pos,
                state.cycle(propertyFor(dir))
                     .setValue(manualFor(dir), true),
                Block.UPDATE_ALL);
        return true;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Keeps the contained water spreading after any neighbour change.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // Re-derive the side's connection unless it was toggled manually.
        if (dir.getAxis().isHorizontal() && !state.getValue(manualFor(dir))) {
            // Only reached for horizontal sides not marked manual, so a clicked arm stays as set
            // whatever is built next to it.
            state = state.setValue(propertyFor(dir), canConnect(level, neighborPos, neighborState, dir));
        }
        return state;
    }
}
