package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.AddDropTrackPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.OpenDropTrackScreenPacket;
import com.privovo.mccoasters.network.RemoveDropTrackPacket;
import com.privovo.mccoasters.network.SetDropTrackStatePacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DockState;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.LaunchDir;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGeometry;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drop track controller. The track extends from the machine in the facing
 * horizontal direction: two bottom docks ("near" and "far"), two top docks
 * {@code height} blocks above them, two hidden lift platforms between the
 * near and far bottom docks, and a launch block below the far bottom dock.
 *
 * <p>Right-click opens the configure screen. Breaking the block removes the
 * whole track. See {@link DropTrackRecord}.
 */
public class DropTrackMachineBlock extends Block implements EntityBlock, StructureControlBlock {
    /**
     * Only horizontal values. The track always extends along this direction from the machine.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Track length of a freshly placed drop track. */
    public static final int PLATFORM_LEN = 4;

    /** How many blocks the lift platforms are placed above the bottom docks. */
    public static final int PLATFORM_ABOVE_BOTTOM = 1;

    /**
     * Defaults for a fresh placement. With PLATFORM_LEN 4 and height 8, the swept check covers 5
     * cells forward by 9 cells up in each lateral column, plus the launch cell.
     */
    private static final int DEFAULT_HEIGHT = 8;
    private static final float DEFAULT_LIFT_SPEED = 2.0F;
    private static final float DEFAULT_ACCEL = 0.7F;
    private static final float DEFAULT_LAUNCH_SPEED = 12.0F;

    public DropTrackMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DropTrackMachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The track extends in the direction the placer is looking, so it runs away from them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    /**
     * DropTrackGraph looks records up by the machine position, so pistons must not move the block.
     */
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    /** Platform lift offset for the DOWN state. */
    static float downOffset() {
        return -1.0F;
    }

    /** Platform lift offset for the UP state, one less than the track height. */
    static float upOffset(int maxHeight) {
        // Platforms sit one block above the bottom docks. An offset of -1 puts them level with the
        // bottom docks, and maxHeight - 1 puts them level with the top docks. For height 8, DOWN
        // is -1 and UP is 7, a travel of 8.
        return maxHeight - 1;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Records, blocks and packets exist only on the server; the client does nothing here.
        if (!(level instanceof ServerLevel sl)) return;
        Direction facing = state.getValue(FACING);
        if (!buildDropTrack(sl, pos, facing)) {
            // Obstructed: nothing was built, so remove the machine block,
            // refund the item and tell the player.
            sl.removeBlock(pos, false);
            // The machine is removed before any record exists, so onRemove finds no record and
            // tears nothing down. The refund is skipped when MaterialLedger.isFree holds for the
            // placer.
            if (placer instanceof Player p && !MaterialLedger.isFree(p)) {
                MaterialLedger.addOrDrop(p, new ItemStack(MCCoasters.DROP_TRACK_MACHINE_ITEM.get()));
            }
            if (placer instanceof ServerPlayer sp)
                sp.displayClientMessage(Component
                    .translatable("mccoasters.drop_track.failed.obstructed"), true);
        }
    }

    /**
     * Swept-volume check + build for a fresh placement at default settings
     * ({@link #DEFAULT_HEIGHT}/{@link #PLATFORM_LEN}). Returns false (and builds
     * NOTHING) when the corridor is obstructed.
     */
    private static boolean buildDropTrack(ServerLevel sl, BlockPos machinePos, Direction facing) {
        // This runs first so that an obstructed corridor leaves the world untouched.
        if (!sweptClear(sl, machinePos, facing, PLATFORM_LEN, DEFAULT_HEIGHT, CoasterType.DEFAULT, Set.of()))
            return false;
        placeStructure(sl, machinePos, facing, UUID.randomUUID(), PLATFORM_LEN, DEFAULT_HEIGHT,
            DEFAULT_LIFT_SPEED, DEFAULT_ACCEL, DEFAULT_LAUNCH_SPEED, LaunchDir.TOWARD_B, false,
            DyeColor.GRAY, CoasterType.DEFAULT);
        return true;
    }

    /**
     * Places dock/platform/launch blocks and registers a single fresh record.
     * Assumes the swept volume is already clear. Returns the new record.
     */
    private static DropTrackRecord placeStructure(ServerLevel sl, BlockPos machinePos, Direction facing,
                                                  UUID id, int length, int height, float liftSpeed, float accel,
                                                  float launchSpeed, LaunchDir launchDir, boolean defaultUp,
                                                  DyeColor color,
                                                  CoasterType type) {
        // Bottom docks start one block above the machine. The launch cell below the far bottom
        // dock is level with the machine, length blocks forward.
        BlockPos nearBottom = machinePos.above(1);
        BlockPos farBottom = nearBottom.relative(facing, length);
        BlockPos nearPlatform = nearBottom.above(1); // dock is DOWN on placement
        BlockPos farPlatform = farBottom.above(1);
        BlockPos nearTop = nearBottom.above(height);
        BlockPos farTop = farBottom.above(height);
        BlockPos launchPos = farBottom.below(1);

        // All six anchors share the rotation that turns the machine's facing into their forward
        // axis.
        Quaternionf q = orientationFor(new Vector3f(facing.getStepX(), 0.0F, facing.getStepZ()));
        placeDock(sl, nearBottom, q, machinePos);
        placeDock(sl, farBottom, q, machinePos);
        placeDock(sl, nearTop, q, machinePos);
        placeDock(sl, farTop, q, machinePos);
        // Both platforms start settled at the DOWN offset.
        placePlatform(sl, nearPlatform, q, machinePos, downOffset());
        placePlatform(sl, farPlatform, q, machinePos, downOffset());

        // Launch block below the far bottom dock.
        sl.setBlock(launchPos, MCCoasters.DROP_TRACK_LAUNCH_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);

        // The platform run (near↔far platform) is a tracked graph connection.
        TrackGraph graph = TrackGraph.get(sl);
        // When add returns null, a canonical connection between the two platforms is built, so the
        // client packet and the support refresh still get one.
        TrackConnection conn = graph.add(nearPlatform, farPlatform, color);
        if (conn == null) conn = new TrackConnection(nearPlatform, farPlatform).canonical();
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, color));
        WoodenSupportMask.refreshNearConnection(sl, conn);

        DropTrackRecord rec = new DropTrackRecord(id, machinePos, nearPlatform, farPlatform,
            nearBottom, farBottom, nearTop, farTop,
            conn, height, length, liftSpeed, accel, launchSpeed, launchDir, defaultUp,
            DockState.DOWN, 0L, color, 0.5F, type);
        // From here on byMachine finds this track, so the ticker starts driving it on the next
        // tick.
        DropTrackGraph.get(sl).add(rec);
        PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(rec));
        // Stamp the structure's blocks into the shared coaster layout.
        CoasterLayouts.get(sl).stampComponent(
            Set.of(nearBottom, farBottom, nearTop, farTop, nearPlatform, farPlatform), type);
        // This runs after stamping, so clients receive layout types that include these blocks.
        ModNetwork.broadcastLayoutTypes(sl);
        return rec;
    }

    /**
     * True iff every block a drop track of {@code length}x{@code height} from
     * {@code machinePos} would occupy, including the lateral rail corridor and
     * the launch cell, is free for the taking. {@code own} holds block
     * positions that already belong to THIS coaster (treated as free) so a
     * reconfigure can reuse space its old footprint claims.
     */
    private static boolean sweptClear(ServerLevel sl, BlockPos machinePos, Direction f,
                                      int length, int height, CoasterType type, Set<BlockPos> own) {
        // The lateral axis is clockwise of facing; the corridor is checked symmetrically on both
        // sides.
        Direction lat = f.getClockWise();
        // The corridor is 2 * latCells + 1 blocks wide; a radius that rounds to 1 gives 3.
        int latCells = Math.round(TrackGeometry.railCorridorRadius(type.gauge()));
        // Inclusive of the far edge (the dock column) and the top rail row.
        for (int df = 0; df <= length; df++) {
            // dh runs from 1 (bottom docks) to 1 + height (top docks), matching the positions
            // placeStructure uses.
            for (int dh = 1; dh <= 1 + height; dh++) {
                for (int dl = -latCells; dl <= latCells; dl++) {
                    BlockPos c = machinePos.relative(f, df).above(dh).relative(lat, dl);
                    // A single blocked cell fails the whole check. Cells listed in own count as
                    // free.
                    if (!own.contains(c) && !replaceable(sl, c)) return false;
                }
            }
        }
        // The launch block sits one below the far bottom rail.
        BlockPos launch = machinePos.relative(f, length);
        // This is farBottom.below(1), level with the machine, which the loops above never reach.
        return own.contains(launch) || replaceable(sl, launch);
    }

    /** True if the block at {@code pos} can be replaced (air, plants, water). */
    private static boolean replaceable(ServerLevel sl, BlockPos pos) {
        return sl.getBlockState(pos).canBeReplaced();
    }

    /**
     * Rotates about Y so that -Z maps onto forward: north gives 0 and east gives -π/2.
     */
    private static Quaternionf orientationFor(Vector3f forward) {
        float theta = (float) Math.atan2(-forward.x, -forward.z);
        return new Quaternionf().rotationY(theta);
    }

    private static void placeDock(ServerLevel sl, BlockPos pos, Quaternionf orient, BlockPos controller) {
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // The anchor's entity exists only after setBlock. If it is missing, the anchor stays
        // unconfigured.
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
        }
    }

    /**
     * Like placeDock, but the anchor is hidden and starts settled at liftOffset.
     */
    private static void placePlatform(ServerLevel sl, BlockPos pos, Quaternionf orient, BlockPos controller, float liftOffset) {
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
            be.setHiddenAnchor(true);
            be.setLiftSettled(liftOffset);
        }
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                            Player player, BlockHitResult hit) {
        // The client reports success so the interaction completes there; the screen opens from the
        // server's packet.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        DropTrackRecord rec = DropTrackGraph.get((ServerLevel) level).byMachine(pos);
        if (rec == null) return InteractionResult.PASS;
        PacketDistributor.sendToPlayer(sp, new OpenDropTrackScreenPacket(pos,
            rec.maxHeight(), rec.length(), rec.liftSpeed(), rec.accel(), rec.launchSpeed(),
            rec.launchDir(), rec.defaultUp(), rec.brakeStrength(), rec.coasterType()));
        return InteractionResult.CONSUME;
    }

    /**
     * Re-applies a new length and height to an existing drop track, keeping
     * the machine position, facing, and coaster id. The swept check treats the
     * old track's blocks as own. Returns the rebuilt record, or null
     * (no changes) when the new footprint is obstructed.
     */
    @Nullable
    public static DropTrackRecord reconfigure(ServerLevel sl, DropTrackRecord rec,
                                              int newLength, int newHeight,
                                              float liftSpeed, float accel, float launchSpeed,
                                              LaunchDir launchDir, boolean defaultUp,
                                              CoasterType newType) {
        // Facing comes from the live block state, so the machine block must still be in place.
        Direction f = sl.getBlockState(rec.machinePos()).getValue(FACING);
        // The old footprint and the machine itself count as free, so a rebuild may overlap its own
        // blocks.
        Set<BlockPos> own = Set.of(rec.machinePos(), rec.nearBottom(), rec.farBottom(),
            rec.nearPlatform(), rec.farPlatform(), rec.nearTop(), rec.farTop(),
            rec.farBottom().below(1)); // old launch block
        // The check runs before any removal, so on null the old track stays exactly as it was.
        if (!sweptClear(sl, rec.machinePos(), f, newLength, newHeight, newType, own)) return null;

        // The id and colour carry over, but the dock resets to DOWN and the platforms to the DOWN
        // offset. The ticker then moves them if the signal asks for UP.
        DropTrackGraph.get(sl).remove(rec.id());
        PacketDistributor.sendToAllPlayers(new RemoveDropTrackPacket(rec.id()));
        removeAnchorBlock(sl, rec.nearBottom());
        removeAnchorBlock(sl, rec.farBottom());
        removeAnchorBlock(sl, rec.nearPlatform());
        removeAnchorBlock(sl, rec.farPlatform());
        removeAnchorBlock(sl, rec.nearTop());
        removeAnchorBlock(sl, rec.farTop());
        BlockPos oldLaunch = rec.farBottom().below(1);
        if (sl.getBlockState(oldLaunch).getBlock() instanceof DropTrackLaunchBlock) {
            sl.removeBlock(oldLaunch, false);
        }
        return placeStructure(sl, rec.machinePos(), f, rec.id(), newLength, newHeight,
            liftSpeed, accel, launchSpeed, launchDir, defaultUp, rec.color(), newType);
    }

    /** Sides a control signal is read from. Top excluded — the platforms
     *  move above this block. */
    private static final Direction[] LIFT_FACES = {
        Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    /**
     * True if any of {@link #LIFT_FACES} receives a redstone signal greater
     * than 0. A signal flips the lift away from its player-set default.
     */
    static boolean hasLiftSignal(Level level, BlockPos pos) {
        // Reads the power each neighbour emits toward this block; any level from 1 to 15 counts.
        for (Direction d : LIFT_FACES) {
            if (level.getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /**
     * Server-side per-tick lift controller attached to the machine BE. Drives
     * redstone lift triggering of both moving platforms, and keeps the settled
     * dock state in sync with the platforms.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        // Only the server ticks; the client gets state through packets.
        if (level.isClientSide) return null;
        if (beType != MCCoastersBlockEntities.DROP_TRACK.get()) return null;
        // The block entity is unused here. All state lives in DropTrackGraph and the platform
        // anchors.
        return (lvl, p, st, be) -> tickServer((ServerLevel) lvl, p);
    }

    private static void tickServer(ServerLevel level, BlockPos pos) {
        DropTrackGraph dg = DropTrackGraph.get(level);
        DropTrackRecord rec = dg.byMachine(pos);
        if (rec == null) return;
        // The near platform's anchor holds the lift position. Without it, the tick does nothing.
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beNP)) return;

        // Lift state is re-derived from the live signal every tick:
        //   no signal → rest at the default;  signal → rest at the OPPOSITE end.
        boolean powered = hasLiftSignal(level, pos);
        // With defaultUp false, an unpowered lift rests DOWN and a powered one UP. defaultUp true
        // reverses both.
        boolean wantUp = rec.defaultUp() ^ powered;

        float upOff = upOffset(rec.maxHeight());
        float downOff = downOffset();
        float desiredOff = wantUp ? upOff : downOff;
        long now = level.getGameTime();

        // This compares the animation target, not the current offset, so an unchanged target never
        // restarts a running move.
        if (beNP.isLiftAnimating()) {
            // Mid-animation: retarget if the desired end changed.
            if (Math.abs(beNP.getLiftToOffset() - desiredOff) > 0.001F) {
                startTransition(level, rec, desiredOff, now);
            }
            return;
        }
        // When settled, a differing target starts a move, and a matching one only reconciles the
        // dock.
        if (Math.abs(beNP.getLiftToOffset() - desiredOff) > 0.001F) {
            startTransition(level, rec, desiredOff, now);
        } else {
            // Already settled — reconcile dock state. Classify closer endpoint.
            DockState settled = (Math.abs(beNP.getLiftToOffset() - upOff)
                < Math.abs(beNP.getLiftToOffset() - downOff)) ? DockState.UP : DockState.DOWN;
            // The packet is sent only when the state differs, so a settled lift sends no packet
            // per tick.
            if (rec.dock() != settled) setDock(level, rec, settled, 0L);
        }
    }

    /**
     * Both platforms get the same start offset, duration and start time, so they move in lockstep.
     */
    private static void startTransition(ServerLevel level, DropTrackRecord rec, float toOff, long now) {
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beNP)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beFP)) return;
        // Starting from the current offset lets a reversal mid-move begin where the platform is.
        float fromOff = beNP.getLiftOffset();
        // Scale lift duration to travel fraction so short moves are
        // proportionally brisk; a full top-to-bottom move takes the full config.
        float span = Math.max(0.01F, rec.maxHeight());
        // Full travel equals maxHeight (DOWN -1 to UP maxHeight - 1). For height 8 and 40 lift
        // ticks, moving from -1 to 3 takes 4 / 8 * 40 = 20 ticks. The span floor avoids dividing
        // by zero, and the duration is at least 1 tick.
        int dur = Math.max(1, Math.round(Math.abs(toOff - fromOff) / span * rec.liftDurationTicks()));
        beNP.setLiftAnimation(fromOff, toOff, dur, now, rec.accel());
        beFP.setLiftAnimation(fromOff, toOff, dur, now, rec.accel());
        // The dock stays TRANSITIONING until a later tick finds the lift settled and reconciles
        // it.
        setDock(level, rec, DockState.TRANSITIONING, now);
    }

    private static void setDock(ServerLevel level, DropTrackRecord rec, DockState dock, long transStart) {
        DropTrackRecord u = DropTrackGraph.get(level).setState(rec.id(), dock, transStart);
        if (u != null) {
            PacketDistributor.sendToAllPlayers(new SetDropTrackStatePacket(u.id(), u.dock(), u.transitionStartGameTime()));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of this same block keeps the track; only replacing the block
        // tears it down.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            DropTrackRecord rec = DropTrackGraph.get(sl).byMachine(pos);
            if (rec != null) removeDropTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Tears down a drop track. Idempotent. */
    public static void removeDropTrack(ServerLevel sl, DropTrackRecord rec) {
        // Removing the record first makes this idempotent and stops recursion. Removing the
        // machine block below re-enters onRemove, where byMachine then finds nothing.
        if (DropTrackGraph.get(sl).remove(rec.id()) == null) return;
        PacketDistributor.sendToAllPlayers(new RemoveDropTrackPacket(rec.id()));
        removeAnchorBlock(sl, rec.nearPlatform());
        removeAnchorBlock(sl, rec.farPlatform());
        removeAnchorBlock(sl, rec.nearBottom());
        removeAnchorBlock(sl, rec.farBottom());
        removeAnchorBlock(sl, rec.nearTop());
        removeAnchorBlock(sl, rec.farTop());
        BlockPos launchPos = rec.farBottom().below(1);
        if (sl.getBlockState(launchPos).getBlock() instanceof DropTrackLaunchBlock) {
            sl.removeBlock(launchPos, false);
        }
        // Each removal checks the block type first, so positions already replaced by something
        // else are left alone.
        if (sl.getBlockState(rec.machinePos()).getBlock() instanceof DropTrackMachineBlock) {
            sl.removeBlock(rec.machinePos(), false);
        }
    }

    /**
     * Only anchor blocks are removed; anything else now occupying the position stays.
     */
    private static void removeAnchorBlock(ServerLevel sl, BlockPos pos) {
        if (sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock) sl.removeBlock(pos, false);
    }
}
