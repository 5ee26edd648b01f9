/*
 * Builds, drives, rebuilds and dismantles a tilt track from one controller block. Placement snaps
 * the default length and angle to a TiltGeometry option and checks the swept volume. It then
 * places two docks, two hidden platform anchors joined by a TrackGraph edge, and a release block,
 * and registers a TiltTrackRecord keyed by the machine position, broadcasting each change to all
 * players. Each server tick reads redstone and starts matching tilt animations on both platforms,
 * moving the record's TiltState through TRANSITIONING to FLAT or TILTED. Reconfigure and removal
 * drop the record before touching blocks, so removal hooks fired by those blocks find nothing left
 * to cascade.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.AddTiltTrackPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.OpenTiltTrackScreenPacket;
import com.privovo.mccoasters.network.RemoveTiltTrackPacket;
import com.privovo.mccoasters.network.SetTiltTrackStatePacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TiltGeometry;
import com.privovo.mccoasters.track.TiltState;
import com.privovo.mccoasters.track.TiltTrackGraph;
import com.privovo.mccoasters.track.TiltTrackRecord;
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
 * The controller for a tilt track. On placement it builds an entry dock, a tilted
 * exit dock, two hidden tilting platforms joined by a track edge, and a release block
 * behind the machine; each server tick it drives the platforms' tilt from redstone.
 */
public class TiltTrackMachineBlock extends Block implements EntityBlock, StructureControlBlock {

    /**
     * Set from the placer's horizontal look direction; every position of the structure (pivot,
     * docks, release, sweep corridor) is derived from it, and the tick reads it to decide which
     * side is the release side.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The pivot cell sits this many blocks above the machine. */
    public static final int PLATFORM_ABOVE = 1;

    /** Defaults for a freshly placed tilt track. */
    private static final int DEFAULT_LENGTH = 4;
    /**
     * Not used as-is: closestTo snaps it to the nearest available geometry option, and the record
     * stores the snapped angle.
     */
    private static final float DEFAULT_ANGLE = 80f;
    /**
     * Passed straight into the record as tiltSpeed, together with the acceleration below; how they
     * become animation timing is decided by the record and the anchor block entities.
     */
    private static final float DEFAULT_TILT_SPEED = 45.0f;
    private static final float DEFAULT_ACCEL = 0.7f;

    public TiltTrackMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * FACING must be registered here, because getValue(FACING) throws on a state that lacks the
     * property.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    /**
     * The block entity carries no logic of its own here; it exists so getTicker has something to
     * attach tickServer to.
     */
    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TiltTrackMachineBlockEntity(pos, state);
    }

    /**
     * The structure extends in the direction the player is looking, because the pivot sits one
     * block ahead of the machine along FACING.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    /**
     * Pistons cannot move the machine, which keeps it at the position the record and the byMachine
     * lookup are keyed by.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Building happens only on the server; the client copy of the block stays as placed until
        // the server's result arrives.
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!buildTiltTrack(serverLevel, pos, state.getValue(FACING))) {
            // No record has been registered yet at this point, so the onRemove triggered here
            // finds nothing to tear down.
            serverLevel.removeBlock(pos, false);
            // The machine item is refunded unless MaterialLedger treats the player as free; the
            // obstruction message is shown on the action bar.
            if (placer instanceof Player p && !MaterialLedger.isFree(p)) {
                MaterialLedger.addOrDrop(p, new ItemStack(MCCoasters.TILT_TRACK_MACHINE_ITEM.get()));
            }
            if (placer instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("mccoasters.tilt_track.failed.obstructed"), true);
            }
        }
    }

    /** Validate the swept volume for a tilt, then place it. */
    private static boolean buildTiltTrack(ServerLevel serverLevel, BlockPos machinePos, Direction facing) {
        // A null option means no geometry exists near the requested length and angle, so placement
        // fails just as it would for an obstruction.
        TiltGeometry.Option opt = TiltGeometry.closestTo(DEFAULT_LENGTH, DEFAULT_ANGLE);
        if (opt == null) return false;
        // An empty own-set means every cell in the corridor must already be replaceable, since no
        // structure exists yet.
        if (!sweptClear(serverLevel, machinePos, facing, DEFAULT_LENGTH, opt, CoasterType.DEFAULT, Set.of())) return false;

        // A fresh random id; cruise speed 2.0, brake zone 2.0, flat as the unpowered pose, and a
        // gray connection.
        placeStructure(serverLevel, machinePos, facing, UUID.randomUUID(), DEFAULT_LENGTH, opt.angleDeg(),
                DEFAULT_TILT_SPEED, DEFAULT_ACCEL, 2.0f, 2.0f, false, DyeColor.GRAY,
                CoasterType.DEFAULT);
        return true;
    }

    /**
     * Place the whole tilt structure from server state alone — used by first placement
     * and by reconfigure.
     */
    private static TiltTrackRecord placeStructure(ServerLevel serverLevel, BlockPos machinePos, Direction facing,
                                                  UUID id, int length, float angleDeg, float tiltSpeed, float accel,
                                                  float cruiseSpeed, float brakeZone, boolean defaultTilted,
                                                  DyeColor color, CoasterType type) {
        TiltGeometry.Option opt = TiltGeometry.closestTo(length, angleDeg);
        // Half-span used for both docks; Math.round rounds .5 up, so length 4 gives 2, length 3
        // gives 2, length 1 gives 1, and 0 is raised to 1.
        int half = Math.max(1, Math.round(length / 2.0f));

        // The pivot is one block up and one block forward of the machine; for a machine at y=64
        // facing north at z=10, the pivot is y=65, z=9.
        BlockPos pivot = machinePos.above(PLATFORM_ABOVE).relative(facing, 1);
        BlockPos entrance = pivot.relative(facing.getOpposite(), half);                // entry dock behind the pivot
        BlockPos flatFar = pivot.relative(facing, half);                               // far end of the flat span (no anchor)
        BlockPos hiddenNear = entrance.above(1);                                       // hidden near platform
        BlockPos hiddenFar = flatFar.above(1);                                         // hidden far platform
        // The tilted exit dock sits opt.forwardCells() ahead of the pivot and opt.downCells()
        // below it, the cell the far end reaches when fully tilted.
        BlockPos exitDock = pivot.relative(facing, opt.forwardCells()).below(opt.downCells());
        BlockPos releasePos = machinePos.relative(facing.getOpposite(), 1);

        // Unit travel vector on the horizontal plane, e.g. (0,0,-1) for north.
        Vector3f forward = new Vector3f(facing.getStepX(), 0, facing.getStepZ());
        Quaternionf flatQ = orientationFor(forward);
        Quaternionf exitQ = tiltedOrientation(forward, opt.angleDeg());

        // Pivot at the centre of the pivot cell; the tilt axis is horizontal and
        // perpendicular to the travel direction.
        Vector3f pivotWorld = new Vector3f(pivot.getX() + 0.5f, pivot.getY() + 0.5f, pivot.getZ() + 0.5f);
        // Horizontal perpendicular to forward, the same vector tiltedOrientation uses as its
        // binormal: north (0,0,-1) gives (-1,0,0), east (1,0,0) gives (0,0,-1).
        Vector3f axis = new Vector3f(forward.z, 0, -forward.x);

        // The entry dock keeps the flat orientation, while the exit dock is pre-rotated to the
        // full tilt angle so the far end meets it at the end of a swing.
        placeDock(serverLevel, entrance, flatQ, machinePos);
        placeDock(serverLevel, exitDock, exitQ, machinePos);

        // Rest offsets of each platform from the pivot: the near one behind it, the far
        // one at the geometry's radius ahead of it.
        Vector3f nearRest = new Vector3f(forward).mul(-half);
        // The far rest point uses the geometry's radius, not half, so the swing reach follows the
        // chosen option; the near one sits half cells behind the pivot.
        Vector3f farRest = new Vector3f(forward).mul(opt.radius());
        // Both hidden platforms sit one block above their flat-span cells, which is why the sweep
        // checks two heights.
        placePlatform(serverLevel, hiddenNear, flatQ, machinePos, pivotWorld, nearRest, axis);
        placePlatform(serverLevel, hiddenFar, flatQ, machinePos, pivotWorld, farRest, axis);
        serverLevel.setBlock(releasePos, MCCoasters.TILT_TRACK_RELEASE_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);

        // Graph edge between the two hidden platforms.
        TrackGraph graph = TrackGraph.get(serverLevel);
        // When add returns null, a canonical connection between the same two cells is built
        // locally, so the record and packet still carry one.
        TrackConnection conn = graph.add(hiddenNear, hiddenFar, color);
        if (conn == null) conn = new TrackConnection(hiddenNear, hiddenFar).canonical();
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, color));
        WoodenSupportMask.refreshNearConnection(serverLevel, conn);

        TiltTrackRecord rec = new TiltTrackRecord(id, machinePos, entrance, exitDock, hiddenNear, hiddenFar, conn,
                length, opt.angleDeg(), tiltSpeed, accel, cruiseSpeed, brakeZone, defaultTilted,
                TiltState.FLAT, 0L, color, releasePos, type);
        // Once registered, byMachine finds this record, which enables tickServer, the use screen
        // and cascading removal.
        TiltTrackGraph.get(serverLevel).add(rec);
        PacketDistributor.sendToAllPlayers(new AddTiltTrackPacket(rec));
        // Only the four anchor cells get the coaster type, and the layout types are then
        // rebroadcast to clients.
        CoasterLayouts.get(serverLevel).stampComponent(
                Set.of(entrance, exitDock, hiddenNear, hiddenFar), type);
        ModNetwork.broadcastLayoutTypes(serverLevel);
        return rec;
    }

    /** Swept-volume validation for a proposed (length, angle): the corridor around the
     *  pivot, the exit cell and the release cell must be clear. The machine, its support and the
     *  structure's own cells count as free. */
    private static boolean sweptClear(ServerLevel serverLevel, BlockPos machinePos, Direction facing,
                                      int length, TiltGeometry.Option opt, CoasterType type, Set<BlockPos> own) {
        int half = Math.max(1, Math.round(length / 2.0f));
        BlockPos pivot = machinePos.above(PLATFORM_ABOVE).relative(facing, 1);
        // The block directly under the machine is treated as free alongside the machine itself.
        BlockPos support = machinePos.below(PLATFORM_ABOVE);
        Direction lat = facing.getClockWise();
        // Corridor half-width follows the coaster type's rail gauge, checked at both heights.
        int latCells = Math.round(TrackGeometry.railCorridorRadius(type.gauge()));
        // Scans the corridor along FACING from -half to +half, at pivot height and one block
        // above, across the lateral width; length 4 with latCells 1 checks 5 × 2 × 3 = 30 cells.
        for (int i = -half; i <= half; i++) {
            for (int up = 0; up <= 1; up++) {
                for (int dl = -latCells; dl <= latCells; dl++) {
                    BlockPos cell = pivot.relative(facing, i).above(up).relative(lat, dl);
                    if (cell.equals(machinePos) || cell.equals(support)) continue;
                    // Cells in own belong to the structure being rebuilt and would be cleared
                    // anyway.
                    if (own.contains(cell)) continue;
                    if (!replaceable(serverLevel, cell)) return false;
                }
            }
        }
        // The release cell lies outside the corridor, so it gets its own check.
        BlockPos release = machinePos.relative(facing.getOpposite(), 1);
        if (!own.contains(release) && !replaceable(serverLevel, release)) return false;
        // The exit can lie below the pivot by downCells, so it may coincide with the machine or
        // its support, both accepted.
        BlockPos exit = pivot.relative(facing, opt.forwardCells()).below(opt.downCells());
        return exit.equals(machinePos) || exit.equals(support)
                || own.contains(exit) || replaceable(serverLevel, exit);
    }

    /**
     * Uses the block state's canBeReplaced, so air and other replaceable states count as clear.
     */
    private static boolean replaceable(ServerLevel serverLevel, BlockPos pos) {
        return serverLevel.getBlockState(pos).canBeReplaced();
    }

    /** Yaw rotation that turns model -Z onto the travel direction. */
    private static Quaternionf orientationFor(Vector3f forward) {
        // North (0,0,-1) gives atan2(0,1) = 0, the identity; east (1,0,0) gives -π/2, which
        // rotates (0,0,-1) onto (1,0,0).
        float theta = (float) Math.atan2(-forward.x, -forward.z);
        return new Quaternionf().rotationY(theta);
    }

    /** {@link #orientationFor} pitched by {@code angleDeg} about the lateral axis. */
    private static Quaternionf tiltedOrientation(Vector3f forward, float angleDeg) {
        Quaternionf flat = orientationFor(forward);
        // Travel plane is (forward, up); the lateral axis in that plane:
        Vector3f binormal = new Vector3f(forward.z, 0, -forward.x);
        Quaternionf pitch = new Quaternionf().rotationAxis((float) Math.toRadians(angleDeg),
                binormal.x, binormal.y, binormal.z);
        // pitch * flat applies the yaw first and then the world-space pitch about the lateral
        // axis; swapping the order would pitch about the model's own axis instead.
        return pitch.mul(flat, new Quaternionf());
    }

    /**
     * The anchor is placed first so its block entity exists; it is then oriented and marked as
     * owned by the controller.
     */
    private static void placeDock(ServerLevel serverLevel, BlockPos pos, Quaternionf orient, BlockPos controller) {
        serverLevel.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (serverLevel.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor) {
            anchor.setOrientation(orient);
            anchor.setSwitchOwned(true, controller);
        }
    }

    /** Hidden platform anchor, parented to the machine. {@code restOffset} is where FLAT
     *  puts its centre from the pivot; {@code axis} is its pivot axis. */
    private static void placePlatform(ServerLevel serverLevel, BlockPos pos, Quaternionf orient,
                                      BlockPos controller, Vector3f pivotWorld, Vector3f restOffset, Vector3f axis) {
        serverLevel.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (serverLevel.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor) {
            anchor.setOrientation(orient);
            anchor.setSwitchOwned(true, controller);
            // Hidden and owned: these anchors carry the track edge and the tilt frame, and the
            // tick drives them through setTiltAnimation.
            anchor.setHiddenAnchor(true);
            anchor.setTiltFrame(pivotWorld, restOffset, axis);
            // Start settled in the flat pose.
            anchor.setTiltSettled(0f);
        }
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server answers by sending the open-screen packet.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        TiltTrackRecord rec = TiltTrackGraph.get((ServerLevel) level).byMachine(pos);
        if (rec == null) return InteractionResult.PASS;
        // The screen is filled from the stored record, so it shows the snapped angle rather than
        // the typed one.
        PacketDistributor.sendToPlayer(serverPlayer, new OpenTiltTrackScreenPacket(pos,
                rec.length(), rec.tiltAngle(), rec.tiltSpeed(), rec.accel(),
                rec.cruiseSpeed(), rec.brakeZoneBlocks(), rec.defaultTilted(), rec.coasterType()));
        return InteractionResult.CONSUME;
    }

    /**
     * Rebuild the structure for a new config (keeping id/machine/color): sweep-check the
     * new footprint, tear down the old record, docks, platforms and release, and re-place.
     * Returns the new record, or null if no geometry fits or the footprint was
     * obstructed — in which case the old structure is untouched.
     */
    public static TiltTrackRecord reconfigure(ServerLevel serverLevel, TiltTrackRecord rec,
                                              int newLength, float newAngleDeg, float tiltSpeed, float accel,
                                              float cruiseSpeed, float brakeZone, boolean defaultTilted,
                                              CoasterType newType) {
        // FACING comes from the live machine block, so the rebuild keeps the current direction.
        Direction facing = serverLevel.getBlockState(rec.machinePos()).getValue(FACING);
        TiltGeometry.Option opt = TiltGeometry.closestTo(newLength, newAngleDeg);
        if (opt == null) return null;
        // The current cells count as free, so a rebuild over the same footprint is not blocked by
        // itself.
        Set<BlockPos> own = Set.of(rec.machinePos(), rec.entryDock(), rec.tiltedExitDock(),
                rec.nearPlatform(), rec.farPlatform(), rec.releasePos());
        // Both the geometry check and the sweep run before anything is torn down, so a null return
        // leaves the old structure and record untouched.
        if (!sweptClear(serverLevel, rec.machinePos(), facing, newLength, opt, newType, own)) return null;

        // Tear down the old structure.
        TiltTrackGraph.get(serverLevel).remove(rec.id());
        // Dropping the record before removing blocks matters: removing the release block runs its
        // onRemove, which then finds no record and does not cascade into destroying the machine.
        PacketDistributor.sendToAllPlayers(new RemoveTiltTrackPacket(rec.id()));
        for (BlockPos p : new BlockPos[]{rec.entryDock(), rec.tiltedExitDock(),
                rec.nearPlatform(), rec.farPlatform()}) {
            removeAnchorBlock(serverLevel, p);
        }
        // Removed only if the cell still holds a release block, so whatever replaced it is left
        // alone.
        if (serverLevel.getBlockState(rec.releasePos()).getBlock() instanceof TiltTrackReleaseBlock) {
            serverLevel.removeBlock(rec.releasePos(), false);
        }

        // Build fresh over the (possibly new) footprint — same id, same color.
        return placeStructure(serverLevel, rec.machinePos(), facing, rec.id(), newLength, opt.angleDeg(),
                tiltSpeed, accel, cruiseSpeed, brakeZone, defaultTilted, rec.color(), newType);
    }

    /** True if any neighbour except the one on the release (rear) side powers the machine. */
    static boolean hasTiltSignal(Level level, BlockPos pos, Direction facing) {
        // The rear face, where the release block sits, is ignored; power from any of the other
        // five sides counts.
        Direction releaseSide = facing.getOpposite();
        for (Direction d : Direction.values()) {
            if (d == releaseSide) continue;
            if (level.getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> beType) {
        // Only the server ticks, and only for the tilt-track block entity type.
        if (level.isClientSide) return null;
        if (beType != MCCoastersBlockEntities.TILT_TRACK.get()) return null;
        return (lvl, p, st, be) -> tickServer((ServerLevel) lvl, p);
    }

    private static void tickServer(ServerLevel level, BlockPos pos) {
        TiltTrackGraph tiltGraph = TiltTrackGraph.get(level);
        // Nothing runs without a registered record, e.g. between block placement and a successful
        // build.
        TiltTrackRecord rec = tiltGraph.byMachine(pos);
        if (rec == null) return;
        // The near platform is the reference: its current target and animation flag decide what
        // happens, and both platforms are always started together.
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN)) return;

        Direction facing = level.getBlockState(pos).getValue(FACING);
        boolean powered = hasTiltSignal(level, pos, facing);
        // XOR: with defaultTilted false, power tilts the track; with defaultTilted true, power
        // flattens it.
        boolean wantTilted = rec.defaultTilted() ^ powered;     // power flips the default pose
        float target = wantTilted ? (float) Math.toRadians(rec.tiltAngle()) : 0f;
        long now = level.getGameTime();

        // A difference above 1e-4 rad means the wanted pose changed, so a new animation starts;
        // otherwise the state is settled once the animation ends.
        if (Math.abs(beN.getTiltToAngle() - target) > 1.0e-4f) {
            startTilt(level, rec, target, now);
        } else if (!beN.isTiltAnimating()) {
            TiltState settled = (target > 1.0e-4f) ? TiltState.TILTED : TiltState.FLAT;
            // Written and broadcast only on change, so a settled track sends no packet each tick.
            if (rec.state() != settled) setState(level, rec, settled, 0L);
        }
    }

    private static void startTilt(ServerLevel level, TiltTrackRecord rec, float toAngle, long now) {
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beF)) return;
        // Starting from the current angle lets a reversal mid-swing continue smoothly from where
        // the platform is.
        float fromAngle = beN.getTiltAngle();
        // Clamped to 0.01 rad so a zero tilt angle cannot divide by zero below.
        float fullAngle = Math.max(0.01f, (float) Math.toRadians(rec.tiltAngle()));
        // Duration scales with the fraction of a full swing: with 40 ticks per full swing, moving
        // half the angle takes 20; the minimum is 1 tick.
        int dur = Math.max(1, Math.round(Math.abs(toAngle - fromAngle) / fullAngle * rec.tiltDurationTicks()));
        // Both platforms get identical parameters and the same start time, so they swing in
        // lockstep.
        beN.setTiltAnimation(fromAngle, toAngle, dur, now, rec.accel());
        beF.setTiltAnimation(fromAngle, toAngle, dur, now, rec.accel());
        setState(level, rec, TiltState.TRANSITIONING, now);
    }

    private static void setState(ServerLevel level, TiltTrackRecord rec, TiltState state, long transStart) {
        TiltTrackRecord updated = TiltTrackGraph.get(level).setState(rec.id(), state, transStart);
        // Null means the record is gone, so clients are not told about a state.
        if (updated == null) return;
        PacketDistributor.sendToAllPlayers(new SetTiltTrackStatePacket(updated.id(), updated.state(), updated.transitionStartGameTime()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block actually changes to another block, not for a state change on
        // the same block.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            TiltTrackRecord rec = TiltTrackGraph.get(serverLevel).byMachine(pos);
            if (rec != null) removeTiltTrack(serverLevel, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Tear down a registered tilt structure's blocks (dismantle cascades from machine/release too). */
    public static void removeTiltTrack(ServerLevel serverLevel, TiltTrackRecord rec) {
        // The graph's remove result makes teardown run once: nested onRemove calls from the
        // release or machine block find the id already gone and return here.
        if (TiltTrackGraph.get(serverLevel).remove(rec.id()) == null) return;   // already being torn down
        PacketDistributor.sendToAllPlayers(new RemoveTiltTrackPacket(rec.id()));
        removeAnchorBlock(serverLevel, rec.nearPlatform());
        removeAnchorBlock(serverLevel, rec.farPlatform());
        removeAnchorBlock(serverLevel, rec.entryDock());
        removeAnchorBlock(serverLevel, rec.tiltedExitDock());
        if (serverLevel.getBlockState(rec.releasePos()).getBlock() instanceof TiltTrackReleaseBlock) {
            serverLevel.removeBlock(rec.releasePos(), false);
        }
        // Each removal is guarded by a block-type check, so a cell already replaced by something
        // else is not cleared.
        if (serverLevel.getBlockState(rec.machinePos()).getBlock() instanceof TiltTrackMachineBlock) {
            serverLevel.removeBlock(rec.machinePos(), false);
        }
    }

    /**
     * Only removes the cell if it still holds an anchor block, leaving any other block in place.
     */
    private static void removeAnchorBlock(ServerLevel serverLevel, BlockPos pos) {
        if (serverLevel.getBlockState(pos).getBlock() instanceof TrackAnchorBlock) {
            serverLevel.removeBlock(pos, false);
        }
    }
}
