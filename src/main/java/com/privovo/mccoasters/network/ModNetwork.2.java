package com.privovo.mccoasters.network;

import com.privovo.mccoasters.AnchorUndoStack;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.CameraBlockEntity;
import com.privovo.mccoasters.block.PhotoScreenBlockEntity;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.item.RideTrackerItem;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.MeasuredStats;
import com.privovo.mccoasters.track.PhotoStore;
import com.privovo.mccoasters.track.RideAnalysis;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {

    /** Registers every clientbound payload with an inert handler. */
    private static void registerClientboundStubs(PayloadRegistrar registrar) {
        registrar.playToClient(AddConnectionPacket.TYPE, AddConnectionPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveConnectionPacket.TYPE, RemoveConnectionPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncTrackGraphPacket.TYPE, SyncTrackGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncLayoutTypesPacket.TYPE, SyncLayoutTypesPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncLayoutCartDesignsPacket.TYPE, SyncLayoutCartDesignsPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncLayoutInvertedPacket.TYPE, SyncLayoutInvertedPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncCartDesignsPacket.TYPE, SyncCartDesignsPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncBlueprintsPacket.TYPE, SyncBlueprintsPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddSupportPacket.TYPE, AddSupportPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveSupportPacket.TYPE, RemoveSupportPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncSupportGraphPacket.TYPE, SyncSupportGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(UpdateConnectionColorPacket.TYPE, UpdateConnectionColorPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(UpdateConnectionWoodPacket.TYPE, UpdateConnectionWoodPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(UpdateBeamPacket.TYPE, UpdateBeamPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(UpdateSeatAssignmentPacket.TYPE, UpdateSeatAssignmentPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenSensorScreenPacket.TYPE, OpenSensorScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenSoundMachineScreenPacket.TYPE, OpenSoundMachineScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(PlayMachineLoopPacket.TYPE, PlayMachineLoopPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(StopMachineLoopPacket.TYPE, StopMachineLoopPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(StartCartMusicPacket.TYPE, StartCartMusicPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(StopCartMusicPacket.TYPE, StopCartMusicPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncSwitchGraphPacket.TYPE, SyncSwitchGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddSwitchPacket.TYPE, AddSwitchPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveSwitchPacket.TYPE, RemoveSwitchPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SetSwitchStatePacket.TYPE, SetSwitchStatePacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenSwitchScreenPacket.TYPE, OpenSwitchScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncDropTrackGraphPacket.TYPE, SyncDropTrackGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddDropTrackPacket.TYPE, AddDropTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveDropTrackPacket.TYPE, RemoveDropTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SetDropTrackStatePacket.TYPE, SetDropTrackStatePacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenDropTrackScreenPacket.TYPE, OpenDropTrackScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncTiltTrackGraphPacket.TYPE, SyncTiltTrackGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddTiltTrackPacket.TYPE, AddTiltTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveTiltTrackPacket.TYPE, RemoveTiltTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SetTiltTrackStatePacket.TYPE, SetTiltTrackStatePacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenTiltTrackScreenPacket.TYPE, OpenTiltTrackScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncTurntableTrackGraphPacket.TYPE, SyncTurntableTrackGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddTurntableTrackPacket.TYPE, AddTurntableTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveTurntableTrackPacket.TYPE, RemoveTurntableTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SetTurntableTrackStatePacket.TYPE, SetTurntableTrackStatePacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenTurntableTrackScreenPacket.TYPE, OpenTurntableTrackScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncSlideTrackGraphPacket.TYPE, SyncSlideTrackGraphPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SyncPhotoPacket.TYPE, SyncPhotoPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenCameraScreenPacket.TYPE, OpenCameraScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RenderCameraPacket.TYPE, RenderCameraPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(ClearPhotoPacket.TYPE, ClearPhotoPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(AddSlideTrackPacket.TYPE, AddSlideTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RemoveSlideTrackPacket.TYPE, RemoveSlideTrackPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(SetSlideTrackStatePacket.TYPE, SetSlideTrackStatePacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(OpenSlideTrackScreenPacket.TYPE, OpenSlideTrackScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
        registrar.playToClient(RideStatsScreenPacket.TYPE, RideStatsScreenPacket.STREAM_CODEC, ModNetwork::noopClient);
    }

    private static <T extends CustomPacketPayload> void noopClient(T payload, IPayloadContext ctx) {
        // Intentionally empty.
    }

    private static void handleUndoAnchor(UndoAnchorPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        var res = AnchorUndoStack.undo(sp);
        String key = switch (res) {
            case RESTORED -> "mccoasters.undo.restored";
            case RESTORED_NO_REFUND -> "mccoasters.survival.undo_partial";
            case UNAFFORDABLE -> "mccoasters.survival.undo_unaffordable";
            case BLOCKED -> "mccoasters.undo.blocked";
            case NOTHING -> "mccoasters.undo.nothing";
        };
        tell(sp, key);
    }

    private static void handleSetAnchorLocked(SetAnchorLockedPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor) {
            anchor.setLocked(pkt.locked());
        }
    }

    private static void handleLinkRideTracker(LinkRideTrackerPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64.0)) return;
        if (!(sp.level().getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) {
            tell(sp, "mccoasters.ride_tracker.not_anchor");
            return;
        }
        ItemStack held = sp.getMainHandItem();
        if (!(held.getItem() instanceof RideTrackerItem)) held = sp.getOffhandItem();
        if (!(held.getItem() instanceof RideTrackerItem)) return; // hand no longer holds a tracker
        ServerLevel level = (ServerLevel) sp.level();
        var rideStats = com.privovo.mccoasters.track.RideStats.get(level);
        // If the clicked anchor's root differs from the previous start's root,
        // this is a new layout, so it becomes the start. Same root as the
        // previous start (and a different anchor) means the finish line.
        // Same anchor twice just re-arms the start.
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        BlockPos clicked = pkt.anchor().immutable();
        BlockPos rootNew = CoasterLayouts.rootOf(level, clicked, conns);
        BlockPos prevStart = held.get(MCCoasters.LINKED_ANCHOR.get());
        boolean sameLayout = prevStart != null
                && CoasterLayouts.rootOf(level, prevStart, conns).equals(rootNew);
        if (sameLayout && !clicked.equals(prevStart)) {
            rideStats.setFinishLine(level, clicked);
            tellArg(sp, "mccoasters.ride_tracker.finish_set", clicked.toShortString());
        } else {
            rideStats.armStart(level, clicked);
            held.set(MCCoasters.LINKED_ANCHOR.get(), clicked);
            tellArg(sp, "mccoasters.ride_tracker.start_set", clicked.toShortString());
        }
    }

    private static void handleLinkPhotoScreen(LinkPhotoScreenPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.screen(), 64.0)) return;
        if (!(sp.level().getBlockEntity(pkt.screen()) instanceof com.privovo.mccoasters.block.PhotoScreenBlockEntity screen)) return;
        // Only bind the screen to an actual camera block entity.
        if (!(sp.level().getBlockEntity(pkt.camera()) instanceof com.privovo.mccoasters.block.CameraBlockEntity)) {
            tell(sp, "mccoasters.photo_linker.not_camera");
            return;
        }
        screen.setLinkedCamera(pkt.camera());
        tellArg(sp, "mccoasters.photo_linker.bound", pkt.camera().toShortString());
    }

    private static void handleUploadPhoto(UploadPhotoPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        byte[] png = pkt.png();
        if (png == null || png.length == 0 || png.length > 2097152) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.camera()) instanceof com.privovo.mccoasters.block.CameraBlockEntity)) return;
        com.privovo.mccoasters.track.PhotoStore.get(level).put(pkt.camera(), png);
        net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(
                new com.privovo.mccoasters.network.SyncPhotoPacket(pkt.camera().immutable(), png));
        // Shutter sound is played by the server so nearby listeners hear it.
        level.playSound(null, pkt.camera(),
                com.privovo.mccoasters.MCCoastersSounds.CAMERA_SHUTTER.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    private static void handleSetCameraConfig(SetCameraConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof com.privovo.mccoasters.block.CameraBlockEntity be) {
            be.applyConfig(pkt.pitch(), pkt.yawOffset(), pkt.fov());
        }
    }

    private static void handleRequestRideStats(RequestRideStatsPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) {
            tell(sp, "mccoasters.ride_tracker.link_lost");
            return;
        }
        RideAnalysis.Static stat = RideAnalysis.compute(level, pkt.anchor());
        // Measured telemetry is keyed by layout ROOT — pull the matching bucket
        // and extend its rideTime live if a recording is currently in flight.
        java.util.Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        net.minecraft.core.BlockPos root = CoasterLayouts.rootOf(level, pkt.anchor(), conns);
        com.privovo.mccoasters.track.RideStats rs =
                com.privovo.mccoasters.track.RideStats.get(level);
        com.privovo.mccoasters.track.MeasuredStats base = rs.forRoot(root);
        boolean live = false;
        long tStart = rs.timingStartOf(root);
        if (rs.timingCartOf(root) != null && tStart >= 0 && base != null) {
            // A timer running longer than five minutes is treated as orphaned and ended.
            float liveSecs = (level.getGameTime() - tStart) / 20f;
            if (liveSecs < 0f || liveSecs > 300f) {
                rs.endTiming(root);
            } else {
                base = base.withRideTime(liveSecs);
                base = base.withTotalAirtime(rs.liveAirtimeOf(root));
                live = true;
            }
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new RideStatsScreenPacket(pkt.anchor(),
                        RideStatsDto.of(stat, base, live)));
    }

    private static Set<BlockPos> layoutComponent(ServerLevel level, BlockPos anchor) {
        if (!(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity)) return Set.of();
        return CoasterLayouts.component(anchor, TrackGraph.get(level).getAll());
    }
}
