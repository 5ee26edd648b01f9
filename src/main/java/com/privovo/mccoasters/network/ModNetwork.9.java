package com.privovo.mccoasters.network;
import com.privovo.mccoasters.client.ClientBlueprintLibrary;
import com.privovo.mccoasters.client.ClientCartDesigns;
import com.privovo.mccoasters.client.ClientCoasterLayouts;
import com.privovo.mccoasters.client.ClientDropTrackGraph;
import com.privovo.mccoasters.client.ClientPhotoStore;
import com.privovo.mccoasters.client.ClientSlideTrackGraph;
import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientSwitchGraph;
import com.privovo.mccoasters.client.ClientTiltTrackGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.client.ClientTurntableTrackGraph;
import com.privovo.mccoasters.client.MachineSoundController;
import com.privovo.mccoasters.client.PhotoCapture;
import com.privovo.mccoasters.client.RideMusicController;
import com.privovo.mccoasters.client.screen.CameraConfigScreen;
import com.privovo.mccoasters.client.screen.DropTrackConfigScreen;
import com.privovo.mccoasters.client.screen.RideTrackerScreen;
import com.privovo.mccoasters.client.screen.SlideTrackConfigScreen;
import com.privovo.mccoasters.client.screen.SoundMachineConfigScreen;
import com.privovo.mccoasters.client.screen.SwitchMachineConfigScreen;
import com.privovo.mccoasters.client.screen.TiltTrackConfigScreen;
import com.privovo.mccoasters.client.screen.TrackSensorConfigScreen;
import com.privovo.mccoasters.client.screen.TurntableTrackConfigScreen;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.WoodType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network entry point for the mod. It holds server-side helpers and the client-bound packet
 * handlers.
 */
public final class ModNetwork {
    /** Tells the player which materials are still missing for an element, as one
     *  comma-separated list of at most four entries followed by an ellipsis. */
    private static void tellShortfall(ServerPlayer sp, String what, Bill<Item> bill) {
        // Only materials the player still lacks are in this map; it is empty when nothing is
        // missing. Each item's stock is counted live from the player via MaterialLedger.
        Map<Item, Integer> missing = bill.shortfall(i -> MaterialLedger.countOf(sp, i));
        Component list = null;
        int shown = 0;
        for (var e : missing.entrySet()) {
            // The ellipsis is added only when a fifth entry exists. For example, six missing items
            // show four entries and then "…", while exactly four show all four and no ellipsis.
            if (shown == 4) {
                list = Component.literal((list == null ? "" : list.getString() + ", ") + "…");
                break;
            }
            Component one = Component.translatable("mccoasters.survival.shortfall_entry",
                    e.getValue(), Component.translatable(e.getKey().getDescriptionId()));
            // Each join rebuilds the list as a literal from getString(), so earlier entries are
            // carried forward as plain text and only the newest entry stays translatable.
            list = (list == null) ? one : Component.literal(list.getString() + ", ").append(one);
            shown++;
        }
        // If nothing is missing, an empty component fills the list slot, so the message still
        // sends.
        sp.sendSystemMessage(Component.translatable("mccoasters.survival.element_missing",
                what, list == null ? Component.empty() : list));
    }

    // =================================================================
    // Client handlers
    // =================================================================
    private static final class ClientNetwork {
        static void handleAddConnection(AddConnectionPacket pkt, IPayloadContext ctx) {
            // This is an incremental change. The full graph is replaced only by the sync packet.
            ctx.enqueueWork(() -> ClientTrackGraph.add(pkt.connection(), pkt.color()));
        }

        static void handleRemoveConnection(RemoveConnectionPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTrackGraph.remove(pkt.connection()));
        }

        static void handleSyncTrackGraph(SyncTrackGraphPacket pkt, IPayloadContext ctx) {
            // Connections are replaced first, then colors and woods are rebuilt from lists that
            // line up with them by index.
            ctx.enqueueWork(() -> {
                ClientTrackGraph.replaceAll(pkt.connections());
                Map<TrackConnection, DyeColor> colorMap = new HashMap<>();
                List<TrackConnection> conns = pkt.connections();
                List<DyeColor> cols = pkt.colors();
                // The shorter list sets the bound. With 5 connections and 3 colors, only the first
                // 3 connections get a color, and the other 2 get no color entry.
                int n = Math.min(conns.size(), cols.size());
                // A connection listed twice keeps the color at its later index, because put
                // overwrites.
                for (int i = 0; i < n; i++) colorMap.put(conns.get(i), cols.get(i));
                ClientTrackGraph.replaceAllColors(colorMap);
                Map<TrackConnection, WoodType> woodMap = new HashMap<>();
                List<WoodType> wds = pkt.woods();
                // Woods are counted against the connection list separately, so a short wood list
                // never cuts off colors and a short color list never cuts off woods.
                int wn = Math.min(conns.size(), wds.size());
                for (int i = 0; i < wn; i++) woodMap.put(conns.get(i), wds.get(i));
                ClientTrackGraph.replaceAllWoods(woodMap);
            });
        }

        static void handleSyncLayoutTypes(SyncLayoutTypesPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Map<BlockPos, CoasterType> map = new HashMap<>();
                List<BlockPos> anchors = pkt.anchors();
                List<CoasterType> types = pkt.types();
                // Anchors and types are paired by index. Surplus entries in the longer list are
                // dropped, and a repeated anchor keeps its last type.
                int n = Math.min(anchors.size(), types.size());
                for (int i = 0; i < n; i++) map.put(anchors.get(i), types.get(i));
                ClientCoasterLayouts.replaceAll(map);
            });
        }

        static void handleSyncLayoutCartDesigns(SyncLayoutCartDesignsPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Map<BlockPos, String> map = new HashMap<>();
                List<BlockPos> anchors = pkt.anchors();
                List<String> names = pkt.designNames();
                // Pairing works as for layout types. Entries past the shorter list are ignored,
                // and a duplicate anchor keeps its last design name.
                int n = Math.min(anchors.size(), names.size());
                for (int i = 0; i < n; i++) map.put(anchors.get(i), names.get(i));
                ClientCoasterLayouts.replaceCartDesigns(map);
            });
        }

        static void handleSyncLayoutInverted(SyncLayoutInvertedPacket pkt, IPayloadContext ctx) {
            // The anchor list replaces the whole inverted set, so any anchor absent from the
            // packet is no longer inverted.
            ctx.enqueueWork(() -> ClientCoasterLayouts.replaceInverted(pkt.anchors()));
        }

        static void handleSyncCartDesigns(SyncCartDesignsPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientCartDesigns.replaceAll(pkt.designs()));
        }

        static void handleSyncBlueprints(SyncBlueprintsPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientBlueprintLibrary.replaceAll(pkt.blueprints()));
        }

        static void handleAddSupport(AddSupportPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSupportGraph.add(pkt.beam()));
        }

        static void handleUpdateConnectionColor(UpdateConnectionColorPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTrackGraph.setColor(pkt.connection(), pkt.color()));
        }

        static void handleUpdateConnectionWood(UpdateConnectionWoodPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTrackGraph.setWood(pkt.connection(), pkt.wood()));
        }

        static void handleUpdateBeam(UpdateBeamPacket pkt, IPayloadContext ctx) {
            // A changed beam goes through the same add path as a new beam.
            ctx.enqueueWork(() -> ClientSupportGraph.add(pkt.beam()));
        }

        static void handleRemoveSupport(RemoveSupportPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSupportGraph.remove(pkt.beam()));
        }

        static void handleSyncSupportGraph(SyncSupportGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSupportGraph.replaceAll(pkt.beams()));
        }

        static void handleSyncSwitchGraph(SyncSwitchGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSwitchGraph.replaceAll(pkt.switches()));
        }

        static void handleAddSwitch(AddSwitchPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSwitchGraph.add(pkt.record()));
        }

        static void handleRemoveSwitch(RemoveSwitchPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSwitchGraph.remove(pkt.id()));
        }

        static void handleSetSwitchState(SetSwitchStatePacket pkt, IPayloadContext ctx) {
            // The server's game time at which the throw began is passed on, so the client can time
            // the transition from it rather than from when the packet arrived.
            ctx.enqueueWork(() -> ClientSwitchGraph.setState(pkt.id(), pkt.active(),
                    pkt.target(), pkt.transitioning(), pkt.throwStartGameTime()));
        }

        static void handleOpenSwitchScreen(OpenSwitchScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                // setScreen replaces whatever screen is open. All current values come from the
                // packet, so the screen opens pre-filled with the machine's settings.
                mc.setScreen(new SwitchMachineConfigScreen(pkt.pos(),
                        pkt.route(), pkt.durationTicks(), pkt.reversed(),
                        pkt.coasterType(), pkt.length(), pkt.latA(), pkt.latB()));
            });
        }

        static void handleSyncDropTrackGraph(SyncDropTrackGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientDropTrackGraph.replaceAll(pkt.drops()));
        }

        static void handleAddDropTrack(AddDropTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientDropTrackGraph.add(pkt.record()));
        }

        static void handleRemoveDropTrack(RemoveDropTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientDropTrackGraph.remove(pkt.id()));
        }

        static void handleSetDropTrackState(SetDropTrackStatePacket pkt, IPayloadContext ctx) {
            // The dock state is applied with the start time of its transition, in the same way as
            // the other moving track pieces.
            ctx.enqueueWork(() -> ClientDropTrackGraph.setState(
                    pkt.id(), pkt.dock(), pkt.transitionStartGameTime()));
        }

        static void handleOpenDropTrackScreen(OpenDropTrackScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new DropTrackConfigScreen(pkt.pos(),
                        pkt.maxHeight(), pkt.length(), pkt.liftSpeed(), pkt.accel(),
                        pkt.launchSpeed(), pkt.launchDir(), pkt.defaultUp(),
                        pkt.brakeStrength(), pkt.coasterType()));
            });
        }

        static void handleSyncTiltTrackGraph(SyncTiltTrackGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTiltTrackGraph.replaceAll(pkt.tilts()));
        }

        static void handleAddTiltTrack(AddTiltTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTiltTrackGraph.add(pkt.tilt()));
        }

        static void handleRemoveTiltTrack(RemoveTiltTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTiltTrackGraph.remove(pkt.id()));
        }

        static void handleSetTiltTrackState(SetTiltTrackStatePacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTiltTrackGraph.setState(
                    pkt.id(), pkt.state(), pkt.transitionStartGameTime()));
        }

        static void handleOpenTiltTrackScreen(OpenTiltTrackScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new TiltTrackConfigScreen(pkt.pos(),
                        pkt.length(), pkt.tiltAngle(), pkt.tiltSpeed(), pkt.accel(),
                        pkt.cruiseSpeed(), pkt.brakeZone(), pkt.defaultTilted(),
                        pkt.coasterType()));
            });
        }

        static void handleSyncTurntableTrackGraph(SyncTurntableTrackGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTurntableTrackGraph.replaceAll(pkt.turntables()));
        }

        static void handleAddTurntableTrack(AddTurntableTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTurntableTrackGraph.add(pkt.turntable()));
        }

        static void handleRemoveTurntableTrack(RemoveTurntableTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTurntableTrackGraph.remove(pkt.id()));
        }

        static void handleSetTurntableTrackState(SetTurntableTrackStatePacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTurntableTrackGraph.setState(
                    pkt.id(), pkt.state(), pkt.transitionStartGameTime()));
        }

        static void handleOpenTurntableTrackScreen(OpenTurntableTrackScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new TurntableTrackConfigScreen(pkt.pos(),
                        pkt.length(), pkt.rotationAngle(), pkt.rotateSpeed(),
                        pkt.accel(), pkt.cruiseSpeed(), pkt.launchSpeed(),
                        pkt.reverseDrive(), pkt.defaultRotated(),
                        pkt.coasterType(), pkt.reverseA(), pkt.reverseB()));
            });
        }

        static void handleSyncSlideTrackGraph(SyncSlideTrackGraphPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSlideTrackGraph.replaceAll(pkt.slides()));
        }

        static void handleSyncPhoto(SyncPhotoPacket pkt, IPayloadContext ctx) {
            // Adds the photo or updates it for this camera, so a newer photo for the same camera
            // takes the place of the old one.
            ctx.enqueueWork(() -> ClientPhotoStore.addOrUpdate(pkt.camera(), pkt.png()));
        }

        static void handleOpenCameraScreen(OpenCameraScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(
                    new CameraConfigScreen(pkt.pos(), pkt.pitch(), pkt.yawOffset(), pkt.fov())));
        }

        static void handleClearPhoto(ClearPhotoPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientPhotoStore.remove(pkt.camera()));
        }

        static void handleRenderCamera(RenderCameraPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // The camera position is held in a local so the upload callback reports the photo
                // under the same camera that was requested.
                BlockPos cam = pkt.camera();
                PhotoCapture.request(cam,
                        new Vec3(pkt.eyeX(), pkt.eyeY(), pkt.eyeZ()),
                        pkt.yaw(), pkt.pitch(), pkt.fov(), pkt.resolution(),
                        png -> PacketDistributor.sendToServer(new UploadPhotoPacket(cam, png)));
            });
        }

        static void handleAddSlideTrack(AddSlideTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSlideTrackGraph.add(pkt.slide()));
        }

        static void handleRemoveSlideTrack(RemoveSlideTrackPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSlideTrackGraph.remove(pkt.id()));
        }

        static void handleSetSlideTrackState(SetSlideTrackStatePacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSlideTrackGraph.setState(
                    pkt.id(), pkt.state(), pkt.transitionStartGameTime()));
        }

        static void handleOpenSlideTrackScreen(OpenSlideTrackScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new SlideTrackConfigScreen(pkt.pos(),
                        pkt.length(), pkt.slideDistance(), pkt.slideSpeed(),
                        pkt.accel(), pkt.cruiseSpeed(), pkt.moveOffSpeed(),
                        pkt.reverseDrive(), pkt.defaultSlid(), pkt.coasterType()));
            });
        }

        static void handleOpenSensorScreen(OpenSensorScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new TrackSensorConfigScreen(pkt.pos(), pkt.mode(), pkt.depth()));
            });
        }

        static void handleRideStatsScreen(RideStatsScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                Screen screen = mc.screen;
                // When the tracker for the same anchor is already open, it is refreshed in place
                // so the open screen stays up between packets.
                if (screen instanceof RideTrackerScreen s && s.anchor().equals(pkt.anchor())) {
                    s.update(pkt.dto());                           // live refresh
                } else {
                    // Any other screen, including a tracker for a different anchor, is replaced.
                    mc.setScreen(new RideTrackerScreen(pkt.anchor(), pkt.dto()));
                }
            });
        }

        static void handleOpenSoundMachineScreen(OpenSoundMachineScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(new SoundMachineConfigScreen(pkt.pos(),
                        pkt.mode(), pkt.soundId(), pkt.volume(),
                        pkt.pitch(), pkt.radius()));
            });
        }

        static void handlePlayMachineLoop(PlayMachineLoopPacket pkt, IPayloadContext ctx) {
            // Loops are keyed by block position. Stop uses only the position, so the loop it ends
            // is the one started for that block.
            ctx.enqueueWork(() -> MachineSoundController.start(
                    pkt.pos(), pkt.soundId(), pkt.volume(), pkt.pitch()));
        }

        static void handleStopMachineLoop(StopMachineLoopPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> MachineSoundController.stop(pkt.pos()));
        }

        static void handleStartCartMusic(StartCartMusicPacket pkt, IPayloadContext ctx) {
            // Music is keyed by the cart's entity id, which the stop packet also uses.
            ctx.enqueueWork(() -> RideMusicController.start(
                    pkt.cartEntityId(), pkt.soundId(), pkt.volume()));
        }

        static void handleStopCartMusic(StopCartMusicPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> RideMusicController.stop(pkt.cartEntityId()));
        }

        static void handleUpdateSeatAssignment(UpdateSeatAssignmentPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                // There is no level when the client is not in a world, so the assignment is
                // dropped.
                if (mc.level == null) return;
                Entity e = mc.level.getEntity(pkt.cartEntityId());
                // The id may name no loaded entity or a non-cart entity on this client. In that
                // case the packet is ignored with no error.
                if (e instanceof CoasterCarEntity cart) {
                    cart.receiveSeatAssignment(pkt.riderUuid(), pkt.seatIndex());
                }
            });
        }
    }

}
