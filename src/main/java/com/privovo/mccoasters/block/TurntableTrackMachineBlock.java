package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.AddTurntableTrackPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.OpenTurntableTrackScreenPacket;
import com.privovo.mccoasters.network.RemoveTurntableTrackPacket;
import com.privovo.mccoasters.network.SetTurntableTrackStatePacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TurntableGeometry;
import com.privovo.mccoasters.track.TurntableState;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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
 * Controller of a turntable track section. Placing it lays out a set of
 * switch-owned {@link TrackAnchorBlock anchors} in front of it:
 *
 * <ul>
 * <li><b>Straight</b> ports A and B, in line with the controller's facing.</li>
 * <li><b>Rotated</b> ports C and D, where the ends of the deck land once it has
 * turned by the {@link TurntableGeometry#closestTo snapped} angle. They are
 * skipped when the snapped pose has no lateral offset (a half turn).</li>
 * <li>Two hidden platform anchors above A and B, joined by a
 * {@link TrackGraph} connection; they swing about the deck's vertical pivot
 * while the turntable rotates.</li>
 * </ul>
 *
 * A release block sits one cell below straight port B. A redstone signal at the
 * controller toggles the turntable between its default and the other pose
 * (see {@link #tickServer}).
 */
public class TurntableTrackMachineBlock extends Block implements EntityBlock, StructureControlBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Height of the turntable deck above the controller, in blocks.
     */
    public static final int PLATFORM_ABOVE = 1;

    private static final int DEFAULT_LENGTH = 4;
    private static final float DEFAULT_ANGLE = 90f;

    // Defaults used for a freshly placed turntable.
    private static final float DEFAULT_ROTATE_SPEED = 30f;
    private static final float DEFAULT_ACCEL = 0.7f;

    public TurntableTrackMachineBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    // ── block entity ───────────────────────────────────────────────────────

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TurntableTrackMachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The deck extends in the horizontal direction the placer is looking.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    // Pistons may not move the controller away from the structure it owns.
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    // ── placement ──────────────────────────────────────────────────────────

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel sl)) return;
        if (!buildTurntable(sl, pos, state.getValue(FACING))) {
            // No record has been added when the build fails, so the onRemove this triggers finds
            // nothing to tear down.
            sl.removeBlock(pos, false);
            // The item is refunded only when MaterialLedger.isFree is false for the player.
            if (placer instanceof Player p && !MaterialLedger.isFree(p)) {
                MaterialLedger.addOrDrop(p, new ItemStack(MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM.get()));
            }
            if (placer instanceof ServerPlayer sp) {
                sp.displayClientMessage(
                        Component.translatable("mccoasters.turntable_track.failed.obstructed"), true);
            }
        }
    }

    /** Lays out a turntable with the default settings in front of a freshly
     * placed controller. Returns false when no geometry fits or the swept
     * area is obstructed. */
    private static boolean buildTurntable(ServerLevel sl, BlockPos pos, Direction facing) {
        TurntableGeometry.Option opt =
                TurntableGeometry.closestTo(DEFAULT_LENGTH, DEFAULT_ANGLE);
        if (opt == null) return false;
        // A fresh build excuses no cells of its own. Every swept cell must already be replaceable.
        if (!sweptClear(sl, pos, facing, DEFAULT_LENGTH, opt, CoasterType.DEFAULT, Set.of())) return false;
        // 1.5 is used for both cruise and launch speed. The turntable starts undriven and straight
        // by default, with ports A and B both facing forward.
        placeStructure(sl, pos, facing, UUID.randomUUID(), DEFAULT_LENGTH,
                opt.angleDeg(), DEFAULT_ROTATE_SPEED, DEFAULT_ACCEL, 1.5f, 1.5f,
                false, false, DyeColor.GRAY, CoasterType.DEFAULT, false, false);
        return true;
    }

    // ── layout ──────────────────────────────────────────────────────────────

    private record Layout(
            BlockPos straightA, BlockPos straightB,
            BlockPos rotatedC, BlockPos rotatedD,
            BlockPos nearPlatform, BlockPos farPlatform,
            float rotationAngleDeg,
            /*
             * True when the snapped pose has no lateral offset (a half turn);
             * the rotated ports C and D are not placed then.
             */
            boolean straightLean,
            Quaternionf flatQ, Quaternionf rotQ,
            Vector3f rotCLocal, Vector3f rotDLocal,
            Vector3f pivotWorld, Vector3f nearRest, Vector3f farRest, Vector3f axis,
            /*
             * Headings of straight ports A and B; each can be flipped
             * independently.
             */
            Quaternionf straightAQ, Quaternionf straightBQ
    ) {}

    // Heading of a dock port along the controller's facing, optionally
    // turned round to face the opposite way.
    public static Quaternionf dockHeading(Direction facing, boolean reversed) {
        Quaternionf flat = orientationFor(new Vector3f(facing.getStepX(), 0, facing.getStepZ()));
        // Without reversal the port faces along the controller's own facing.
        if (!reversed) return flat;
        // Spun half a turn about the vertical axis → the opposite facing.
        return new Quaternionf().rotationY(Mth.PI).mul(flat, new Quaternionf());
    }

    // ── switch geometry ─────────────────────────────────────────────────────

    /**
     * Resolves a turntable's whole resting geometry from its shape and
     * direction: the straight and rotated port cells, the hidden platform
     * cells above the straight ports, and the pivot frame the platforms
     * swing about.
     */
    private static Layout computeLayout(BlockPos pos, Direction facing,
                                        int length, float angleDeg,
                                        boolean reverseA, boolean reverseB) {
        TurntableGeometry.Option opt = TurntableGeometry.closestTo(length, angleDeg);
        // length / 2 rounds down and is floored at 1. Length 4 gives half 2, length 5 also gives 2
        // (a four-cell deck), and length 1 gives 1.
        int half = Math.max(1, length / 2);
        Direction left = facing.getCounterClockWise();
        BlockPos centre = pos.above(PLATFORM_ABOVE).relative(facing, half);
        // Being half cells back from the centre, straight port A lands directly above the
        // controller. With length 4, B is four cells ahead of A.
        BlockPos straightA = centre.relative(facing, -half);
        BlockPos straightB = centre.relative(facing, half);
        // Rotated ports: the deck ends after turning, snapped to whole cells.
        BlockPos rotatedC = centre.relative(facing, -opt.forwardCells()).relative(left, -opt.lateralCells());
        // D mirrors C through the centre cell: forward and to the left where C is back and to the
        // right.
        BlockPos rotatedD = centre.relative(facing, opt.forwardCells()).relative(left, opt.lateralCells());
        // Hidden platform anchors, one block above the straight ports.
        BlockPos nearPlatform = straightA.above(PLATFORM_ABOVE);
        BlockPos farPlatform = straightB.above(PLATFORM_ABOVE);

        Vector3f f = new Vector3f(facing.getStepX(), 0, facing.getStepZ());
        Vector3f axis = new Vector3f(0, 1, 0); // the deck turns about the vertical (Y) axis
        // The pivot is the middle of the centre cell, hence the half-block offsets.
        Vector3f pivotWorld = new Vector3f(centre.getX() + 0.5f, centre.getY() + 0.5f, centre.getZ() + 0.5f);
        // Rest offsets of the platform ends from the pivot in the straight pose.
        Vector3f nearRest = new Vector3f(f).mul(-half);
        Vector3f farRest = new Vector3f(f).mul(half);
        float aRad = (float) Math.toRadians(opt.angleDeg());
        Quaternionf flatQ = orientationFor(f);
        Quaternionf rotQ = rotatedOrientation(f, opt.angleDeg());

        // Exact positions of the turned deck ends, stored on C and D as
        // offsets from their cell centres in their own frame.
        Vector3f rotFarSpline = new Vector3f(farRest).rotateAxis(aRad, axis.x, axis.y, axis.z).add(pivotWorld);
        Vector3f rotNearSpline = new Vector3f(nearRest).rotateAxis(aRad, axis.x, axis.y, axis.z).add(pivotWorld);
        Vector3f rotDLocal = toLocalOffset(rotQ, rotFarSpline, rotatedD);
        Vector3f rotCLocal = toLocalOffset(rotQ, rotNearSpline, rotatedC);
        // With no lateral offset the rotated ends lie on the straight axis,
        // so no separate rotated ports are placed.
        boolean straightLean = opt.lateralCells() == 0;

        Quaternionf straightAQ = dockHeading(facing, reverseA);
        Quaternionf straightBQ = dockHeading(facing, reverseB);

        return new Layout(straightA, straightB, rotatedC, rotatedD,
                nearPlatform, farPlatform, opt.angleDeg(), straightLean,
                flatQ, rotQ, rotCLocal, rotDLocal, pivotWorld, nearRest, farRest, axis,
                straightAQ, straightBQ);
    }

    // ── structure ───────────────────────────────────────────────────────────

    /**
     * Places the dock ports and hidden platform anchors of a layout, all
     * owned by the controller at {@code pos}. With {@code onlyIfAir} only
     * loaded cells that don't already hold an anchor are written.
     */
    private static void placeAnchors(ServerLevel sl, Layout l, BlockPos pos,
                                     boolean onlyIfAir) {
        // Straight ports use their own headings; rotated ports use the turned
        // heading plus their local offsets. Both platforms start flat.
        placeDock(sl, l.straightA(), l.straightAQ(), pos, null, onlyIfAir);
        placeDock(sl, l.straightB(), l.straightBQ(), pos, null, onlyIfAir);
        if (!l.straightLean()) {
            placeDock(sl, l.rotatedC(), l.rotQ(), pos, l.rotCLocal(), onlyIfAir);
            placeDock(sl, l.rotatedD(), l.rotQ(), pos, l.rotDLocal(), onlyIfAir);
        }

        placePlatform(sl, l.nearPlatform(), l.flatQ(), pos,
                l.pivotWorld(), l.nearRest(), l.axis(), onlyIfAir);
        placePlatform(sl, l.farPlatform(), l.flatQ(), pos,
                l.pivotWorld(), l.farRest(), l.axis(), onlyIfAir);
    }

    /**
     * Lays the anchor blocks and release block fresh, registers the hidden
     * platform connection and the turntable record, and tells clients.
     * See {@link #reassertPorts} for the repair counterpart.
     */
    private static TurntableTrackRecord placeStructure(ServerLevel sl, BlockPos pos, Direction facing,
                                                      UUID id, int length, float angleDeg, float rotateSpeed,
                                                      float accel, float cruiseSpeed, float launchSpeed,
                                                      boolean reverseDrive, boolean defaultRotated,
                                                      DyeColor color, CoasterType coasterType,
                                                      boolean reverseA, boolean reverseB) {
        Layout l = computeLayout(pos, facing, length, angleDeg, reverseA, reverseB);

        // The release block sits at the controller's own height, 2 × half cells ahead of it.
        BlockPos releasePos = l.straightB().below(PLATFORM_ABOVE);

        // Placement here is unconditional: every anchor cell is overwritten with a fresh anchor.
        placeAnchors(sl, l, pos, false);

        // Release block below straight port B.
        sl.setBlock(releasePos, MCCoasters.TURNTABLE_TRACK_RELEASE_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);

        TrackGraph graph = TrackGraph.get(sl);
        TrackConnection conn = graph.add(l.nearPlatform(), l.farPlatform(), color);
        // When add yields null, a canonical connection between the same two cells is built so the
        // record and the client packet still name it.
        if (conn == null) {
            conn = new TrackConnection(l.nearPlatform(), l.farPlatform()).canonical();
        }
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, color));
        WoodenSupportMask.refreshNearConnection(sl, conn);

        TurntableTrackRecord rec = new TurntableTrackRecord(
                id, pos, l.straightA(), l.straightB(),
                l.rotatedC(), l.rotatedD(), l.nearPlatform(), l.farPlatform(),
                conn, length, l.rotationAngleDeg(),
                rotateSpeed, accel, cruiseSpeed, launchSpeed, reverseDrive, defaultRotated,
                TurntableState.STRAIGHT, 0L, color, releasePos,
                coasterType, reverseA, reverseB);
        TurntableTrackGraph.get(sl).add(rec);
        PacketDistributor.sendToAllPlayers(new AddTurntableTrackPacket(rec));
        // The cells go through List.of into a HashSet rather than Set.of, because Set.of throws on
        // duplicate elements and any two of these cells may coincide.
        CoasterLayouts.get(sl).stampComponent(new HashSet<>(
                List.of(l.straightA(), l.straightB(), l.rotatedC(), l.rotatedD(),
                        l.nearPlatform(), l.farPlatform())), coasterType);
        // Clients are sent the layout types after stamping so they match the new cells.
        ModNetwork.broadcastLayoutTypes(sl);
        return rec;
    }

    /**
     * Repairs a known turntable: if any loaded port cell no longer holds an
     * anchor block, the missing anchors are placed again (existing ones are
     * left alone), the platform connection is re-added if the graph lost it,
     * and the layout type is stamped again. Does nothing while all ports are
     * intact, so it is safe to call every tick.
     */
    private static void reassertPorts(ServerLevel sl, TurntableTrackRecord rec) {
        BlockPos[] ports = {
                rec.straightA(), rec.straightB(),
                rec.rotatedC(), rec.rotatedD(),
                rec.nearPlatform(), rec.farPlatform()
        };
        boolean anyMissing = false;
        for (BlockPos p : ports) {
            // Cells in unloaded chunks are neither checked nor loaded.
            if (!sl.hasChunkAt(p)) continue;
            if (!(sl.getBlockState(p).getBlock() instanceof TrackAnchorBlock)) {
                anyMissing = true;
                break;
            }
        }
        if (!anyMissing) return;
        // Without the controller there is no facing to rebuild from, so repair waits until it is
        // back.
        if (!(sl.getBlockState(rec.machinePos()).getBlock() instanceof TurntableTrackMachineBlock)) return;

        Direction facing = sl.getBlockState(rec.machinePos()).getValue(FACING);
        Layout l = computeLayout(rec.machinePos(), facing, rec.length(), rec.rotationAngle(), rec.reverseA(), rec.reverseB());
        // Repair fills only loaded cells that hold no anchor. Existing anchors keep their current
        // orientation and tilt.
        placeAnchors(sl, l, rec.machinePos(), true);

        // Re-add the platform connection if the graph no longer has it.
        TrackGraph graph = TrackGraph.get(sl);
        // Presence is tested with the stored connection's ends, and the connection is re-added
        // between the record's platform cells.
        if (!graph.contains(rec.platformConn().a(), rec.platformConn().b())) {
            TrackConnection conn = graph.add(rec.nearPlatform(), rec.farPlatform(), rec.color());
            if (conn != null) {
                PacketDistributor.sendToAllPlayers(new AddConnectionPacket(conn, rec.color()));
                WoodenSupportMask.refreshNearConnection(sl, conn);
            }
        }
        CoasterLayouts.get(sl).stampComponent(new HashSet<>(
                List.of(rec.straightA(), rec.straightB(), rec.rotatedC(), rec.rotatedD(),
                        rec.nearPlatform(), rec.farPlatform())), rec.coasterType());
        ModNetwork.broadcastLayoutTypes(sl);
    }

    // Converts a world position into an offset from the centre of the given
    // cell, expressed in the frame of the given orientation.
    private static Vector3f toLocalOffset(Quaternionf orient, Vector3f worldTarget, BlockPos cell) {
        Vector3f worldOffset = new Vector3f(worldTarget).sub(
                cell.getX() + 0.5f, cell.getY() + 0.5f, cell.getZ() + 0.5f);
        // For the unit quaternions built here the conjugate is the inverse. This undoes the port's
        // heading and leaves the offset in the port's own frame.
        return new Quaternionf(orient).conjugate().transform(worldOffset);
    }

    // ── placement safety ────────────────────────────────────────────────────────

    /**
     * Checks the disc the deck sweeps around its centre, two blocks tall.
     * The controller, the block below it and the given own cells are
     * ignored; every other cell must be replaceable.
     */
    private static boolean sweptClear(ServerLevel sl, BlockPos pos, Direction facing,
                                      int length, TurntableGeometry.Option opt,
                                      CoasterType type, Set<BlockPos> own) {
        int half = Math.max(1, length / 2);
        BlockPos centre = pos.above(PLATFORM_ABOVE).relative(facing, half);
        BlockPos support = pos.below(PLATFORM_ABOVE);
        int rad = half;
        Direction left = facing.getCounterClockWise();

        int r2 = rad * rad;
        for (int df = -rad; df <= rad; df++) {
            for (int dl = -rad; dl <= rad; dl++) {
                // Columns outside the radius are skipped. With half 2 the disc keeps 13 of the 25
                // columns, so 26 cells are checked.
                if (df * df + dl * dl > r2) continue;
                BlockPos col = centre.relative(facing, df).relative(left, dl);
                // Both the port level and the platform level above it are swept, since the ports
                // and the hidden platform anchors occupy both.
                for (int up = 0; up <= 1; up++) {
                    BlockPos c = col.above(up);
                    if (c.equals(pos) || c.equals(support) || own.contains(c)) continue;
                    if (!replaceable(sl, c)) return false;
                }
            }
        }
        // The release block cell at the controller's height, 2 × half cells ahead, must be free too.
        BlockPos release = pos.relative(facing, 2 * half);
        if (!own.contains(release) && !replaceable(sl, release)) return false;
        return true;
    }

    private static boolean replaceable(ServerLevel sl, BlockPos pos) {
        return sl.getBlockState(pos).canBeReplaced();
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /**
     * Yaw-only quaternion that rotates {@code -Z} onto {@code forward}.
     */
    private static Quaternionf orientationFor(Vector3f forward) {
        // Example: forward (0,0,-1) gives theta 0 and the identity. Forward (1,0,0) gives −π/2,
        // which carries −Z onto +X.
        float theta = (float) Math.atan2(-forward.x, -forward.z);
        return new Quaternionf().rotationY(theta);
    }

    /**
     * Heading for {@code forward}, turned further by {@code angleDeg} about
     * the vertical axis.
     */
    private static Quaternionf rotatedOrientation(Vector3f forward, float angleDeg) {
        Quaternionf flat = orientationFor(forward);
        // Both factors turn about Y, so their order does not matter. A positive angle turns
        // towards the controller's left (north turns to west), which is the side rotatedD is
        // offset to for positive lateralCells.
        return new Quaternionf().rotationY((float) Math.toRadians(angleDeg)).mul(flat, new Quaternionf());
    }

    /**
     * Places a switch-owned dock port with the given heading and optional
     * local offset.
     */
    private static void placeDock(ServerLevel sl, BlockPos pos, Quaternionf orient, BlockPos controller,
                                  @Nullable Vector3f localOffset, boolean onlyIfAir) {
        // Outside repair, setBlock replaces whatever is in the cell.
        if (onlyIfAir && (!sl.hasChunkAt(pos) || sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock)) return;
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // setBlock creates the anchor's block entity. If it is absent, the anchor is left
        // unconfigured.
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
            if (localOffset != null) {
                be.setLocalOffset(localOffset);
            }
        }
    }

    /**
     * Places a hidden, switch-owned platform anchor that swings about the
     * pivot, settled at its rest pose.
     */
    private static void placePlatform(ServerLevel sl, BlockPos pos, Quaternionf orient, BlockPos controller, Vector3f pivotWorld, Vector3f restOffset, Vector3f axis, boolean onlyIfAir) {
        if (onlyIfAir && (!sl.hasChunkAt(pos) || sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock)) return;

        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // Same block-entity guard as in placeDock; a platform without one gets no tilt frame.
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
            be.setHiddenAnchor(true);
            be.setTiltFrame(pivotWorld, restOffset, axis);
            // A platform placed here rests at angle 0, the straight pose, whatever pose the record
            // holds.
            be.setTiltSettled(0f);
        }
    }

    // ── interaction ───────────────────────────────────────────────────────────

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                            Player player, BlockHitResult hit) {
        // The client reports success so the hand swings; only the server opens the screen.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            TurntableTrackRecord rec = TurntableTrackGraph.get((ServerLevel) level).byMachine(pos);
            // A controller with no record opens no screen.
            if (rec == null) return InteractionResult.PASS;
            PacketDistributor.sendToPlayer(sp, new OpenTurntableTrackScreenPacket(
                    pos, rec.length(), rec.rotationAngle(),
                    rec.rotateSpeed(), rec.accel(), rec.cruiseSpeed(),
                    rec.launchSpeed(), rec.reverseDrive(), rec.defaultRotated(),
                    rec.coasterType(), rec.reverseA(), rec.reverseB()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Rebuilds the whole turntable with new settings: the old record, anchors
     * and release block are removed and the structure is placed again under
     * the same id. Returns null, leaving the old turntable untouched, when no
     * geometry fits or the new swept area is obstructed.
     */
    public static TurntableTrackRecord reconfigure(ServerLevel sl, TurntableTrackRecord rec,
                                                   int newLength, float newAngleDeg,
                                                   float rotateSpeed, float accel,
                                                   float cruiseSpeed, float launchSpeed,
                                                   boolean reverseDrive, boolean defaultRotated,
                                                   CoasterType newType,
                                                   boolean reverseA, boolean reverseB) {
        // The controller must still stand at machinePos, since reading FACING from any other block
        // state throws.
        Direction f = sl.getBlockState(rec.machinePos()).getValue(FACING);
        TurntableGeometry.Option opt = TurntableGeometry.closestTo(newLength, newAngleDeg);
        if (opt == null) return null;
        // The old structure's cells are excused from the sweep because they are torn down below
        // before the new one is placed.
        Set<BlockPos> own = new HashSet<>(List.of(
                rec.machinePos(), rec.straightA(), rec.straightB(), rec.rotatedC(),
                rec.rotatedD(), rec.nearPlatform(), rec.farPlatform(), rec.releasePos()));
        if (!sweptClear(sl, rec.machinePos(), f, newLength, opt, newType, own)) return null;

        // Tear down the old record, anchors and release block. Each removal
        // is guarded on the actual block so nothing else in those cells is
        // destroyed.
        TurntableTrackGraph.get(sl).remove(rec.id());
        PacketDistributor.sendToAllPlayers(new RemoveTurntableTrackPacket(rec.id()));
        for (BlockPos p : new BlockPos[]{rec.straightA(), rec.straightB(),
                rec.rotatedC(), rec.rotatedD(), rec.nearPlatform(), rec.farPlatform()}) {
            removeAnchorBlock(sl, p);
        }
        if (sl.getBlockState(rec.releasePos()).getBlock() instanceof TurntableReleaseBlock) {
            sl.removeBlock(rec.releasePos(), false);
        }

        // Lay the new structure through the same path as a fresh build.
        return placeStructure(sl, rec.machinePos(), f, rec.id(), newLength, opt.angleDeg(),
                rotateSpeed, accel, cruiseSpeed, launchSpeed, reverseDrive, defaultRotated,
                rec.color(), newType, reverseA, reverseB);
    }

    // ── rotation drive ─────────────────────────────────────────────────────────

    /**
     * Whether the controller receives a redstone signal from any neighbour.
     */
    static boolean hasRotateSignal(Level level, BlockPos pos) {
        return level.hasNeighborSignal(pos);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        if (level.isClientSide) return null;
        // Only tick this block's own block entity type.
        if (beType != MCCoastersBlockEntities.TURNTABLE_TRACK.get()) return null;
        // The cast holds because client levels already returned null above.
        return (lvl, p, st, be) -> tickServer((ServerLevel) lvl, p);
    }

    private static void tickServer(ServerLevel level, BlockPos pos) {
        TurntableTrackGraph tg = TurntableTrackGraph.get(level);
        TurntableTrackRecord rec = tg.byMachine(pos);
        if (rec == null) return;

        // Restore any missing anchors, then drive the platforms towards the
        // pose selected by the redstone signal.
        reassertPorts(level, rec);
        // The near platform stands for the whole deck: its angles decide whether both platforms
        // swing.
        if (level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN) {
            boolean powered = hasRotateSignal(level, pos);
            // Redstone inverts the default pose. With defaultRotated true, no signal means rotated
            // and a signal means straight.
            boolean wantRotated = rec.defaultRotated() ^ powered;
            // Tilt angles are in radians, and the straight pose is always 0.
            float target = wantRotated ? (float) Math.toRadians(rec.rotationAngle()) : 0f;
            long now = level.getGameTime();
            // This compares the animation's end angle, not the current angle, so a swing starts
            // once per change of target rather than every tick while it runs. The tolerance is in
            // radians.
            if (Math.abs(beN.getTiltToAngle() - target) > 0.0001f) {
                startRotate(level, rec, target, now);
            } else if (!beN.isTiltAnimating()) {
                // Settled — make the logical state match the physical pose.
                TurntableState settled = target > 0.0001f ? TurntableState.ROTATED : TurntableState.STRAIGHT;
                // Only a change is written, so a settled turntable sends no state packet each
                // tick.
                if (rec.state() != settled) setState(level, rec, settled, 0L);
            }
        }
    }

    private static void startRotate(ServerLevel level, TurntableTrackRecord rec, float toAngle, long now) {
        if (!(level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity beN)) return;
        if (!(level.getBlockEntity(rec.farPlatform()) instanceof TrackAnchorBlockEntity beF)) return;

        // Start from the current angle; the duration scales with the distance
        // still to travel relative to the full rotation angle, so a retarget
        // mid-swing doesn't take a full swing's time.
        float fromAngle = beN.getTiltAngle();
        // The floor keeps the division finite when the rotation angle is zero.
        float fullAngle = Math.max(0.01f, (float) Math.toRadians(rec.rotationAngle()));
        // Example: with a 90° turntable and rotateDurationTicks of 60, reversing when the platform
        // is at 45° gives 45/90 × 60 = 30 ticks. A zero distance still yields one tick.
        int dur = Math.max(1, Math.round(Math.abs(toAngle - fromAngle) / fullAngle * rec.rotateDurationTicks()));
        // Both platforms get identical animations so the two deck ends move in step.
        beN.setTiltAnimation(fromAngle, toAngle, dur, now, rec.accel());
        beF.setTiltAnimation(fromAngle, toAngle, dur, now, rec.accel());
        // Every swing start, a retarget included, marks the record TRANSITIONING with the start
        // tick.
        setState(level, rec, TurntableState.TRANSITIONING, now);
    }

    private static void setState(ServerLevel level, TurntableTrackRecord rec,
                                 TurntableState state, long transStart) {
        // setState may return null, and then no packet is sent.
        TurntableTrackRecord u = TurntableTrackGraph.get(level).setState(rec.id(), state, transStart);
        if (u != null) {
            PacketDistributor.sendToAllPlayers(new SetTurntableTrackStatePacket(u.id(), u.state(),
                    u.transitionStartGameTime()));
        }
    }

    // ── removal ────────────────────────────────────────────────────────────────

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Only a real block change tears the turntable down. A state-only change such as a new
        // facing keeps it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            TurntableTrackRecord rec = TurntableTrackGraph.get(sl).byMachine(pos);
            if (rec != null) removeTurntableTrack(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Removes the turntable record, tells clients, and removes its anchor
     * blocks, release block and controller where they are still present.
     * Does nothing if the record was already gone.
     */
    public static void removeTurntableTrack(ServerLevel sl, TurntableTrackRecord rec) {
        // The record is removed first so that removing the controller further down, which runs
        // onRemove again, finds no record and stops there. A null result means an earlier call
        // already tore the turntable down.
        if (TurntableTrackGraph.get(sl).remove(rec.id()) == null) return;
        PacketDistributor.sendToAllPlayers(new RemoveTurntableTrackPacket(rec.id()));
        removeAnchorBlock(sl, rec.nearPlatform());
        removeAnchorBlock(sl, rec.farPlatform());
        removeAnchorBlock(sl, rec.straightA());
        removeAnchorBlock(sl, rec.straightB());
        removeAnchorBlock(sl, rec.rotatedC());
        removeAnchorBlock(sl, rec.rotatedD());
        if (sl.getBlockState(rec.releasePos()).getBlock() instanceof TurntableReleaseBlock) {
            sl.removeBlock(rec.releasePos(), false);
        }
        // When this runs from onRemove, the controller cell already holds the new block, so this
        // check fails there. Only other callers remove the controller here.
        if (sl.getBlockState(rec.machinePos()).getBlock() instanceof TurntableTrackMachineBlock) {
            sl.removeBlock(rec.machinePos(), false);
        }
    }

    private static void removeAnchorBlock(ServerLevel sl, BlockPos pos) {
        if (sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock) {
            sl.removeBlock(pos, false);
        }
    }
}
