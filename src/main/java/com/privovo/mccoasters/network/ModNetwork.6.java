package com.privovo.mccoasters.network;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.block.WoodenSupportBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.item.InventoryColorPicker;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.survival.TrackCost;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.SegmentBlockSweep;
import com.privovo.mccoasters.track.SlideTrackGraph;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.TiltTrackGraph;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import com.privovo.mccoasters.track.WoodType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jetbrains.annotations.Nullable;

public final class ModNetwork {

    private static void handleDecoupleCar(
            DecoupleCarPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        // Every handler returns quietly unless the sender is a server player.
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();

        CoasterCarEntity target = resolveCar(level, pkt.car());
        if (target == null) {
            tell(sp, "mccoasters.coupler.cannot_couple_missing");
            return;
        }
        // Out of reach fails silently, with no message.
        if (outOfReachEntity(sp, target)) return;

        // Lead car can't be decoupled (nothing in front to separate from).
        if (target.positionIndex() == 0) {
            tell(sp, "mccoasters.coupler.cannot_decouple_lead");
            return;
        }

        UUID oldLeadUuid = target.leadUuid();
        List<CoasterCarEntity> members =
                CoasterCarEntity.findTrainMembers(
                        level, oldLeadUuid, target);
        // A train of fewer than two cars has nothing to split.
        if (members.size() < 2) return;

        // Index where the clicked car sits.
        int splitIdx = -1;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getUUID().equals(target.getUUID())) {
                splitIdx = i;
                break;
            }
        }
        // Also returns when the clicked car isn't in the member list at all. That keeps
        // frontMembers non-empty, so get(0) below is valid.
        if (splitIdx <= 0) return;

        // Both halves are subList views over members. The code treats index 0 as the old lead, so
        // it relies on findTrainMembers returning the train lead-first.
        List<CoasterCarEntity> frontMembers =
                members.subList(0, splitIdx);
        List<CoasterCarEntity> backMembers =
                members.subList(splitIdx, members.size());

        // Front train keeps the old lead -- its car list and lead pointer shrink.
        int frontSize = frontMembers.size();
        for (CoasterCarEntity m : frontMembers) {
            // Front cars keep their position index. Only the lead (index 0) stores a null lead
            // UUID, and every front car records the smaller train size.
            UUID leadField = m.positionIndex() == 0 ? null : oldLeadUuid;
            m.setTrainMembership(leadField, m.positionIndex(), frontSize);
        }

        // Back train: clicked car becomes the new lead. We re-seed its path by walking
        // backward from the old lead's path by the clicked car's offset (so the new
        // lead starts exactly where the clicked car was).
        CoasterCarEntity oldLead = frontMembers.get(0);
        // Offsets come from the full pre-split member list, indexed by splitIdx, so this is the
        // clicked car's distance behind the old lead. Walking that far back from the old lead's
        // path puts the new lead exactly where the clicked car already sits.
        CoasterCarPath oldLeadPath = oldLead.pathSnapshot();
        CoasterCarPath.CarFrame newLeadFrame =
                oldLeadPath.walkBackward(
                        trainOffsets(members)[splitIdx], level);
        if (newLeadFrame == null) return;  // path too short to seed the new lead

        // The old lead's velocity is carried over so the detached back train keeps moving at the
        // same speed.
        target.initPathFromFrame(newLeadFrame, oldLeadPath.velocity());

        int backSize = backMembers.size();
        UUID newLeadUuid = target.getUUID();
        // First back-train member becomes the new lead; rel index shifts down by splitIdx.
        for (int rel = 0; rel < backMembers.size(); rel++) {
            CoasterCarEntity m = backMembers.get(rel);
            UUID leadField = rel == 0 ? null : newLeadUuid;
            m.setTrainMembership(leadField, rel, backSize);
        }
        // The new lead's path is now authoritative; each follower re-seeds from it.
        CoasterCarPath newLeadPath = target.pathSnapshot();
        // These offsets are recomputed over the back members only, so index 0 is the new lead and
        // every other offset is measured from it.
        float[] backOffsets = trainOffsets(backMembers);
        // Skip the new lead itself (rel 0) -- its path was seeded directly above.
        for (int rel = 1; rel < backMembers.size(); rel++) {
            backMembers.get(rel).setTrainOffset(backOffsets[rel]);
            CoasterCarPath.CarFrame f =
                    newLeadPath.walkBackward(backOffsets[rel], level);
            // A follower whose frame can't be found still gets its new offset and membership, but
            // keeps its previous path.
            if (f != null) backMembers.get(rel).initPathFromFrame(f, newLeadPath.velocity());
        }

        tell(sp, "mccoasters.coupler.decoupled");
    }

    /** Decoupler lookup: null if the entity is missing, not a coaster car, or already removed. */
    @Nullable
    private static CoasterCarEntity resolveCar(
            ServerLevel level,
            UUID uuid
    ) {
        Entity e = level.getEntity(uuid);
        return (e instanceof CoasterCarEntity car
                && !car.isRemoved()) ? car : null;
    }

    private static boolean outOfReachEntity(
            ServerPlayer sp,
            CoasterCarEntity car
    ) {
        double dx = car.getX() - sp.getX();
        double dy = car.getY() - sp.getY();
        double dz = car.getZ() - sp.getZ();
        // Squared distance is compared to 64, so the car is out of reach when it is more than 8
        // blocks away. For example, dx=6, dy=0, dz=6 gives 72, which is out of reach.
        return dx * dx + dy * dy + dz * dz > 64.0;
    }

    private static void handleDisconnect(DisconnectAnchorsPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        // Reach check: either endpoint must be in range.
        if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();

        // Branches owned by a switch or a drop track can't be disconnected directly
        if (SwitchGraph.get(level).isBranch(new TrackConnection(pkt.a(), pkt.b()))) {
            tell(sp, "mccoasters.switch.port_locked");
            return;
        }
        if (DropTrackGraph.get(level).isBranch(new TrackConnection(pkt.a(), pkt.b()))) {
            tell(sp, "mccoasters.switch.port_locked");
            return;
        }

        TrackGraph graph = TrackGraph.get(level);
        int refundPieces = 0;
        DyeColor refundColor = DyeColor.GRAY;
        // The refund is priced before graph.remove, while the edge and its color still exist. Free
        // players get nothing back, and both endpoints must still be anchor block entities to
        // measure the spline chord.
        if (!MaterialLedger.isFree(sp)
                && graph.contains(pkt.a(), pkt.b())
                && level.getBlockEntity(pkt.a()) instanceof TrackAnchorBlockEntity refA
                && level.getBlockEntity(pkt.b()) instanceof TrackAnchorBlockEntity refB) {
            refundPieces = TrackCost.pieces(TrackCost.chordLength(TrackAnchorBlockEntity.splinePoint(pkt.a(), refA),
                    TrackAnchorBlockEntity.splinePoint(pkt.b(), refB)), Config.survivalMetresPerSteelPiece);
            refundColor = graph.getColor(new TrackConnection(pkt.a(), pkt.b()).canonical());
        }

        // Invalidate ride stats around the edge being removed
        RideStats.get(level).invalidate(level, pkt.a());
        TrackConnection removed = graph.remove(pkt.a(), pkt.b());
        if (removed != null) {
            // The refund is only paid if the connection was actually removed. GRAY is never used,
            // because refundPieces stays 0 unless a color was read.
            if (refundPieces > 0) MaterialLedger.refund(sp, MCCoasters.TRACK_PIECE_ITEMS.get(refundColor).get(), refundPieces);
            PacketDistributor.sendToAllPlayers(new RemoveConnectionPacket(removed), new CustomPacketPayload[0]);
            // Wooden supports near the vacated corridor may no longer reach anything;
            // let the veneer reconcile them.
            WoodenSupportMask.refreshNearConnection(level, removed);
            // Remove supports attached to the removed connection, so their beams
            // don't keep rendering as floating geometry.
            SupportGraph supports = SupportGraph.get(level);
            // Support beams are removed after the track connection itself, and each one is
            // broadcast so clients drop the same beams.
            for (SupportBeam beam : supports.removeAllInvolvingConnection(removed)) {
                PacketDistributor.sendToAllPlayers(
                        new RemoveSupportPacket(beam), new CustomPacketPayload[0]);
            }
            tell(sp, "mccoasters.linker.disconnected");
        }
    }

    private static void handleConnectSupport(ConnectSupportPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();

        SupportGraph graph = SupportGraph.get(level);
        if (!validEndpoint(level, graph, pkt.a()) || !validEndpoint(level, graph, pkt.b())) {
            tell(sp, "mccoasters.support.failed.bad_endpoint");
            return;
        }

        // Resolve both endpoints to world positions.
        Vec3 pa = SupportBeamGeometry.resolveEndpoint(level, graph, pkt.a(), 8);
        Vec3 pb = SupportBeamGeometry.resolveEndpoint(level, graph, pkt.b(), 8);
        // Either endpoint failing to resolve gets the same message as an invalid endpoint.
        if (pa == null || pb == null) {
            tell(sp, "mccoasters.support.failed.bad_endpoint");
            return;
        }
        // Degenerate beam: both ends resolve to the same point.
        if (pa.distanceToSqr(pb) < 1.0e-4) {
            // A squared threshold of 1.0e-4 means the two ends are within 0.01 blocks of each
            // other. The rejection is silent, with no message to the player.
            return;
        }
        // Reject only if BOTH ends are out of reach.
        if (outOfReachVec(sp, pa, 144.0) && outOfReachVec(sp, pb, 144.0)) return;
        // Length cap: 32 blocks.
        if (pa.distanceToSqr(pb) > 1024.0) {
            // 1024 is 32 squared, so comparing squared distance enforces the 32-block cap without
            // a square root.
            tellArg(sp, "mccoasters.support.failed.too_far", 32);
            return;
        }
        // Don't allow beams that would clip through a solid block (terrain, walls,
        // structures), ignoring the cells the endpoints attach to.
        Set<BlockPos> attachmentSkips =
                collectAttachmentSkipCells(level, pkt.a(), pkt.b());
        if (SegmentBlockSweep.crossesSolid(
                level, pa, pb, BeamThickness.DEFAULT.radius,
                attachmentSkips)) {
            tell(sp, "mccoasters.support.failed.crosses_solid");
            return;
        }

        // Survival: beams cost item stock. The color or wood of the beam follows the
        // first stock that can cover the whole bill.
        DyeColor beamColor = pkt.color();
        WoodType beamWood = pkt.wood();
        if (!MaterialLedger.isFree(sp)) {
            boolean wooden = pkt.material() == BeamMaterial.WOODEN;
            // The cost uses the resolved beam length: metres per piece by material, scaled by the
            // thickness multiplier.
            int need = TrackCost.beamPieces(pa.distanceTo(pb),
                    wooden ? Config.survivalMetresPerWoodenPiece : Config.survivalMetresPerSteelPiece,
                    pkt.thickness().survivalMultiplier());
            Item pieceItem;
            if (wooden) {
                // In survival, the packet's wood or color is replaced by the first stock that
                // covers the whole bill. In free mode the packet's choice stands.
                Optional<WoodType> afford =
                        InventoryColorPicker.firstWoodenBeamWood(sp, need);
                if (afford.isEmpty()) {
                    tellArg(sp, "mccoasters.survival.need_wooden_beam", need);
                    return;
                }
                beamWood = afford.get();
                pieceItem = MCCoasters.WOODEN_BEAM_ITEMS.get(beamWood).get();
            } else {
                Optional<DyeColor> afford = InventoryColorPicker.firstBeamPieceColor(sp, need);
                if (afford.isEmpty()) {
                    tellArg(sp, "mccoasters.survival.need_beam", need);
                    return;
                }
                beamColor = afford.get();
                pieceItem = MCCoasters.SUPPORT_BEAM_PIECE_ITEMS
                        .get(beamColor).get();
            }
            Bill<Item> bill = new Bill<>();
            bill.add(pieceItem, need);
            // Payment can still fail after the stock check, for example if stock changed. In that
            // case nothing is added.
            if (!MaterialLedger.pay(sp, bill)) {
                tellArg(sp, wooden ? "mccoasters.survival.need_wooden_beam"
                        : "mccoasters.survival.need_beam", need);
                return;
            }
        }

        // The beam is only added after every check and the payment have passed, so a rejected beam
        // never costs anything.
        SupportBeam added = graph.add(
                pkt.a(), pkt.b(), pkt.thickness(), beamColor, pkt.material(),
                beamWood, pkt.roll());
        PacketDistributor.sendToAllPlayers(
                new AddSupportPacket(added), new CustomPacketPayload[0]);
        // A new wooden beam may affect nearby wooden support columns.
        refreshWoodenSupportsForBeam(level, graph, added);
        tell(sp, "mccoasters.support.connected");
    }

    /**
     * Refreshes the wooden supports around a wooden beam's swept box. Non-wooden
     * beams are ignored.
     */
    private static void refreshWoodenSupportsForBeam(
            ServerLevel level,
            SupportGraph graph,
            SupportBeam beam
    ) {
        if (beam == null || !beam.isWooden()) return;
        SupportBeamGeometry.Segment seg =
                SupportBeamGeometry.segment(level, graph, beam);
        if (seg == null) return;
        Vec3 a = seg.a();
        Vec3 b = seg.b();
        // The AABB is built from two opposite corners in any order. Inflating by radius+0.5 widens
        // every side, so a beam of radius 0.25 grows its box by 0.75 blocks per side.
        AABB box = new AABB(
                a.x, a.y, a.z, b.x, b.y, b.z).inflate(seg.radius() + 0.5);
        WoodenSupportMask.refreshNear(level, box);
    }

    private static void handleDisconnectSupport(
            DisconnectSupportPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();

        // Capture the clicked beam's swept box BEFORE cascade-removal deletes it from
        // the graph (the veneer refresh needs the segment, which needs the beam).
        SupportGraph graph = SupportGraph.get(level);
        // The clicked beam must be looked up before the cascade removal below. Both the reach
        // check and the wooden refresh box depend on it.
        SupportBeam target = graph.byId(pkt.beamId());
        // Reach check against the beam's midpoint.
        if (target != null) {
            SupportBeamGeometry.Segment reachSeg =
                    SupportBeamGeometry.segment(level, graph, target);
            if (reachSeg != null
                    && outOfReachVec(sp, reachSeg.a().add(reachSeg.b()).scale(0.5), 64.0)) {
                return;
            }
        }
        AABB woodenBox = null;
        if (target != null && target.isWooden()) {
            SupportBeamGeometry.Segment seg =
                    SupportBeamGeometry.segment(level, graph, target);
            if (seg != null) {
                woodenBox = new AABB(
                        seg.a().x, seg.a().y, seg.a().z,
                        seg.b().x, seg.b().y, seg.b().z).inflate(seg.radius() + 0.5);
            }
        }
        // Refund the dismantled beams (whole cascade) before they vanish from the graph.
        Bill<Item> refund = new Bill<>();
        if (!MaterialLedger.isFree(sp)) {
            // The cascade is collected and priced before removeCascading runs, because segment()
            // needs each beam to still be in the graph. A beam whose segment can't be resolved is
            // not refunded.
            for (SupportBeam doomed : graph.collectCascade(pkt.beamId())) {
                SupportBeamGeometry.Segment seg =
                        SupportBeamGeometry.segment(level, graph, doomed);
                if (seg == null) continue;
                boolean wooden = doomed.isWooden();
                // Wooden beams refund their wood variant's item and steel beams refund their
                // color's piece item. Each uses the same beamPieces rule that charged for it.
                refund.add(wooden ? MCCoasters.WOODEN_BEAM_ITEMS
                                .get(doomed.wood()).get()
                                : MCCoasters.SUPPORT_BEAM_PIECE_ITEMS
                                        .get(doomed.color()).get(),
                        TrackCost.beamPieces(seg.a().distanceTo(seg.b()),
                                wooden ? Config.survivalMetresPerWoodenPiece : Config.survivalMetresPerSteelPiece,
                                doomed.thickness().survivalMultiplier()));
            }
        }
        // Remove the beam and everything cascading from it; each removed beam is
        // broadcast so all clients tear down the same set.
        for (SupportBeam beam : graph.removeCascading(pkt.beamId())) {
            PacketDistributor.sendToAllPlayers(
                    new RemoveSupportPacket(beam), new CustomPacketPayload[0]);
        }
        // The refund is paid out only after the beams are gone. The Bill groups beams of the same
        // item into one refund call.
        for (Map.Entry<Item, Integer> e : refund.charges().entrySet()) {
            MaterialLedger.refund(sp, e.getKey(), e.getValue());
        }
        // Let the veneer reconcile wooden supports around the dismantled wooden beam.
        if (woodenBox != null) WoodenSupportMask.refreshNear(level, woodenBox);
    }

    private static void handlePaintConnection(
            PaintConnectionPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        // Reach check: either endpoint must be in range.
        if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        TrackGraph graph = TrackGraph.get(level);
        // The connection must really exist: a malformed pair can't repaint the world.
        if (!graph.contains(pkt.a(), pkt.b())) return;
        TrackConnection canonical =
                new TrackConnection(pkt.a(), pkt.b()).canonical();

        // A branch owned by an assembly repaints the whole assembly.
        SwitchRecord swrec =
                SwitchGraph.get(level).byBranch(canonical);
        if (swrec != null) {
            paintSwitch(level, swrec, pkt.color());
            return;
        }
        DropTrackRecord dtrec =
                DropTrackGraph.get(level).byBranch(canonical);
        if (dtrec != null) {
            paintDropTrack(level, dtrec, pkt.color());
            return;
        }
        TiltTrackRecord ttrec =
                TiltTrackGraph.get(level).byBranch(canonical);
        if (ttrec != null) {
            paintTiltTrack(level, ttrec, pkt.color());
            return;
        }
        TurntableTrackRecord tnrec =
                TurntableTrackGraph.get(level).byBranch(canonical);
        if (tnrec != null) {
            paintTurntableTrack(level, tnrec, pkt.color());
            return;
        }
        SlideTrackRecord slrec =
                SlideTrackGraph.get(level).byBranch(canonical);
        if (slrec != null) {
            paintSlideTrack(level, slrec, pkt.color());
            return;
        }
        // The color is stored and broadcast under the canonical connection, so clicking either end
        // gives the same record.
        graph.setColor(canonical, pkt.color());
        PacketDistributor.sendToAllPlayers(
                new UpdateConnectionColorPacket(
                        canonical, pkt.color()), new CustomPacketPayload[0]);
    }

    /**
     * Re-wood a track connection. A branch owned by an assembly re-woods the
     * assembly's platform connection(s) instead; only wooden-style track accepts wood.
     */
    private static void handleVeneerConnection(VeneerConnectionPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        TrackGraph graph = TrackGraph.get(level);
        if (!graph.contains(pkt.a(), pkt.b())) return;
        TrackConnection canonical = new TrackConnection(pkt.a(), pkt.b()).canonical();
        TrackStyle wooden =
                TrackStyle.WOODEN;

        // Assemblies are checked before the plain-track rule, so an assembly's own style decides
        // whether veneer is allowed.
        SwitchRecord swrec =
                SwitchGraph.get(level).byBranch(canonical);
        if (swrec != null) {
            // A non-wooden assembly takes no veneer.
            if (swrec.coasterType().style() != wooden) {
                tell(sp, "mccoasters.veneer.not_wooden");
                return;
            }
            // Both switch connections wear the clicked wood.
            setWood(level, swrec.connA(), pkt.wood());
            setWood(level, swrec.connB(), pkt.wood());
            return;
        }
        DropTrackRecord dtrec =
                DropTrackGraph.get(level).byBranch(canonical);
        if (dtrec != null) {
            if (dtrec.coasterType().style() != wooden) {
                tell(sp, "mccoasters.veneer.not_wooden");
                return;
            }
            setWood(level, dtrec.platformConn(), pkt.wood());
            return;
        }
        TiltTrackRecord ttrec =
                TiltTrackGraph.get(level).byBranch(canonical);
        if (ttrec != null) {
            if (ttrec.coasterType().style() != wooden) {
                tell(sp, "mccoasters.veneer.not_wooden");
                return;
            }
            setWood(level, ttrec.platformConn(), pkt.wood());
            return;
        }
        TurntableTrackRecord tnrec =
                TurntableTrackGraph.get(level).byBranch(canonical);
        if (tnrec != null) {
            if (tnrec.coasterType().style() != wooden) {
                tell(sp, "mccoasters.veneer.not_wooden");
                return;
            }
            setWood(level, tnrec.platformConn(), pkt.wood());
            return;
        }
        SlideTrackRecord slrec =
                SlideTrackGraph.get(level).byBranch(canonical);
        if (slrec != null) {
            if (slrec.coasterType().style() != wooden) {
                tell(sp, "mccoasters.veneer.not_wooden");
                return;
            }
            setWood(level, slrec.platformConn(), pkt.wood());
            return;
        }
        // Plain track connection: same wooden-style rule.
        if (CoasterLayouts.get(level).typeOf(canonical).style() != wooden) {
            tell(sp, "mccoasters.veneer.not_wooden");
            return;
        }
        setWood(level, canonical, pkt.wood());
    }

    private static void setWood(ServerLevel level, TrackConnection c, WoodType wood) {
        // The connection is canonicalized here, so callers can pass either endpoint order.
        TrackConnection canon = c.canonical();
        TrackGraph.get(level).setWood(canon, wood);
        PacketDistributor.sendToAllPlayers(
                new UpdateConnectionWoodPacket(canon, wood),
                new CustomPacketPayload[0]);
    }

    /**
     * Re-wood the clicked wooden support block: swap it to the requested wood variant
     * and recompute the new block entity's mask.
     */
    private static void handleVeneerSupport(
            VeneerSupportPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockState(pkt.pos()).getBlock() instanceof WoodenSupportBlock current)) {
            return;
        }
        // If the block already has the requested wood, it is left alone instead of being replaced.
        if (current.wood().equals(pkt.wood().serializedName())) return;

        DeferredBlock<WoodenSupportBlock> target =
                MCCoasters.WOODEN_SUPPORTS.get(
                        pkt.wood().serializedName());
        // A wood name with no registered support block is ignored.
        if (target == null) return;

        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pkt.pos(), target.get().defaultBlockState(), 3);
        // setBlock replaces the block entity, so the mask is recomputed on the new one rather than
        // carried over.
        if (level.getBlockEntity(pkt.pos())
                instanceof WoodenSupportBlockEntity be) {
            be.recomputeMask();
        }
    }

    /**
     * Re-wood a wooden support beam and broadcast the updated beam.
     */
    private static void handleVeneerBeam(
            VeneerBeamPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SupportGraph graph = SupportGraph.get(level);
        SupportBeam target = graph.byId(pkt.beamId());
        // Only wooden beams can be re-wooded.
        if (target == null || !target.isWooden()) return;
        // Reach check against the beam's midpoint.
        SupportBeamGeometry.Segment seg =
                SupportBeamGeometry.segment(level, graph, target);
        if (seg != null) {
            Vec3 mid =
                    seg.a().add(seg.b()).scale(0.5);
            if (outOfReachVec(sp, mid, 64.0)) return;
        }
        SupportBeam updated =
                graph.setWood(pkt.beamId(), pkt.wood());
        // A null result means the beam no longer exists, so nothing is broadcast.
        if (updated == null) return;
        PacketDistributor.sendToAllPlayers(
                new UpdateBeamPacket(updated),
                new CustomPacketPayload[0]);
    }

}
