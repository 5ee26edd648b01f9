package com.privovo.mccoasters.network;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.DropTrackMachineBlock;
import com.privovo.mccoasters.block.SoundMachineBlockEntity;
import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.SwitchMachineBlockEntity;
import com.privovo.mccoasters.block.TiltTrackMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.TrackSensorBlockEntity;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.survival.TrackCost;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.SwitchGeometry;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.TiltTrackGraph;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handlers for coaster configuration packets. Each one drops the packet unless the
 * sender is a ServerPlayer, then reaches the world data through that player's own level.
 */
public final class ModNetwork {

    /**
     * Recolours a support beam. Every client is sent the updated beam only when setColor returns a
     * record.
     */
    private static void handlePaintBeam(PaintBeamPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SupportGraph graph = SupportGraph.get(level);
        SupportBeam target = graph.byId(pkt.beamId());
        if (target == null) return;
        SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, graph, target);
        if (seg != null) {
            // Reach is measured from the beam's midpoint, so either end of a long beam may lie
            // farther away than the limit.
            Vec3 mid = seg.a().add(seg.b()).scale(0.5);
            // The limit is a squared distance: 64.0 allows 8 blocks from the eyes. When no segment
            // can be built, no reach check runs and the change goes ahead.
            if (outOfReachVec(sp, mid, 64.0)) return;
        }
        SupportBeam updated = graph.setColor(pkt.beamId(), pkt.color());
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
        }
    }

    /**
     * Only wooden beams take a roll; steel beams are ignored silently.
     */
    private static void handleSetBeamRoll(SetBeamRollPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SupportGraph graph = SupportGraph.get(level);
        SupportBeam target = graph.byId(pkt.beamId());
        if (target == null || !target.isWooden()) return;
        SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, graph, target);
        if (seg != null) {
            Vec3 mid = seg.a().add(seg.b()).scale(0.5);
            if (outOfReachVec(sp, mid, 64.0)) return;
        }
        SupportBeam updated = graph.setRoll(pkt.beamId(), pkt.roll());
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
            // Wooden supports attached to the beam are refreshed to match the new roll.
            refreshWoodenSupportsForBeam(level, graph, updated);
        }
    }

    /**
     * A switch has two connections, and both are recoloured. The canonical form is used so the
     * graph key and the client packet name the same connection.
     */
    private static void paintSwitch(ServerLevel level, SwitchRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        for (TrackConnection c : new TrackConnection[]{rec.connA(), rec.connB()}) {
            TrackConnection canon = c.canonical();
            graph.setColor(canon, color);
            PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        }
    }

    /**
     * The platform connection and the drop-track record are coloured separately. Clients get one
     * packet for each, and the record packet is sent only when setColor finds the id.
     */
    private static void paintDropTrack(ServerLevel level, DropTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        DropTrackRecord updated = DropTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(updated));
    }

    private static void paintTiltTrack(ServerLevel level, TiltTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        TiltTrackRecord updated = TiltTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddTiltTrackPacket(updated));
    }

    private static void paintTurntableTrack(ServerLevel level, TurntableTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        TurntableTrackRecord updated = TurntableTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddTurntableTrackPacket(updated));
    }

    private static void paintSlideTrack(ServerLevel level, SlideTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        SlideTrackRecord updated = SlideTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddSlideTrackPacket(updated));
    }

    private static void handleSetBeamThickness(SetBeamThicknessPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SupportGraph graph = SupportGraph.get(level);
        SupportBeam target = graph.byId(pkt.beamId());
        if (target == null) return;
        SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, graph, target);
        if (seg != null) {
            Vec3 mid = seg.a().add(seg.b()).scale(0.5);
            if (outOfReachVec(sp, mid, 64.0)) return;
        }
        // Survival: resizing a beam re-balances its piece item by the change in
        // cross-section (length is fixed). Charge for a thicker run, hand back the
        // difference for a thinner one. Wooden beams price in their wood's own item.
        if (!MaterialLedger.isFree(sp) && seg != null
                && target.thickness() != pkt.thickness()) {
            boolean wooden = target.isWooden();
            double m = wooden ? Config.survivalMetresPerWoodenPiece : Config.survivalMetresPerSteelPiece;
            double len = seg.a().distanceTo(seg.b());
            // Both counts use the same length and metres-per-piece, so only the thickness
            // multiplier moves the difference.
            int before = TrackCost.beamPieces(len, m, target.thickness().survivalMultiplier());
            int after = TrackCost.beamPieces(len, m, pkt.thickness().survivalMultiplier());
            Item pieceItem = wooden
                    ? MCCoasters.WOODEN_BEAM_ITEMS.get(target.wood()).get()
                    : MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(target.color()).get();
            if (after > before) {
                Bill<Item> bill = new Bill<>();
                bill.add(pieceItem, after - before);
                // Payment happens before the beam changes, so a failed payment leaves the beam at
                // its old thickness.
                if (!MaterialLedger.pay(sp, bill)) {
                    tellArg(sp, wooden ? "mccoasters.survival.need_wooden_beam" : "mccoasters.survival.need_beam", after - before);
                    return;
                }
            } else if (after < before) {
                // The refund is given here, before setThickness runs.
                MaterialLedger.refund(sp, pieceItem, before - after);
            }
        }
        SupportBeam updated = graph.setThickness(pkt.beamId(), pkt.thickness());
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
            refreshWoodenSupportsForBeam(level, graph, updated);
        }
    }

    private static void handleToggleLadder(ToggleLadderPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SupportGraph graph = SupportGraph.get(level);
        SupportBeam target = graph.byId(pkt.beamId());
        if (target == null) return;
        SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(level, graph, target);
        if (seg != null) {
            Vec3 mid = seg.a().add(seg.b()).scale(0.5);
            if (outOfReachVec(sp, mid, 64.0)) return;
        }
        // This flips the ladder from the server's current state and ignores any value in the
        // packet, so two identical packets cancel out.
        SupportBeam updated = graph.setLadder(pkt.beamId(), !target.hasLadder());
        if (updated != null) PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
    }

    /**
     * This checks that an endpoint still refers to something real. Beam and spline positions t
     * must lie in 0..1 inclusive, and an unrecognised endpoint kind is rejected.
     */
    private static boolean validEndpoint(ServerLevel level, SupportGraph graph, SupportEndpoint ep) {
        if (ep instanceof SupportEndpoint.BlockEndpoint be) {
            // Any track-anchor block entity counts as a valid endpoint, as does a solid block.
            return isSolidOrAnchor(level, be.pos());
        }
        if (ep instanceof SupportEndpoint.BeamEndpoint be) {
            return graph.byId(be.beamId()) != null
                    && be.t() >= 0F && be.t() <= 1F;
        }
        if (ep instanceof SupportEndpoint.SplineEndpoint se) {
            TrackGraph tg = TrackGraph.get(level);
            // The connection is canonicalised before the lookup because the graph stores
            // connections in canonical form.
            return tg.getAll().contains(se.connection().canonical())
                    && se.t() >= 0F && se.t() <= 1F;
        }
        return false;
    }

    private static boolean isSolidOrAnchor(ServerLevel level, BlockPos pos) {
        // An anchor passes before any shape test, so the checks below never apply to it.
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity) return true;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // Blocks holding fluid are rejected even when their block shape is solid.
        if (!state.getFluidState().isEmpty()) return false;
        if (state.canBeReplaced()) return false;  // tall grass, snow layers, etc.
        // An empty collision shape counts as non-solid, so non-colliding blocks cannot carry a
        // support.
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * maxSqr is compared against the squared distance to the eye position. No square root is
     * taken, so callers pass the square of the reach in blocks.
     */
    private static boolean outOfReachVec(ServerPlayer sp, Vec3 p, double maxSqr) {
        return p.distanceToSqr(sp.getEyePosition()) > maxSqr;
    }

    private static void handleSelectSeat(SelectSeatPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        Entity entity = level.getEntity(pkt.cartEntityId());
        if (!(entity instanceof CoasterCarEntity cart) || cart.isRemoved()) return;
        if (outOfReachEntity(sp, cart)) return;
        int seat = pkt.seatIndex();
        // The seat must index into the car's effective design. Negative or too-large indexes are
        // dropped.
        if (seat < 0 || seat >= cart.effectiveDesign().seatCount()) return;
        UUID uuid = sp.getUUID();
        // First-come-first-served: if someone else holds the picked seat, take
        // the first free one instead.
        if (cart.isSeatOccupiedByOther(seat, uuid)) {
            seat = cart.firstFreeSeatExcluding(uuid);
            // When the car has no free seat for this player, nothing is assigned and the player
            // gets no message.
            if (seat < 0) return;  // car is full
        }
        cart.assignSeat(uuid, seat);
    }

    private static void handleSetSensorConfig(SetSensorConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        Level level = sp.level();
        if (level.getBlockEntity(pkt.pos()) instanceof TrackSensorBlockEntity be) {
            be.setMode(pkt.mode());
            be.setWindowDepth(pkt.depth());
        }
    }

    private static void handleSetSoundMachineConfig(SetSoundMachineConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof SoundMachineBlockEntity be) {
            be.applyConfig(pkt.mode(), pkt.soundId(), pkt.volume(), pkt.pitch(), pkt.radius());
        }
    }

    private static void handleSetSwitchConfig(SetSwitchConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SwitchGraph sg = SwitchGraph.get(level);
        SwitchRecord rec = sg.byMachine(pkt.pos());
        if (rec == null) return;

        // Values are clamped before the equality test. Two different raw offsets that clamp to the
        // same value are still refused.
        int newLength = SwitchRecord.clampLength(pkt.length());
        int newLatA = SwitchGeometry.clampLat(pkt.latA());
        int newLatB = SwitchGeometry.clampLat(pkt.latB());
        // The two legs must have different lateral offsets.
        if (newLatA == newLatB) {
            tell(sp, "mccoasters.switch_config.legs_equal");
            return;
        }
        boolean layoutChanged = pkt.coasterType() != rec.coasterType()
                || newLength != rec.length()
                || newLatA != rec.latA()
                || newLatB != rec.latB();
        if (layoutChanged) {
            // reconfigure() returns null when the new layout is blocked; the
            // existing record is then kept.
            SwitchRecord rebuilt = SwitchMachineBlock.reconfigure(
                    level, rec, pkt.coasterType(), newLength, newLatA, newLatB);
            if (rebuilt == null) {
                tell(sp, "mccoasters.structure_config.gauge_blocked");
            } else {
                // Everything from here on uses the rebuilt record, including its id and anchors.
                rec = rebuilt;
            }
        }
        // This clamps the duration to 2..60 ticks: 0 becomes 2 and 100 becomes 60.
        int dur = Math.max(2, Math.min(60, pkt.durationTicks()));
        SwitchRecord updated = sg.applyConfig(rec.id(), pkt.route(), dur);
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new AddSwitchPacket(updated));
        }
        // Changing the direction flips the heading of the entry and both exit anchors.
        if (level.getBlockEntity(pkt.pos()) instanceof SwitchMachineBlockEntity be
                && pkt.reversed() != be.isReversed()) {
            flipAnchorHeading(level, rec.entry());
            flipAnchorHeading(level, rec.exitA());
            flipAnchorHeading(level, rec.exitB());
            be.setReversed(pkt.reversed());
        }
    }

    private static void handleSetDropTrackConfig(SetDropTrackConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        DropTrackGraph dg = DropTrackGraph.get(level);
        DropTrackRecord rec = dg.byMachine(pkt.pos());
        if (rec == null) return;

        int newHeight = DropTrackRecord.clampHeight(pkt.maxHeight());
        int newLength = DropTrackRecord.clampLength(pkt.length());
        float liftSpeed = DropTrackRecord.clampLiftSpeed(pkt.liftSpeed());
        float accel = DropTrackRecord.clampAccel(pkt.accel());
        float launchSpeed = DropTrackRecord.clampLaunchSpeed(pkt.launchSpeed());
        float brakeStrength = DropTrackRecord.clampBrakeStrength(pkt.brakeStrength());
        CoasterType newType = pkt.coasterType();

        // Length, height or coaster type force a rebuild of the structure. Motion-only changes
        // just replace the record.
        boolean structural = newLength != rec.length() || newHeight != rec.maxHeight()
                || newType != rec.coasterType();
        if (structural) {
            // reconfigure() returns null when the rebuild fails, and the old record then stays in
            // place.
            DropTrackRecord rebuilt = DropTrackMachineBlock.reconfigure(
                    level, rec, newLength, newHeight, liftSpeed, accel,
                    launchSpeed, pkt.launchDir(), pkt.defaultUp(), newType);
            if (rebuilt != null) {
                // The brake strength is applied on top of the rebuilt record.
                DropTrackRecord withBrake = dg.replace(rebuilt.withConfig(
                        liftSpeed, accel, launchSpeed, pkt.launchDir(), pkt.defaultUp(), brakeStrength));
                PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(withBrake));
                return;
            }
            // The rebuild failed; only the motion settings below are applied.
            tell(sp, "mccoasters.drop_track.failed.obstructed");
        }

        // This applies the motion settings to the existing record. After a failed rebuild, the
        // length, height and type stay as they were.
        DropTrackRecord updated = dg.replace(rec.withConfig(
                liftSpeed, accel, launchSpeed, pkt.launchDir(), pkt.defaultUp(), brakeStrength));
        PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(updated));
    }

    private static void handleSetTiltTrackConfig(SetTiltTrackConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        TiltTrackGraph tg = TiltTrackGraph.get(level);
        TiltTrackRecord rec = tg.byMachine(pkt.pos());
        if (rec == null) return;

        int newLength = TiltTrackRecord.clampLength(pkt.length());
        float newAngle = TiltTrackRecord.clampTiltAngle(pkt.tiltAngle());
        float tiltSpeed = TiltTrackRecord.clampTiltSpeed(pkt.tiltSpeed());
        float accel = TiltTrackRecord.clampAccel(pkt.accel());
        float cruiseSpeed = TiltTrackRecord.clampCruiseSpeed(pkt.cruiseSpeed());
        float brakeZone = TiltTrackRecord.clampBrakeZone(pkt.brakeZone());
        boolean defaultTilted = pkt.defaultTilted();
        CoasterType newType = pkt.coasterType();

        boolean structural = newLength != rec.length()
                || Math.abs(newAngle - rec.tiltAngle()) > 0.5F
                || newType != rec.coasterType();
        if (structural) {
            // A successful rebuild already takes the motion settings; on failure
            // only the motion settings below are applied.
            if (TiltTrackMachineBlock.reconfigure(level, rec, newLength, newAngle,
                    tiltSpeed, accel, cruiseSpeed, brakeZone, defaultTilted, newType) != null) {
                return;
            }
            tell(sp, "mccoasters.tilt_track.failed.obstructed");
        }
        // When there is no rebuild, or the rebuild fails, only the motion settings and the default
        // tilt change.
        TiltTrackRecord updated = tg.replace(
                rec.withConfig(tiltSpeed, accel, cruiseSpeed, brakeZone, defaultTilted));
        PacketDistributor.sendToAllPlayers(new AddTiltTrackPacket(updated));
    }
}
