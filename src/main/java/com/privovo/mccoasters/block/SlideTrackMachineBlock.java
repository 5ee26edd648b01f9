package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.AddSlideTrackPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.OpenSlideTrackScreenPacket;
import com.privovo.mccoasters.network.RemoveSlideTrackPacket;
import com.privovo.mccoasters.network.SetSlideTrackStatePacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SlideTrackState;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;

import java.util.HashSet;
import java.util.List;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Controller block of a slide track. Placing it builds the whole switch: four dock
 * anchors (default and slid entry/exit), two hidden platform anchors above the default
 * lane joined by a track connection, and a release block under the default exit.
 * A redstone signal at the machine slides the hidden platforms sideways to the other
 * lane; {@code defaultSlid} inverts which lane is used without a signal.
 */
public class SlideTrackMachineBlock extends Block implements EntityBlock, StructureControlBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Side of the slid lane relative to FACING: counter-clockwise by default, clockwise
     * when mirrored (chosen by sneaking while placing).
     */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");
    public static final int PLATFORM_ABOVE = 1;

    public SlideTrackMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(MIRRORED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, MIRRORED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SlideTrackMachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection())
                .setValue(MIRRORED, ctx.isSecondaryUseActive());
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the machine, because the record and every stored position are keyed
        // by where the machine stands.
        return PushReaction.BLOCK;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The structure is only built on the server. Clients receive it through the packets sent
        // by placeStructure.
        if (!(level instanceof ServerLevel sl)) return;
        boolean mirrored = state.getValue(MIRRORED);
        if (!buildSlide(sl, pos, state.getValue(FACING), mirrored)) {
            // No record exists yet, so the machine's onRemove finds nothing to tear down. Players
            // for whom MaterialLedger.isFree is true get no refund.
            sl.removeBlock(pos, false);
            if (placer instanceof Player p && !MaterialLedger.isFree(p)) {
                MaterialLedger.addOrDrop(p, new ItemStack(MCCoasters.SLIDE_TRACK_MACHINE_ITEM.get()));
            }
            if (placer instanceof ServerPlayer sp) {
                sp.displayClientMessage(
                        Component.translatable("mccoasters.slide_track.failed.obstructed"), true);
            }
        }
    }

    // ===================== fixed-shape switch builder =====================

    /** Default length of the lanes in blocks along FACING. */
    private static final int DEFAULT_LENGTH = 4;
    /** Default lateral distance between the default and the slid lane. */
    private static final int DEFAULT_SLIDE_DISTANCE = 3;
    /** Default acceleration of the platform slide animation. */
    private static final float DEFAULT_ACCEL = 0.7f;

    /** Builds a new slide track with default parameters; false when the footprint is obstructed. */
    private static boolean buildSlide(ServerLevel sl, BlockPos machinePos, Direction facing, boolean mirrored) {
        // Nothing is owned yet, so every footprint cell must be replaceable.
        if (!sweptClear(sl, machinePos, facing, mirrored, DEFAULT_LENGTH, DEFAULT_SLIDE_DISTANCE, Set.of())) {
            return false;
        }
        placeStructure(sl, machinePos, facing, mirrored, UUID.randomUUID(), DEFAULT_LENGTH, DEFAULT_SLIDE_DISTANCE,
                2.0f, DEFAULT_ACCEL, 1.5f, 1.5f, false, false, DyeColor.GRAY, CoasterType.DEFAULT);
        return true;
    }

    private record Layout(BlockPos defaultEntry, BlockPos defaultExit,
                          BlockPos slidEntry, BlockPos slidExit,
                          BlockPos hiddenNear, BlockPos hiddenFar,
                          Quaternionf flatQ, Vector3f liftAxis, Vector3f liftBase,
                          int slideDistance) {}

    /** Pure function of the machine pose and parameters; the slid lane lies on the counter-clockwise side unless mirrored. */
    private static Layout computeLayout(BlockPos machinePos, Direction facing, boolean mirrored,
                                        int length, int slideDistance) {
        Direction lat = mirrored ? facing.getClockWise() : facing.getCounterClockWise();
        BlockPos defaultEntry = machinePos.above(1);
        BlockPos defaultExit = defaultEntry.relative(facing, length);
        BlockPos slidEntry = defaultEntry.relative(lat, slideDistance);
        BlockPos slidExit = defaultExit.relative(lat, slideDistance);
        // Hidden platforms sit one block above the dock anchors of the default lane, in the
        // footprint's second row.
        BlockPos hiddenNear = defaultEntry.above(1);
        BlockPos hiddenFar = defaultExit.above(1);

        Vector3f f = new Vector3f(facing.getStepX(), 0f, facing.getStepZ());
        Quaternionf flatQ = orientationFor(f);
        Vector3f liftAxis = new Vector3f(lat.getStepX(), 0f, lat.getStepZ());
        Vector3f liftBase = new Vector3f(0f, -1f, 0f);
        return new Layout(defaultEntry, defaultExit, slidEntry, slidExit,
                hiddenNear, hiddenFar, flatQ, liftAxis, liftBase, slideDistance);
    }

    /**
     * Places the four dock anchors and the two hidden platforms. With onlyIfMissing,
     * positions in unloaded chunks and positions that already hold an anchor are skipped.
     */
    private static void placeAnchors(ServerLevel sl, Layout l, BlockPos controller, boolean onlyIfMissing) {
        placeDock(sl, l.defaultEntry(), l.flatQ(), controller, onlyIfMissing);
        placeDock(sl, l.defaultExit(), l.flatQ(), controller, onlyIfMissing);
        placeDock(sl, l.slidEntry(), l.flatQ(), controller, onlyIfMissing);
        placeDock(sl, l.slidExit(), l.flatQ(), controller, onlyIfMissing);
        placePlatform(sl, l.hiddenNear(), l.flatQ(), controller, l.liftAxis(), l.liftBase(), onlyIfMissing);
        placePlatform(sl, l.hiddenFar(), l.flatQ(), controller, l.liftAxis(), l.liftBase(), onlyIfMissing);
    }

    /**
     * Places all blocks of the switch, connects the hidden platforms, registers the
     * record and broadcasts it. Returns the new record.
     */
    private static SlideTrackRecord placeStructure(ServerLevel sl, BlockPos machinePos, Direction facing,
                                             boolean mirrored, UUID id, int length, int slideDistance,
                                             float slideSpeed, float accel, float cruiseSpeed,
                                             float moveOffSpeed, boolean reverseDrive,
                                             boolean defaultSlid, DyeColor color, CoasterType type) {
        Layout l = computeLayout(machinePos, facing, mirrored, length, slideDistance);
        // The release block sits below the default exit and is found again through byRelease when
        // it is removed.
        BlockPos releasePos = l.defaultExit().below(1);

        placeAnchors(sl, l, machinePos, false);
        sl.setBlock(releasePos, MCCoasters.SLIDE_TRACK_RELEASE_BLOCK.get().defaultBlockState(),
                Block.UPDATE_ALL);
        // Connect the hidden platforms; if the connection already exists, use its canonical form.
        TrackGraph graph = TrackGraph.get(sl);
        // Both hidden anchors already exist at this point, since the connection joins them.
        TrackConnection conn = graph.add(l.hiddenNear(), l.hiddenFar(), color);
        if (conn == null) conn = new TrackConnection(l.hiddenNear(), l.hiddenFar()).canonical();
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, color));
        WoodenSupportMask.refreshNearConnection(sl, conn);

        SlideTrackRecord rec = new SlideTrackRecord(id, machinePos, l.defaultEntry(), l.defaultExit(),
                l.slidEntry(), l.slidExit(), l.hiddenNear(), l.hiddenFar(), conn,
                length, slideDistance, slideSpeed, accel, cruiseSpeed, moveOffSpeed, reverseDrive,
                defaultSlid, SlideTrackState.DEFAULT, 0L, color, releasePos, type);
        // The record is registered before clients are told about it. The type stamp and layout
        // broadcast follow once all anchor positions are known.
        SlideTrackGraph.get(sl).add(rec);
        PacketDistributor.sendToAllPlayers(new AddSlideTrackPacket(rec));
        // Stamp all anchors of both lanes with the coaster type.
        CoasterLayouts.get(sl).stampComponent(new HashSet<>(List.of(l.defaultEntry(), l.defaultExit(),
                l.slidEntry(), l.slidExit(), l.hiddenNear(), l.hiddenFar())), type);
        // Clients receive the layout types only after the stamp, so the new anchors arrive already
        // typed.
        ModNetwork.broadcastLayoutTypes(sl);
        return rec;
    }

    /** Rebuilds missing anchors, the platform connection and the type stamp of an existing slide track. */
    private static void reassertPorts(ServerLevel sl, SlideTrackRecord rec) {
        boolean anyMissing = false;
        for (BlockPos p : new BlockPos[]{rec.defaultEntry(), rec.defaultExit(), rec.slidEntry(),
                rec.slidExit(), rec.nearPlatform(), rec.farPlatform()}) {
            // Only loaded chunks are checked, so unloaded ports never count as missing.
            if (sl.hasChunkAt(p) && !(sl.getBlockState(p).getBlock() instanceof TrackAnchorBlock)) {
                anyMissing = true;
                break;
            }
        }
        if (!anyMissing) return;
        // FACING and MIRRORED can only be read while the machine block is still there. Without it,
        // nothing is rebuilt.
        if (!(sl.getBlockState(rec.machinePos()).getBlock() instanceof SlideTrackMachineBlock)) return;
        BlockState st = sl.getBlockState(rec.machinePos());
        Layout l = computeLayout(rec.machinePos(), st.getValue(FACING),
                st.getValue(MIRRORED), rec.length(), rec.slideDistance());
        // Existing anchors are skipped rather than replaced, so their block entities keep their
        // current lift offset and animation.
        placeAnchors(sl, l, rec.machinePos(), true);
        TrackGraph graph = TrackGraph.get(sl);
        // The check uses the stored canonical endpoints. The add below may return null when the
        // graph already holds the pair, and then no packet is sent.
        if (!graph.contains(rec.platformConn().a(), rec.platformConn().b())) {
            TrackConnection conn = graph.add(rec.nearPlatform(), rec.farPlatform(), rec.color());
            if (conn != null) {
                PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, rec.color()));
                WoodenSupportMask.refreshNearConnection(sl, conn);
            }
        }
        CoasterLayouts.get(sl).stampComponent(new HashSet<>(List.of(rec.defaultEntry(), rec.defaultExit(),
                rec.slidEntry(), rec.slidExit(), rec.nearPlatform(), rec.farPlatform())), rec.coasterType());
        ModNetwork.broadcastLayoutTypes(sl);
    }

    /**
     * Checks that every cell of the footprint (lane level and the row above it, across
     * the full length and slide distance, plus the release cell below the default exit)
     * is replaceable. The machine, the block below
     * it and the cells in {@code own} are ignored.
     */
    private static boolean sweptClear(ServerLevel sl, BlockPos machinePos, Direction facing,
                                      boolean mirrored, int length, int slideDistance, Set<BlockPos> own) {
        // This must pick the same lateral side as computeLayout, or the checked footprint and the
        // built one would differ.
        Direction lat = mirrored ? facing.getClockWise() : facing.getCounterClockWise();
        BlockPos defaultEntry = machinePos.above(1);
        BlockPos support = machinePos.below(1);
        // The bounds are inclusive. With length 4 and slide distance 3 this is 5 × 4 columns × 2
        // rows = 40 cells.
        for (int df = 0; df <= length; df++) {
            for (int dl = 0; dl <= slideDistance; dl++) {
                BlockPos col = defaultEntry.relative(facing, df).relative(lat, dl);
                for (int up = 0; up <= 1; up++) { // row 0 = dock level, row 1 = hidden platform level
                    BlockPos c = col.above(up);
                    if (c.equals(machinePos) || c.equals(support) || own.contains(c)) continue;
                    if (!replaceable(sl, c)) return false;
                }
            }
        }
        BlockPos release = defaultEntry.relative(facing, length).below(1);
        if (!own.contains(release) && !replaceable(sl, release)) return false;
        return true;
    }

    private static boolean replaceable(ServerLevel sl, BlockPos pos) {
        return sl.getBlockState(pos).canBeReplaced();
    }

    /** Yaw rotation derived from the horizontal {@code forward} vector. */
    private static Quaternionf orientationFor(Vector3f forward) {
        // Example: facing north (0, 0, −1) gives θ = 0, an identity rotation. Facing east (1, 0,
        // 0) gives θ = −π/2.
        float theta = (float) Math.atan2(-forward.x, -forward.z);
        return new Quaternionf().rotationY(theta);
    }

    /** Flat dock anchor owned by the switch controller. */
    private static void placeDock(ServerLevel sl, BlockPos pos, Quaternionf orient,
                                  BlockPos controller, boolean onlyIfMissing) {
        if (onlyIfMissing && (!sl.hasChunkAt(pos)
                || sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock)) return;
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(),
                Block.UPDATE_ALL);
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
        }
    }

    /**
     * Hidden platform anchor owned by the switch controller: flat orientation, lift
     * along the lateral axis, settled at offset 0.
     */
    private static void placePlatform(ServerLevel sl, BlockPos pos, Quaternionf orient,
                                      BlockPos controller, Vector3f liftAxis, Vector3f liftBase,
                                      boolean onlyIfMissing) {
        if (onlyIfMissing && (!sl.hasChunkAt(pos)
                || sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock)) return;
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(),
                Block.UPDATE_ALL);
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
            be.setHiddenAnchor(true);
            be.setLiftAxis(liftAxis);
            be.setLiftBase(liftBase);
            // Offset 0 is the default lane. The target in tickServer uses the same scale, from 0
            // up to slideDistance.
            be.setLiftSettled(0.0f);
        }
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                            Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // Without a record for this position the click does nothing. The screen is filled from
            // the stored record, not from the block state.
            SlideTrackRecord rec = SlideTrackGraph.get((ServerLevel) level).byMachine(pos);
            if (rec == null) return InteractionResult.PASS;
            PacketDistributor.sendToPlayer(sp, new OpenSlideTrackScreenPacket(
                    pos, rec.length(), rec.slideDistance(), rec.slideSpeed(), rec.accel(),
                    rec.cruiseSpeed(), rec.moveOffSpeed(), rec.reverseDrive(), rec.defaultSlid(),
                    rec.coasterType()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Rebuilds the switch with new parameters, keeping its id, position, facing and color.
     * Returns null without changing anything when the machine is gone or the new
     * footprint is obstructed.
     */
    @Nullable
    public static SlideTrackRecord reconfigure(ServerLevel sl, SlideTrackRecord rec, int newLength,
                                         int newSlideDistance, float slideSpeed, float accel,
                                         float cruiseSpeed, float moveOffSpeed, boolean reverseDrive,
                                         boolean defaultSlid, CoasterType newType) {
        BlockState st = sl.getBlockState(rec.machinePos());
        if (!(st.getBlock() instanceof SlideTrackMachineBlock)) return null;
        Direction f = st.getValue(FACING);
        boolean mirrored = st.getValue(MIRRORED);
        // The old anchors, release block and machine are passed as owned. The current switch
        // therefore never counts as an obstruction to its own rebuilt footprint.
        Set<BlockPos> own = new HashSet<>(List.of(rec.machinePos(), rec.defaultEntry(),
                rec.defaultExit(), rec.slidEntry(), rec.slidExit(), rec.nearPlatform(),
                rec.farPlatform(), rec.releasePos()));
        if (!sweptClear(sl, rec.machinePos(), f, mirrored, newLength, newSlideDistance, own)) return null;

        // Unregister first so removing the release block does not tear down the machine.
        SlideTrackGraph.get(sl).remove(rec.id());
        PacketDistributor.sendToAllPlayers(new RemoveSlideTrackPacket(rec.id()));
        for (BlockPos p : new BlockPos[]{rec.defaultEntry(), rec.defaultExit(), rec.slidEntry(),
                rec.slidExit(), rec.nearPlatform(), rec.farPlatform()}) {
            removeAnchorBlock(sl, p);
        }
        if (sl.getBlockState(rec.releasePos()).getBlock() instanceof SlideTrackReleaseBlock) {
            sl.removeBlock(rec.releasePos(), false);
        }
        // The id and color carry over from the old record, while the coaster type and all motion
        // parameters come from the new values.
        return placeStructure(sl, rec.machinePos(), f, mirrored, rec.id(), newLength, newSlideDistance,
                slideSpeed, accel, cruiseSpeed, moveOffSpeed, reverseDrive, defaultSlid, rec.color(), newType);
    }

    // ===================== state machine =====================

    /** Whether the machine receives a redstone signal. */
    static boolean hasSlideSignal(Level level, BlockPos pos) {
        // Power from any side counts.
        return level.hasNeighborSignal(pos);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> beType) {
        if (level.isClientSide) return null;
        if (beType != MCCoastersBlockEntities.SLIDE_TRACK.get()) return null;
        // The cast holds because the ticker is only created on the server side.
        return (lvl, p, st, be) -> tickServer((ServerLevel) lvl, p);
    }

    private static void tickServer(ServerLevel level, BlockPos pos) {
        SlideTrackGraph sg = SlideTrackGraph.get(level);
        SlideTrackRecord rec = sg.byMachine(pos);
        if (rec == null) return;

        // This runs every tick. When every loaded port still holds an anchor it returns after at
        // most six block lookups.
        reassertPorts(level, rec);
        // Without the near platform's block entity there is no offset to compare, so the state
        // machine waits.
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN)) return;

        boolean powered = hasSlideSignal(level, pos);
        // XOR makes defaultSlid invert the signal. With defaultSlid, an unpowered machine wants
        // the slid lane and a powered one wants the default lane.
        boolean wantSlid = rec.defaultSlid() ^ powered;
        float target = wantSlid ? rec.slideDistance() : 0.0f;
        long now = level.getGameTime();

        // This compares against the destination of the current animation, not the live offset. A
        // slide already heading to the same target is left alone instead of being restarted every
        // tick, and a slide heading elsewhere is replaced.
        if (Math.abs(beN.getLiftToOffset() - target) > 0.0001f) {
            // A new target wins, even over a slide still in progress.
            startSlide(level, rec, target, now);
        } else if (!beN.isLiftAnimating()) {
            // The settled state is written only after the animation finishes, so the record stays
            // TRANSITIONING for the whole slide.
            SlideTrackState settled = target > 0.0001f ? SlideTrackState.SLID : SlideTrackState.DEFAULT;
            // The state is only written when it changes, so a settled switch sends no packet per
            // tick.
            if (rec.state() != settled) setState(level, rec, settled, 0L);
        }
    }

    /** Animates both hidden platforms from their current offset to {@code toOffset} and marks the record as transitioning. */
    private static void startSlide(ServerLevel level, SlideTrackRecord rec, float toOffset, long now) {
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beF)) return;
        float fromOffset = beN.getLiftOffset();
        // The 0.01 floor keeps the division finite when slideDistance is 0.
        float full = Math.max(0.01f, rec.slideDistance());
        // Duration scales with the fraction of the full slide distance still to travel.
        int dur = Math.max(1, Math.round(Math.abs(toOffset - fromOffset) / full * rec.slideDurationTicks()));
        beN.setLiftAnimation(fromOffset, toOffset, dur, now, rec.accel());
        beF.setLiftAnimation(fromOffset, toOffset, dur, now, rec.accel());
        setState(level, rec, SlideTrackState.TRANSITIONING, now);
    }

    private static void setState(ServerLevel level, SlideTrackRecord rec, SlideTrackState state, long transStart) {
        // A null result means the id is no longer registered, and then no packet is sent.
        SlideTrackRecord u = SlideTrackGraph.get(level).setState(rec.id(), state, transStart);
        if (u != null) {
            PacketDistributor.sendToAllPlayers(new SetSlideTrackStatePacket(
                    u.id(), u.state(), u.transitionStartGameTime()));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change between states of the same block does not tear the switch down. Only a real
        // replacement or removal does.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            SlideTrackRecord rec = SlideTrackGraph.get(sl).byMachine(pos);
            if (rec != null) removeSlideTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Unregisters a slide track and removes all of its blocks, including the machine. */
    public static void removeSlideTrack(ServerLevel sl, SlideTrackRecord rec) {
        // A null result means the record is already gone, which ends the recursion. Removing the
        // release block and the machine below calls back into this method through their onRemove,
        // and those calls stop here.
        if (SlideTrackGraph.get(sl).remove(rec.id()) == null) return; // already torn down
        PacketDistributor.sendToAllPlayers(new RemoveSlideTrackPacket(rec.id()));
        removeAnchorBlock(sl, rec.nearPlatform());
        removeAnchorBlock(sl, rec.farPlatform());
        removeAnchorBlock(sl, rec.defaultEntry());
        removeAnchorBlock(sl, rec.defaultExit());
        removeAnchorBlock(sl, rec.slidEntry());
        removeAnchorBlock(sl, rec.slidExit());
        if (sl.getBlockState(rec.releasePos()).getBlock() instanceof SlideTrackReleaseBlock) {
            sl.removeBlock(rec.releasePos(), false);
        }
        if (sl.getBlockState(rec.machinePos()).getBlock() instanceof SlideTrackMachineBlock) {
            sl.removeBlock(rec.machinePos(), false);
        }
    }

    private static void removeAnchorBlock(ServerLevel sl, BlockPos pos) {
        if (sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock) {
            sl.removeBlock(pos, false);
        }
    }
}
