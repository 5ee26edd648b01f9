package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.network.AddConnectionPacket;
import com.privovo.mccoasters.network.AddSwitchPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.OpenSwitchScreenPacket;
import com.privovo.mccoasters.network.RemoveSwitchPacket;
import com.privovo.mccoasters.network.SetSwitchStatePacket;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SwitchGeometry;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRoute;
import com.privovo.mccoasters.track.SwitchSide;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Switch machine: on placement it lays out a two-route track switch above itself (an entry anchor and
 * two exit anchors A and B, joined by track connections) and throws the switch between its routes
 * according to redstone power. Unpowered the switch rests on its default route, powered on the opposite
 * one; a change of route is animated over the switch's throw duration.
 */
public class SwitchMachineBlock extends Block implements EntityBlock, StructureControlBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public static final int SLIDE_DIST = 3;

    /** Default throw duration in ticks. */
    private static final int DEFAULT_DURATION = 15;

    public SwitchMachineBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SwitchMachineBlockEntity(pos, state);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the machine, so it stays directly under its recorded entry anchor.
        return PushReaction.BLOCK;
    }

    // ---- placement: build the switch, or refuse + remove-and-refund ------------------------------

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Everything past super runs only on the server; the client keeps just the placed block.
        if (!(level instanceof ServerLevel sl)) return;
        Direction facing = state.getValue(FACING);
        // Sneak-place picks a left switch (the mirror of a right; identical otherwise).
        SwitchSide side = (placer != null && placer.isShiftKeyDown()) ? SwitchSide.LEFT : SwitchSide.RIGHT;
        // buildSwitch places nothing and adds no record when it refuses, so removing the machine
        // below leaves nothing else to tear down.
        if (!buildSwitch(sl, pos, facing, side, CoasterType.DEFAULT)) {
            // Refused: nothing placed → remove the machine, refund one item to the placer, and tell them why.
            sl.removeBlock(pos, false);
            // Players for whom MaterialLedger.isFree holds get no refund item.
            if (placer instanceof Player p && !MaterialLedger.isFree(p)) {
                MaterialLedger.addOrDrop(p, new ItemStack(MCCoasters.SWITCH_MACHINE_ITEM.get()));
            }
            if (placer instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("mccoasters.switch.failed.obstructed"), true);
            }
        }
    }

    // ---- volume math + placement -----------------------------------------------------------------

    /**
     * Visual slide progress for a switch record: {@code 0} = fully route A, {@code 1} = fully route B.
     * While not transitioning it is a hard {@code 0}/{@code 1} from {@code active}; mid-throw it eases
     * by a smoothstep of the elapsed throw fraction toward the target route.
     */
    public static float slideProgress(SwitchRecord rec, long gameTime, float partialTick) {
        if (!rec.transitioning()) return rec.active() == SwitchRoute.B ? 1f : 0f;
        float elapsed = (gameTime - rec.throwStartGameTime()) + partialTick;
        // A zero or negative duration is treated as one tick, which avoids dividing by zero.
        float dur = Math.max(1f, rec.throwDurationTicks());
        // Clamped so a partial tick before the start or time past the end stays within 0..1.
        float t = Math.max(0f, Math.min(1f, elapsed / dur));
        // Smoothstep example: t = 0.25 becomes 0.15625, t = 0.5 stays 0.5 and t = 1 stays 1.
        t = t * t * (3f - 2f * t);                                   // smooth ease (0..1)
        // Toward A the progress runs from 1 down to 0, so both directions ease from the old route
        // to the new one.
        return rec.target() == SwitchRoute.B ? t : (1f - t);
    }

    /**
     * The world-space slide offset for the given connection of the switch, along the direction from
     * exit A to exit B: connection A is offset by {@code progress * d}, connection B by
     * {@code (progress - 1) * d}, where {@code d} is {@link SwitchGeometry#slideCells}. Any other
     * connection gets a zero offset.
     */
    public static Vector3f slideOffset(SwitchRecord rec, TrackConnection conn, TrackGauge gauge,
                                       long gameTime, float partialTick) {
        Vector3f unit = new Vector3f(rec.exitB().getX() - rec.exitA().getX(), 0f,
                rec.exitB().getZ() - rec.exitA().getZ());
        // Exits in the same column give no slide axis, and normalizing a zero vector would produce
        // NaN.
        if (unit.lengthSquared() < 1e-6f) return new Vector3f();
        unit.normalize();
        float d = SwitchGeometry.slideCells(gauge, rec.latA(), rec.latB());
        float progress = slideProgress(rec, gameTime, partialTick);
        // Connections are compared in canonical form, so the order of their endpoints does not
        // matter.
        TrackConnection cc = conn.canonical();
        // At progress 0 connection A sits in place and B is shifted by -d; at progress 1 A is
        // shifted by +d and B sits in place.
        if (cc.equals(rec.connA().canonical())) return unit.mul(progress * d);
        if (cc.equals(rec.connB().canonical())) return unit.mul((progress - 1f) * d);
        return new Vector3f();
    }

    /**
     * Lays out a standard switch in front of a freshly placed machine. Returns {@code false} (placing
     * nothing) if the footprint is obstructed.
     */
    static boolean buildSwitch(ServerLevel sl, BlockPos machinePos, Direction facing, SwitchSide side,
                               CoasterType type) {
        // The standard form: length 3, no offset on route A (latA=0), a one-step lateral split on route B
        // (latB=±1 depending on the side).
        int length = 3, latA = 0, latB = (side == SwitchSide.RIGHT) ? 1 : -1;
        // A freshly placed switch owns no cells yet, so the set of its own cells is empty.
        if (!footprintClear(sl, machinePos, facing, type.gauge(), length, latA, latB, java.util.Set.of())) return false;
        placeSwitch(sl, machinePos, facing, side, type, java.util.UUID.randomUUID(),
                SwitchRoute.A, DEFAULT_DURATION, length, latA, latB);
        return true;
    }

    /**
     * Is every cell of the switch footprint free (replaceable, or one of its own old cells)? The footprint
     * runs from the entry forward over the leg length and sideways over the lateral range of both exits.
     */
    private static boolean footprintClear(ServerLevel sl, BlockPos machinePos, Direction facing, TrackGauge gauge,
                                          int length, int latA, int latB, java.util.Set<BlockPos> own) {
        Direction rDir = facing.getClockWise();
        // The entry anchor sits directly above the machine; the rest of the footprint starts from
        // this cell.
        BlockPos entry = machinePos.above(1);
        int latMin = SwitchGeometry.worldLatMin(gauge, latA, latB);
        int latMax = SwitchGeometry.worldLatMax(gauge, latA, latB);
        // The range is inclusive, so the row holding the exit anchors is checked as well.
        for (int df = 0; df <= SwitchGeometry.legLen(gauge, length); df++) {
            for (int dd = latMin; dd <= latMax; dd++) {
                BlockPos cell = entry.relative(facing, df).relative(rDir, dd);
                // Cells that already belong to this switch count as free because a reconfigure
                // removes them before placing the new layout.
                if (!own.contains(cell) && !replaceable(sl, cell)) return false;
            }
        }
        return true;
    }

    /** Raw placement of one already-validated switch; shared by {@link #buildSwitch} and {@link #reconfigure}. */
    private static SwitchRecord placeSwitch(ServerLevel sl, BlockPos machinePos, Direction facing, SwitchSide side,
                                            CoasterType type, UUID id, SwitchRoute defaultRoute, int duration,
                                            int length, int latA, int latB) {
        Direction rDir = facing.getClockWise();
        // With facing NORTH, rDir is EAST, so exitA lies legLen cells north of the entry and offA
        // cells east.
        int legLen = SwitchGeometry.legLen(type.gauge(), length);
        int offA = SwitchGeometry.lateral(type.gauge(), latA);
        int offB = SwitchGeometry.lateral(type.gauge(), latB);
        BlockPos entry = machinePos.above(1);
        BlockPos exitBase = entry.relative(facing, legLen);
        BlockPos exitA = exitBase.relative(rDir, offA);
        BlockPos exitB = exitBase.relative(rDir, offB);

        // Yaw-only orientations for the three ports, derived from the machine facing and each exit's
        // forward/lateral offset.
        Vector3f fv = new Vector3f(-facing.getStepX(), 0, -facing.getStepZ());
        Vector3f rv = new Vector3f(rDir.getStepX(), 0, rDir.getStepZ());
        // Facing NORTH gives fv = (0, 0, 1) and atan2(0, -1) = π, so the entry yaw is π.
        Quaternionf qEntry = orientationFor(fv);
        // Facing NORTH, legLen 3 and lateral 1 give (-1, 0, 3)/√10 as the exit direction.
        Quaternionf qExitA = orientationFor(exitForward(fv, rv, legLen, offA));
        Quaternionf qExitB = orientationFor(exitForward(fv, rv, legLen, offB));

        // Every port is owned by the controller machine.
        placePort(sl, entry, qEntry, machinePos);
        placePort(sl, exitA, qExitA, machinePos);
        placePort(sl, exitB, qExitB, machinePos);

        TrackGraph graph = TrackGraph.get(sl);
        TrackConnection connA = graph.add(entry, exitA, DyeColor.GRAY);
        // The fallback is kept canonical so that the canonical comparisons in slideOffset still
        // match it.
        if (connA == null) connA = new TrackConnection(entry, exitA).canonical();   // fallback when the graph returns none
        TrackConnection connB = graph.add(entry, exitB, DyeColor.GRAY);
        if (connB == null) connB = new TrackConnection(entry, exitB).canonical();
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(connA, DyeColor.GRAY));
        PacketDistributor.sendToAllPlayers(new AddConnectionPacket(connB, DyeColor.GRAY));
        WoodenSupportMask.refreshNearConnection(sl, connA);
        WoodenSupportMask.refreshNearConnection(sl, connB);

        // Active, target and default all start on the default route with no throw running; if the
        // machine is powered, the next tick starts a throw.
        SwitchRecord rec = new SwitchRecord(id, machinePos, entry, exitA, exitB, connA, connB,
                defaultRoute, defaultRoute, defaultRoute, false, 0L, duration, side, type, length, latA, latB);
        SwitchGraph.get(sl).add(rec);
        PacketDistributor.sendToAllPlayers(new AddSwitchPacket(rec));
        CoasterLayouts.get(sl).stampComponent(java.util.Set.of(entry, exitA, exitB), type);
        ModNetwork.broadcastLayoutTypes(sl);
        return rec;
    }

    /**
     * Reconfigure a switch in place to a new coaster type and shape: validate the new footprint, tear down
     * the old record and anchors, then re-place it keeping the machine position, id, default route and
     * throw duration. Returns the new record, or {@code null} (leaving the old switch intact) if the new
     * footprint is obstructed.
     */
    public static SwitchRecord reconfigure(ServerLevel sl, SwitchRecord rec, CoasterType newType,
                                           int newLength, int newLatA, int newLatB) {
        // This requires the machine block to still be at machinePos, because getValue throws for a
        // state without FACING.
        Direction facing = sl.getBlockState(rec.machinePos()).getValue(FACING);
        SwitchSide side = rec.side();

        java.util.Set<BlockPos> own = java.util.Set.of(rec.entry(), rec.exitA(), rec.exitB());
        // This returns before anything is torn down, so a refusal leaves the old record, anchors
        // and connections as they were.
        if (!footprintClear(sl, rec.machinePos(), facing, newType.gauge(), newLength, newLatA, newLatB, own)) return null;

        // Captured before the old switch is torn down.
        boolean wasReversed = sl.getBlockEntity(rec.machinePos()) instanceof SwitchMachineBlockEntity be && be.isReversed();

        // The record is dropped before the anchors and then re-added under the same id, so clients
        // receive a remove followed by an add for that id.
        SwitchGraph.get(sl).remove(rec.id());
        PacketDistributor.sendToAllPlayers(new RemoveSwitchPacket(rec.id()));
        removeAnchor(sl, rec.entry());
        removeAnchor(sl, rec.exitA());
        removeAnchor(sl, rec.exitB());
        // The controller block itself is left in place across the reconfigure.
        SwitchRecord fresh = placeSwitch(sl, rec.machinePos(), facing, side, newType, rec.id(),
                rec.defaultRoute(), rec.throwDurationTicks(), newLength, newLatA, newLatB);
        // The rebuilt ports face the default way; turn them around if the machine was reversed.
        if (wasReversed) {
            flipHeading(sl, fresh.entry());
            flipHeading(sl, fresh.exitA());
            flipHeading(sl, fresh.exitB());
        }
        return fresh;
    }

    /** Rotate an existing port's heading by 180°, keeping its bank and pitch. */
    private static void flipHeading(ServerLevel sl, BlockPos pos) {
        if (!(sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor)) return;
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(anchor.getOrientation());
        anchor.setOrientation(WrenchRotation.quaternionFromEuler(
                e.bank(), e.pitch(), e.heading() + 180.0F));
    }

    private static boolean replaceable(ServerLevel sl, BlockPos pos) {
        return sl.getBlockState(pos).canBeReplaced();
    }

    /** Normalized {@code fv*legLen − rv*lateral}: the forward direction of a port's segment. */
    private static Vector3f exitForward(Vector3f fv, Vector3f rv, int legLen, int lateral) {
        return new Vector3f(fv).mul(legLen).sub(new Vector3f(rv).mul(lateral)).normalize();
    }

    /** A yaw-only orientation for the given forward direction. */
    private static Quaternionf orientationFor(Vector3f forward) {
        double theta = Math.atan2(-forward.x, -forward.z);
        return new Quaternionf().rotationY((float) theta);
    }

    /** Place a track anchor facing {@code orient}, already switch-owned by {@code controller}. */
    private static void placePort(ServerLevel sl, BlockPos pos, Quaternionf orient, BlockPos controller) {
        sl.setBlock(pos, MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (sl.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
            be.setOrientation(orient);
            be.setSwitchOwned(true, controller);
        }
    }

    // ---- interaction ----------------------------------------------------------------------------

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the screen opens when the server's packet arrives.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            SwitchRecord rec = SwitchGraph.get((ServerLevel) level).byMachine(pos);
            // A machine without a switch record lets the interaction pass on.
            if (rec == null) return InteractionResult.PASS;
            boolean reversed = level.getBlockEntity(pos) instanceof SwitchMachineBlockEntity be && be.isReversed();
            // Open the switch screen with the switch's current settings.
            PacketDistributor.sendToPlayer(sp, new OpenSwitchScreenPacket(pos, rec.defaultRoute(),
                    rec.throwDurationTicks(), reversed, rec.coasterType(), rec.length(), rec.latA(), rec.latB()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    // ---- per-tick signal reconciliation ---------------------------------------------------------

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> beType) {
        if (level.isClientSide) return null;
        if (beType != MCCoastersBlockEntities.SWITCH_MACHINE.get()) return null;
        // Only server levels reach this point, so the cast to ServerLevel holds.
        return (lvl, p, st, be) -> tickServer((ServerLevel) lvl, p);
    }

    private static void tickServer(ServerLevel level, BlockPos pos) {
        SwitchGraph sg = SwitchGraph.get(level);
        SwitchRecord rec = sg.byMachine(pos);
        if (rec == null) return;
        // A signal from any neighbouring side counts as powered.
        boolean powered = level.hasNeighborSignal(pos);
        SwitchRoute desired = powered ? rec.defaultRoute().opposite() : rec.defaultRoute();
        long now = level.getGameTime();
        // While a throw runs, this tick either restarts it, settles it or leaves it alone, and
        // never starts a second throw.
        if (rec.transitioning()) {
            if (rec.target() != desired) {
                // Desired route changed mid-throw: restart the throw toward the new route.
                broadcastState(sg, rec.id(), rec.active(), desired, true, now);
            } else if (now - rec.throwStartGameTime() >= Math.max(1, rec.throwDurationTicks())) {
                // Throw duration elapsed: settle on the target route.
                broadcastState(sg, rec.id(), rec.target(), rec.target(), false, 0L);
            }
            return;
        }
        // Reached only when idle, and a throw starts only if the resting route differs from the
        // desired one.
        if (rec.active() != desired) {
            // Start a throw toward the desired route.
            broadcastState(sg, rec.id(), rec.active(), desired, true, now);
        }
    }

    /** Store the new switch state and, if the switch exists, send it to all players. */
    private static void broadcastState(SwitchGraph sg, UUID id, SwitchRoute active, SwitchRoute target,
                                       boolean transitioning, long throwStart) {
        // setState gives null for an unknown id, and in that case no packet is sent.
        SwitchRecord u = sg.setState(id, active, target, transitioning, throwStart);
        if (u != null) {
            PacketDistributor.sendToAllPlayers(new SetSwitchStatePacket(u.id(), u.active(), u.target(),
                    u.transitioning(), u.throwStartGameTime()));
        }
    }

    // ---- removal / teardown ---------------------------------------------------------------------

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change that keeps the same block, such as a new FACING value, leaves the switch alone.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            SwitchRecord rec = SwitchGraph.get(sl).byMachine(pos);
            if (rec != null) removeSwitch(sl, rec);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Remove a switch's record, its three anchors and the machine block. Does nothing if already removed. */
    public static void removeSwitch(ServerLevel sl, SwitchRecord rec) {
        // A null here means the record was already removed, which ends the re-entry caused by the
        // removeBlock calls below.
        if (SwitchGraph.get(sl).remove(rec.id()) == null) return;   // already gone (re-entry guard)
        PacketDistributor.sendToAllPlayers(new RemoveSwitchPacket(rec.id()));
        removeAnchor(sl, rec.entry());
        removeAnchor(sl, rec.exitA());
        removeAnchor(sl, rec.exitB());
        // Drop the controller too, unless it is already gone.
        if (sl.getBlockState(rec.machinePos()).getBlock() instanceof SwitchMachineBlock) {
            sl.removeBlock(rec.machinePos(), false);
        }
    }

    private static void removeAnchor(ServerLevel sl, BlockPos pos) {
        // Only track anchors are removed; any other block at a port position is left untouched.
        if (sl.getBlockState(pos).getBlock() instanceof TrackAnchorBlock) {
            sl.removeBlock(pos, false);
        }
    }
}
