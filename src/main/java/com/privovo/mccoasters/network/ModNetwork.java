/*
 * Registers every custom payload the mod exchanges between client and server, and holds the
 * server-side handlers that act on them, plus the client-side handlers in the nested ClientNetwork
 * class. Most serverbound handlers share one shape: take the sending ServerPlayer, drop
 * out-of-reach or missing targets, apply the edit to anchors, beams or machine records, undo it if
 * it creates a new clip, fold or overstress, then broadcast the result to all players. Survival
 * costs go through MaterialLedger bills that are paid before anything is built, and some removals
 * refund pieces. On login a player receives full snapshots of every graph and store, and
 * incremental add, remove and update packets keep the client copies in step after that.
 */
package com.privovo.mccoasters.network;

import com.privovo.mccoasters.AnchorUndoStack;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.MCCoastersSounds;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.CameraBlockEntity;
import com.privovo.mccoasters.block.DropTrackMachineBlock;
import com.privovo.mccoasters.block.PhotoScreenBlockEntity;
import com.privovo.mccoasters.block.SlideTrackMachineBlock;
import com.privovo.mccoasters.block.SoundMachineBlockEntity;
import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.SwitchMachineBlockEntity;
import com.privovo.mccoasters.block.TiltTrackMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.TrackSensorBlockEntity;
import com.privovo.mccoasters.block.TurntableTrackMachineBlock;
import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.block.WoodenSupportBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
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
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.entity.TrainSpacing;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.item.InventoryColorPicker;
import com.privovo.mccoasters.item.RideTrackerItem;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.menu.CartWorkstationMenu;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.survival.TrackCost;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.CartDesigns;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.ConnectionGeometry;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.LayoutSmoothing;
import com.privovo.mccoasters.track.MeasuredStats;
import com.privovo.mccoasters.track.PhotoStore;
import com.privovo.mccoasters.track.RideAnalysis;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.RunProfile;
import com.privovo.mccoasters.track.SegmentBlockSweep;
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
import com.privovo.mccoasters.track.TrackStyle;
import com.privovo.mccoasters.track.TrackValidator;
import com.privovo.mccoasters.track.TurntableTrackGraph;
import com.privovo.mccoasters.track.TurntableTrackRecord;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.track.element.AnchorSpec;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.BlueprintLibrary;
import com.privovo.mccoasters.track.element.ElementParam;
import com.privovo.mccoasters.track.element.ElementResult;
import com.privovo.mccoasters.track.element.EntryFrame;
import com.privovo.mccoasters.track.element.TrackElement;
import com.privovo.mccoasters.track.element.TrackElements;
import com.privovo.mccoasters.wrench.PlayerEditingState;
import com.privovo.mccoasters.wrench.WrenchAxisMode;
import com.privovo.mccoasters.wrench.WrenchRotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Wires up all network packets. Register on the MOD bus via {@link #register}.
 */
public final class ModNetwork {

    // Server-side range checks (squared).
    private static final double WRENCH_REACH_SQR = 8.0 * 8.0;
    /**
     * Every limit here is squared so it can be compared with a squared distance, with no square
     * root. The blueprint capture start may lie up to 128 blocks away. Many handlers pass the
     * literal 64.0 to outOfReach instead of a named constant; that is also a squared value, so it
     * means an 8-block radius, the same as WRENCH_REACH_SQR.
     */
    private static final double CAPTURE_REACH_SQR = 128.0 * 128.0;
    /**
     * Applied to BlockPos.distSqr between the two anchors being linked. 64 * 64 = 4096, so anchors
     * 40 apart on x and 50 apart on z (1600 + 2500 = 4100) are refused, while 40 and 48 (1600 +
     * 2304 = 3904) pass.
     */
    private static final double MAX_CONNECTION_DIST_SQR = 64.0 * 64.0;
    /**
     * Only used to build the refusal message in handleConnectSupport. The check itself compares
     * against MAX_BEAM_DIST_SQR, so the two values must agree or the message names a different
     * limit from the one applied.
     */
    private static final double MAX_BEAM_LENGTH = 32.0;
    private static final double MAX_BEAM_DIST_SQR = 32.0 * 32.0;
    /**
     * Beam edits measure from the player's eye position through outOfReachVec, while block checks
     * in outOfReach measure from the feet. 144 is a 12-block radius, used when connecting a
     * support: the beam is refused only if both of its ends lie beyond it.
     */
    private static final double BEAM_INTERACT_REACH_SQR = 12.0 * 12.0;
    /**
     * Compared with the squared distance from the car's position to the player's feet in
     * outOfReachEntity, so a car more than 8 blocks away cannot be coupled, decoupled or have a
     * seat picked.
     */
    private static final double CAR_REACH_SQR = 8.0 * 8.0;
    // Allowed distance band between two cars being coupled.
    private static final float COUPLE_ADJACENCY_MIN = 0.6F;
    /**
     * Both factors multiply the spacing gap of the two cars in handleCoupleCars. With a gap of 2.0
     * the path distance between the cars must lie between 1.2 and 3.8 for them to couple.
     */
    private static final float COUPLE_ADJACENCY_MAX = 1.9F;
    // Player flag set once the guidebook has been granted.
    private static final String GUIDEBOOK_GRANTED_KEY = "mccoasters_guidebook_granted";
    /**
     * How many missing materials tellShortfall lists by name; a fifth entry is replaced by an
     * ellipsis and the rest are left out.
     */
    private static final int SHORTFALL_ITEMS = 4;

    private ModNetwork() {}

    /**
     * Call once with the mod event bus. Payload registration goes on that bus, while login sync,
     * car tracking, block-break undo recording, logout cleanup and server-stop cleanup go on the
     * game bus. The block-break listener runs at low priority, so other listeners at higher
     * priority see the event first.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ModNetwork::onRegisterPayloads);
        NeoForge.EVENT_BUS.addListener(ModNetwork::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(ModNetwork::onStartTracking);
        // Record block removals for the anchor undo button.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, AnchorUndoStack::onBlockBreak);
        // Drop a player's undo entries when they log out.
        NeoForge.EVENT_BUS.addListener(AnchorUndoStack::onLogout);
        // Discard run profile state when the server stops.
        NeoForge.EVENT_BUS.addListener(RunProfile::onServerStopping);
    }

    /**
     * Wired up through addListener in register, so the annotation is not what attaches it.
     * Serverbound handlers are registered the same way on both physical sides; only the
     * clientbound registration differs by side.
     */
    @SubscribeEvent
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // A single registrar with version "1" covers every payload here. Clients and servers that
        // register different version strings do not agree on these channels, so change the version
        // whenever a codec's wire layout changes.
        PayloadRegistrar registrar = event.registrar("1");

        // --- Serverbound handlers (same on physical client and dedicated server) ---
        registrar.playToServer(RotateAnchorPacket.TYPE, RotateAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleRotateAnchor(payload, ctx));
        registrar.playToServer(ResetAnchorPacket.TYPE, ResetAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleResetAnchor(payload, ctx));
        registrar.playToServer(SetAnchorOrientationPacket.TYPE, SetAnchorOrientationPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetAnchorOrientation(payload, ctx));
        registrar.playToServer(SetTangentMagnitudePacket.TYPE, SetTangentMagnitudePacket.STREAM_CODEC,
                (payload, ctx) -> handleSetTangentMagnitude(payload, ctx));
        registrar.playToServer(SetAnchorLabelPacket.TYPE, SetAnchorLabelPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetAnchorLabel(payload, ctx));
        registrar.playToServer(InsertAnchorPacket.TYPE, InsertAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleInsertAnchor(payload, ctx));
        registrar.playToServer(ConnectAnchorsPacket.TYPE, ConnectAnchorsPacket.STREAM_CODEC,
                (payload, ctx) -> handleConnect(payload, ctx));
        registrar.playToServer(SetLayoutTypePacket.TYPE, SetLayoutTypePacket.STREAM_CODEC,
                (payload, ctx) -> handleSetLayoutType(payload, ctx));
        registrar.playToServer(SetLayoutCartDesignPacket.TYPE, SetLayoutCartDesignPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetLayoutCartDesign(payload, ctx));
        registrar.playToServer(SetLayoutInvertedPacket.TYPE, SetLayoutInvertedPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetLayoutInverted(payload, ctx));
        registrar.playToServer(SaveCartDesignPacket.TYPE, SaveCartDesignPacket.STREAM_CODEC,
                (payload, ctx) -> handleSaveCartDesign(payload, ctx));
        registrar.playToServer(DeleteCartDesignPacket.TYPE, DeleteCartDesignPacket.STREAM_CODEC,
                (payload, ctx) -> handleDeleteCartDesign(payload, ctx));
        registrar.playToServer(ExportCartDesignPacket.TYPE, ExportCartDesignPacket.STREAM_CODEC,
                (payload, ctx) -> handleExportCartDesign(payload, ctx));
        registrar.playToServer(ImportCartDesignsPacket.TYPE, ImportCartDesignsPacket.STREAM_CODEC,
                (payload, ctx) -> handleImportCartDesigns(payload, ctx));
        registrar.playToServer(StampCarItemPacket.TYPE, StampCarItemPacket.STREAM_CODEC,
                (payload, ctx) -> handleStampCarItem(payload, ctx));
        registrar.playToServer(PlaceElementPacket.TYPE, PlaceElementPacket.STREAM_CODEC,
                (payload, ctx) -> handlePlaceElement(payload, ctx));
        registrar.playToServer(CaptureBlueprintPacket.TYPE, CaptureBlueprintPacket.STREAM_CODEC,
                (payload, ctx) -> handleCaptureBlueprint(payload, ctx));
        registrar.playToServer(DeleteBlueprintPacket.TYPE, DeleteBlueprintPacket.STREAM_CODEC,
                (payload, ctx) -> handleDeleteBlueprint(payload, ctx));
        registrar.playToServer(ExportBlueprintPacket.TYPE, ExportBlueprintPacket.STREAM_CODEC,
                (payload, ctx) -> handleExportBlueprint(payload, ctx));
        registrar.playToServer(ImportBlueprintsPacket.TYPE, ImportBlueprintsPacket.STREAM_CODEC,
                (payload, ctx) -> handleImportBlueprints(payload, ctx));
        registrar.playToServer(DisconnectAnchorsPacket.TYPE, DisconnectAnchorsPacket.STREAM_CODEC,
                (payload, ctx) -> handleDisconnect(payload, ctx));
        registrar.playToServer(ConfigureAnchorPacket.TYPE, ConfigureAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleConfigureAnchor(payload, ctx));
        registrar.playToServer(CoupleCarsPacket.TYPE, CoupleCarsPacket.STREAM_CODEC,
                (payload, ctx) -> handleCoupleCars(payload, ctx));
        registrar.playToServer(DecoupleCarPacket.TYPE, DecoupleCarPacket.STREAM_CODEC,
                (payload, ctx) -> handleDecoupleCar(payload, ctx));
        registrar.playToServer(ConnectSupportPacket.TYPE, ConnectSupportPacket.STREAM_CODEC,
                (payload, ctx) -> handleConnectSupport(payload, ctx));
        registrar.playToServer(DisconnectSupportPacket.TYPE, DisconnectSupportPacket.STREAM_CODEC,
                (payload, ctx) -> handleDisconnectSupport(payload, ctx));
        registrar.playToServer(PaintConnectionPacket.TYPE, PaintConnectionPacket.STREAM_CODEC,
                (payload, ctx) -> handlePaintConnection(payload, ctx));
        registrar.playToServer(VeneerConnectionPacket.TYPE, VeneerConnectionPacket.STREAM_CODEC,
                (payload, ctx) -> handleVeneerConnection(payload, ctx));
        registrar.playToServer(VeneerSupportPacket.TYPE, VeneerSupportPacket.STREAM_CODEC,
                (payload, ctx) -> handleVeneerSupport(payload, ctx));
        registrar.playToServer(VeneerBeamPacket.TYPE, VeneerBeamPacket.STREAM_CODEC,
                (payload, ctx) -> handleVeneerBeam(payload, ctx));
        registrar.playToServer(PaintBeamPacket.TYPE, PaintBeamPacket.STREAM_CODEC,
                (payload, ctx) -> handlePaintBeam(payload, ctx));
        registrar.playToServer(SetBeamThicknessPacket.TYPE, SetBeamThicknessPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetBeamThickness(payload, ctx));
        registrar.playToServer(SetBeamRollPacket.TYPE, SetBeamRollPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetBeamRoll(payload, ctx));
        registrar.playToServer(SelectSeatPacket.TYPE, SelectSeatPacket.STREAM_CODEC,
                (payload, ctx) -> handleSelectSeat(payload, ctx));
        registrar.playToServer(SetSensorConfigPacket.TYPE, SetSensorConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetSensorConfig(payload, ctx));
        registrar.playToServer(ToggleLadderPacket.TYPE, ToggleLadderPacket.STREAM_CODEC,
                (payload, ctx) -> handleToggleLadder(payload, ctx));
        registrar.playToServer(SetSoundMachineConfigPacket.TYPE, SetSoundMachineConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetSoundMachineConfig(payload, ctx));
        registrar.playToServer(SetAnchorOffsetPacket.TYPE, SetAnchorOffsetPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetAnchorOffset(payload, ctx));
        registrar.playToServer(PasteAnchorPacket.TYPE, PasteAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handlePasteAnchor(payload, ctx));
        registrar.playToServer(SetSwitchConfigPacket.TYPE, SetSwitchConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetSwitchConfig(payload, ctx));
        registrar.playToServer(SetDropTrackConfigPacket.TYPE, SetDropTrackConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetDropTrackConfig(payload, ctx));
        registrar.playToServer(SetTiltTrackConfigPacket.TYPE, SetTiltTrackConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetTiltTrackConfig(payload, ctx));
        registrar.playToServer(SetTurntableTrackConfigPacket.TYPE, SetTurntableTrackConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetTurntableTrackConfig(payload, ctx));
        registrar.playToServer(SetSlideTrackConfigPacket.TYPE, SetSlideTrackConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetSlideTrackConfig(payload, ctx));
        registrar.playToServer(UndoAnchorPacket.TYPE, UndoAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleUndoAnchor(payload, ctx));
        registrar.playToServer(SetAnchorLockedPacket.TYPE, SetAnchorLockedPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetAnchorLocked(payload, ctx));
        registrar.playToServer(SmoothLayoutPacket.TYPE, SmoothLayoutPacket.STREAM_CODEC,
                (payload, ctx) -> handleSmoothLayout(payload, ctx));
        registrar.playToServer(AutoBankLayoutPacket.TYPE, AutoBankLayoutPacket.STREAM_CODEC,
                (payload, ctx) -> handleAutoBankLayout(payload, ctx));
        registrar.playToServer(LinkRideTrackerPacket.TYPE, LinkRideTrackerPacket.STREAM_CODEC,
                (payload, ctx) -> handleLinkRideTracker(payload, ctx));
        registrar.playToServer(RequestRideStatsPacket.TYPE, RequestRideStatsPacket.STREAM_CODEC,
                (payload, ctx) -> handleRequestRideStats(payload, ctx));
        registrar.playToServer(LinkPhotoScreenPacket.TYPE, LinkPhotoScreenPacket.STREAM_CODEC,
                (payload, ctx) -> handleLinkPhotoScreen(payload, ctx));
        registrar.playToServer(UploadPhotoPacket.TYPE, UploadPhotoPacket.STREAM_CODEC,
                (payload, ctx) -> handleUploadPhoto(payload, ctx));
        // Serverbound handlers call their targets directly in these lambdas; none of them wraps
        // its body in ctx.enqueueWork, unlike the client handlers in ClientNetwork.
        registrar.playToServer(SetCameraConfigPacket.TYPE, SetCameraConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetCameraConfig(payload, ctx));

        // --- Clientbound handlers: real handlers on the physical client, stubs on the
        // dedicated server. ---
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // ClientNetwork is only referenced inside this branch, so its client-only types, such
            // as Minecraft and the config screens, are only loaded on a physical client.
            registerClientboundHandlers(registrar);
        } else {
            // A dedicated server still needs every clientbound type registered with its codec so
            // it can encode and send it; there the handler is a no-op. Any new clientbound payload
            // must be added to both registration methods.
            registerClientboundStubs(registrar);
        }
    }

    /**
     * Each clientbound type is mapped to a ClientNetwork method that either updates one of the
     * client-side stores, starts or stops a sound, or opens a screen.
     */
    private static void registerClientboundHandlers(PayloadRegistrar registrar) {
        registrar.playToClient(AddConnectionPacket.TYPE, AddConnectionPacket.STREAM_CODEC,
                ClientNetwork::handleAddConnection);
        registrar.playToClient(RemoveConnectionPacket.TYPE, RemoveConnectionPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveConnection);
        registrar.playToClient(SyncTrackGraphPacket.TYPE, SyncTrackGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncTrackGraph);
        registrar.playToClient(SyncLayoutTypesPacket.TYPE, SyncLayoutTypesPacket.STREAM_CODEC,
                ClientNetwork::handleSyncLayoutTypes);
        registrar.playToClient(SyncLayoutCartDesignsPacket.TYPE, SyncLayoutCartDesignsPacket.STREAM_CODEC,
                ClientNetwork::handleSyncLayoutCartDesigns);
        registrar.playToClient(SyncLayoutInvertedPacket.TYPE, SyncLayoutInvertedPacket.STREAM_CODEC,
                ClientNetwork::handleSyncLayoutInverted);
        registrar.playToClient(SyncCartDesignsPacket.TYPE, SyncCartDesignsPacket.STREAM_CODEC,
                ClientNetwork::handleSyncCartDesigns);
        registrar.playToClient(SyncBlueprintsPacket.TYPE, SyncBlueprintsPacket.STREAM_CODEC,
                ClientNetwork::handleSyncBlueprints);
        registrar.playToClient(AddSupportPacket.TYPE, AddSupportPacket.STREAM_CODEC, ClientNetwork::handleAddSupport);
        registrar.playToClient(RemoveSupportPacket.TYPE, RemoveSupportPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveSupport);
        registrar.playToClient(SyncSupportGraphPacket.TYPE, SyncSupportGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncSupportGraph);
        registrar.playToClient(UpdateConnectionColorPacket.TYPE, UpdateConnectionColorPacket.STREAM_CODEC,
                ClientNetwork::handleUpdateConnectionColor);
        registrar.playToClient(UpdateConnectionWoodPacket.TYPE, UpdateConnectionWoodPacket.STREAM_CODEC,
                ClientNetwork::handleUpdateConnectionWood);
        registrar.playToClient(UpdateBeamPacket.TYPE, UpdateBeamPacket.STREAM_CODEC, ClientNetwork::handleUpdateBeam);
        registrar.playToClient(UpdateSeatAssignmentPacket.TYPE, UpdateSeatAssignmentPacket.STREAM_CODEC,
                ClientNetwork::handleUpdateSeatAssignment);
        registrar.playToClient(OpenSensorScreenPacket.TYPE, OpenSensorScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenSensorScreen);
        registrar.playToClient(OpenSoundMachineScreenPacket.TYPE, OpenSoundMachineScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenSoundMachineScreen);
        registrar.playToClient(PlayMachineLoopPacket.TYPE, PlayMachineLoopPacket.STREAM_CODEC,
                ClientNetwork::handlePlayMachineLoop);
        registrar.playToClient(StopMachineLoopPacket.TYPE, StopMachineLoopPacket.STREAM_CODEC,
                ClientNetwork::handleStopMachineLoop);
        registrar.playToClient(StartCartMusicPacket.TYPE, StartCartMusicPacket.STREAM_CODEC,
                ClientNetwork::handleStartCartMusic);
        registrar.playToClient(StopCartMusicPacket.TYPE, StopCartMusicPacket.STREAM_CODEC,
                ClientNetwork::handleStopCartMusic);
        registrar.playToClient(SyncSwitchGraphPacket.TYPE, SyncSwitchGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncSwitchGraph);
        registrar.playToClient(AddSwitchPacket.TYPE, AddSwitchPacket.STREAM_CODEC, ClientNetwork::handleAddSwitch);
        registrar.playToClient(RemoveSwitchPacket.TYPE, RemoveSwitchPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveSwitch);
        registrar.playToClient(SetSwitchStatePacket.TYPE, SetSwitchStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetSwitchState);
        registrar.playToClient(OpenSwitchScreenPacket.TYPE, OpenSwitchScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenSwitchScreen);
        registrar.playToClient(SyncDropTrackGraphPacket.TYPE, SyncDropTrackGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncDropTrackGraph);
        registrar.playToClient(AddDropTrackPacket.TYPE, AddDropTrackPacket.STREAM_CODEC,
                ClientNetwork::handleAddDropTrack);
        registrar.playToClient(RemoveDropTrackPacket.TYPE, RemoveDropTrackPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveDropTrack);
        registrar.playToClient(SetDropTrackStatePacket.TYPE, SetDropTrackStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetDropTrackState);
        registrar.playToClient(OpenDropTrackScreenPacket.TYPE, OpenDropTrackScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenDropTrackScreen);
        registrar.playToClient(SyncTiltTrackGraphPacket.TYPE, SyncTiltTrackGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncTiltTrackGraph);
        registrar.playToClient(AddTiltTrackPacket.TYPE, AddTiltTrackPacket.STREAM_CODEC,
                ClientNetwork::handleAddTiltTrack);
        registrar.playToClient(RemoveTiltTrackPacket.TYPE, RemoveTiltTrackPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveTiltTrack);
        registrar.playToClient(SetTiltTrackStatePacket.TYPE, SetTiltTrackStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetTiltTrackState);
        registrar.playToClient(OpenTiltTrackScreenPacket.TYPE, OpenTiltTrackScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenTiltTrackScreen);
        registrar.playToClient(SyncTurntableTrackGraphPacket.TYPE, SyncTurntableTrackGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncTurntableTrackGraph);
        registrar.playToClient(AddTurntableTrackPacket.TYPE, AddTurntableTrackPacket.STREAM_CODEC,
                ClientNetwork::handleAddTurntableTrack);
        registrar.playToClient(RemoveTurntableTrackPacket.TYPE, RemoveTurntableTrackPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveTurntableTrack);
        registrar.playToClient(SetTurntableTrackStatePacket.TYPE, SetTurntableTrackStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetTurntableTrackState);
        registrar.playToClient(OpenTurntableTrackScreenPacket.TYPE, OpenTurntableTrackScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenTurntableTrackScreen);
        registrar.playToClient(SyncSlideTrackGraphPacket.TYPE, SyncSlideTrackGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncSlideTrackGraph);
        registrar.playToClient(AddSlideTrackPacket.TYPE, AddSlideTrackPacket.STREAM_CODEC,
                ClientNetwork::handleAddSlideTrack);
        registrar.playToClient(RemoveSlideTrackPacket.TYPE, RemoveSlideTrackPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveSlideTrack);
        registrar.playToClient(SetSlideTrackStatePacket.TYPE, SetSlideTrackStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetSlideTrackState);
        registrar.playToClient(OpenSlideTrackScreenPacket.TYPE, OpenSlideTrackScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenSlideTrackScreen);
        registrar.playToClient(RideStatsScreenPacket.TYPE, RideStatsScreenPacket.STREAM_CODEC,
                ClientNetwork::handleRideStatsScreen);
        registrar.playToClient(SyncPhotoPacket.TYPE, SyncPhotoPacket.STREAM_CODEC, ClientNetwork::handleSyncPhoto);
        registrar.playToClient(OpenCameraScreenPacket.TYPE, OpenCameraScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenCameraScreen);
        registrar.playToClient(RenderCameraPacket.TYPE, RenderCameraPacket.STREAM_CODEC,
                ClientNetwork::handleRenderCamera);
        registrar.playToClient(ClearPhotoPacket.TYPE, ClearPhotoPacket.STREAM_CODEC, ClientNetwork::handleClearPhoto);
    }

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

    /**
     * Generic over the payload type, so this one method reference satisfies every playToClient
     * call in registerClientboundStubs.
     */
    private static <T extends CustomPacketPayload> void noopClient(T payload, IPayloadContext ctx) {
        // Intentionally empty.
    }

    /**
     * Pops the player's latest undo entry through AnchorUndoStack and reports the result in the
     * action bar. The switch expression lists every result constant with no default, so adding a
     * constant to that result type stops this from compiling until it is given a message key.
     */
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

    /**
     * The anchor must be within 8 blocks of the player's feet (64.0 is squared). Nothing is said
     * on success; a missing anchor is ignored silently.
     */
    private static void handleSetAnchorLocked(SetAnchorLockedPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor) {
            anchor.setLocked(pkt.locked());
        }
    }

    /**
     * Called when a player uses a ride tracker on an anchor. The anchor must be in reach and still
     * be an anchor before the held item is examined, and the item may be in either hand.
     */
    private static void handleLinkRideTracker(LinkRideTrackerPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64.0)) return;
        if (!(sp.level().getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) {
            tell(sp, "mccoasters.ride_tracker.not_anchor");
            return;
        }
        // The main hand is checked first, so a tracker in each hand means the main-hand one is
        // updated.
        ItemStack held = sp.getMainHandItem();
        if (!(held.getItem() instanceof RideTrackerItem)) held = sp.getOffhandItem();
        if (!(held.getItem() instanceof RideTrackerItem)) return; // hand no longer holds a tracker
        // The cast is valid because a ServerPlayer's level is a ServerLevel.
        ServerLevel level = (ServerLevel) sp.level();
        var rideStats = com.privovo.mccoasters.track.RideStats.get(level);
        // If the clicked anchor's root differs from the previous start's root,
        // this is a new layout, so it becomes the start. Same root as the
        // previous start (and a different anchor) means the finish line.
        // Same anchor twice just re-arms the start.
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        // An immutable copy is taken because the position is stored on the item and handed to
        // RideStats, so a mutable position passed in cannot change afterwards.
        BlockPos clicked = pkt.anchor().immutable();
        BlockPos rootNew = CoasterLayouts.rootOf(level, clicked, conns);
        // The item's LINKED_ANCHOR component holds the previous start, or null when the tracker
        // has never been armed.
        BlockPos prevStart = held.get(MCCoasters.LINKED_ANCHOR.get());
        // Both roots are worked out against the same connection snapshot. For example, with a
        // start S already stored on layout R: clicking another anchor F on R sets F as the finish;
        // clicking S again re-arms the start; clicking any anchor on a different layout makes it
        // the new start.
        boolean sameLayout = prevStart != null
                && CoasterLayouts.rootOf(level, prevStart, conns).equals(rootNew);
        // Only the start branch writes the item, so setting a finish line keeps the stored start
        // and the same tracker can set a new finish later.
        if (sameLayout && !clicked.equals(prevStart)) {
            rideStats.setFinishLine(level, clicked);
            tellArg(sp, "mccoasters.ride_tracker.finish_set", clicked.toShortString());
        } else {
            rideStats.armStart(level, clicked);
            held.set(MCCoasters.LINKED_ANCHOR.get(), clicked);
            tellArg(sp, "mccoasters.ride_tracker.start_set", clicked.toShortString());
        }
    }

    /**
     * Binds a photo screen to a camera. The screen must be in reach, but the camera is only
     * checked for its block entity type, not its distance. A target that is not a screen is
     * ignored without a message.
     */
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

    /**
     * Reached when a client finishes rendering a shot the server asked it for (see
     * ClientNetwork.handleRenderCamera). Null, empty and oversized images are dropped before any
     * lookup, so no store or broadcast ever handles them.
     */
    private static void handleUploadPhoto(UploadPhotoPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        byte[] png = pkt.png();
        if (png == null || png.length == 0 || png.length > UploadPhotoPacket.MAX_PHOTO_BYTES) return;
        ServerLevel level = (ServerLevel) sp.level();
        // Only the player the camera asked for this shot may upload it, and only once.
        if (!(level.getBlockEntity(pkt.camera()) instanceof com.privovo.mccoasters.block.CameraBlockEntity be)
                || !be.takeShot(sp.getUUID())) return;
        // Stored before the broadcast so players who log in later get the image from the replay in
        // onPlayerLoggedIn, while everyone online gets it from the packet below.
        com.privovo.mccoasters.track.PhotoStore.get(level).put(pkt.camera(), png);
        net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(
                new com.privovo.mccoasters.network.SyncPhotoPacket(pkt.camera().immutable(), png));
        // Shutter sound is played by the server so nearby listeners hear it.
        level.playSound(null, pkt.camera(),
                com.privovo.mccoasters.MCCoastersSounds.CAMERA_SHUTTER.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Pitch, yaw offset and field of view are passed to applyConfig exactly as received; any range
     * handling belongs to CameraBlockEntity.
     */
    private static void handleSetCameraConfig(SetCameraConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof com.privovo.mccoasters.block.CameraBlockEntity be) {
            be.applyConfig(pkt.pitch(), pkt.yawOffset(), pkt.fov());
        }
    }

    /**
     * Sends the ride statistics for the layout that contains the given anchor. Static figures are
     * recomputed on every request; measured telemetry comes from RideStats under the layout's root
     * anchor, so every anchor of one layout shows the same measured numbers.
     */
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
        // A recording counts as running only when a timing cart is set, a start tick has been
        // stored (non-negative) and a measured bucket exists for this root.
        if (rs.timingCartOf(root) != null && tStart >= 0 && base != null) {
            // A timer running longer than five minutes is treated as orphaned and ended.
            float liveSecs = (level.getGameTime() - tStart) / 20f;
            if (liveSecs < 0f || liveSecs > RideStats.MAX_LIVE_SECONDS) {
                rs.endTiming(root);
            } else {
                // Both with-methods return new values that are kept here, so the ride time and
                // airtime in the response reflect the recording in progress.
                base = base.withRideTime(liveSecs);
                base = base.withTotalAirtime(rs.liveAirtimeOf(root));
                live = true;
            }
        }
        // Sent only to the requester. The client refreshes an open tracker screen for the same
        // anchor instead of opening a new one, so repeated requests act as a live view.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new RideStatsScreenPacket(pkt.anchor(),
                        RideStatsDto.of(stat, base, live)));
    }

    /**
     * The set of anchors connected to the given one through the track graph. It is empty when the
     * block is no longer an anchor, and the smoothing and banking handlers then return without
     * doing anything.
     */
    private static Set<BlockPos> layoutComponent(ServerLevel level, BlockPos anchor) {
        if (!(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity)) return Set.of();
        return CoasterLayouts.component(anchor, TrackGraph.get(level).getAll());
    }

	// ─── Layout smoothing ───────────────────────────────────────────────────────────────────────

	private static void handleSmoothLayout(SmoothLayoutPacket pkt, IPayloadContext ctx) {
		// Smooths a layout's shape in place. Positions are copied first, the interior anchors are
		// moved with bi-Laplacian passes, tangents are re-aimed at the moved neighbours, then each
		// anchor is written back and rolled back alone if it creates a new clip, overstress or
		// fold.
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.anchor(), 64.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		Set<BlockPos> component = layoutComponent(level, pkt.anchor());
		if (component.isEmpty()) return;
		TrackGraph graph = TrackGraph.get(level);

		// Snapshot the spline points and adjacency within this component. base is the anchor's fixed origin;
		// the drivable point = base + orientation·offset.
		Map<BlockPos, Vector3f> base = new HashMap<>();
		// base is the spline point minus orientation times local offset. With an identity
		// orientation, spline point (10.5, 65.0, 3.5) and offset (0, 0.5, 0), base is (10.5, 64.5,
		// 3.5); if smoothing moves the point to (10.5, 65.2, 3.5), the new offset written back is
		// (0, 0.7, 0).
		Map<BlockPos, Vector3f> pos = new HashMap<>();
		Map<BlockPos, Quaternionf> ori = new HashMap<>();
		// Exempt anchors keep both position and orientation, but still count as neighbours of the
		// anchors around them.
		Map<BlockPos, Boolean> exempt = new HashMap<>();
		// Only neighbours that have a snapshot count, so a connection whose other end has no
		// anchor block entity does not turn an anchor into a junction.
		Map<BlockPos, List<BlockPos>> nbrs = new HashMap<>();
		for (BlockPos p : component) {
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			Quaternionf o = be.getOrientation();
			Vector3f off = be.getLocalOffset();
			Vector3f spt = TrackAnchorBlockEntity.splinePoint(p, be);
			ori.put(p, o);
			pos.put(p, spt);
			// Fresh vectors and a quaternion copy are used because JOML's transform and sub write
			// into the vector they are called on, and the snapshot maps must keep their own
			// values.
			base.put(p, new Vector3f(spt).sub(new Quaternionf(o).transform(new Vector3f(off))));
			exempt.put(p, be.isSmoothExempt());
		}
		for (BlockPos p : pos.keySet()) {
			List<BlockPos> list = new ArrayList<>();
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				BlockPos o = c.other(p).immutable();
				if (pos.containsKey(o)) list.add(o);
			}
			nbrs.put(p, list);
		}
		List<BlockPos> movable = new ArrayList<>();
		// Only anchors with exactly two neighbours move. In a chain A-B-C-D with a spur E leaving
		// C, A and D are endpoints and C is a junction, so only B is smoothed.
		for (BlockPos p : pos.keySet())
			if (!exempt.get(p) && nbrs.get(p).size() == 2) movable.add(p); // exempt and endpoint anchors stay put

		// 1) Move the interior anchors with a fixed number of bi-Laplacian smoothing passes.
		if (!movable.isEmpty()) {
			// The reference points are copied before any pass runs, so the centroid and RMS radius
			// describe the layout before smoothing.
			List<Vector3f> ref = new ArrayList<>(movable.size());
			for (BlockPos p : movable) ref.add(new Vector3f(pos.get(p)));
			Vector3f c0 = LayoutSmoothing.centroid(ref);
			float s0 = LayoutSmoothing.rmsRadius(ref, c0);

			// Step 0.2 over 20 passes is fixed; a larger step or more passes moves the interior
			// anchors further from where they started.
			float lambda = 0.2f;
			for (int pass = 0; pass < 20; pass++) {
				// Each pass first works out every curvature vector from the current positions,
				// then the moves into nextPos, and applies them all only after that. No anchor
				// therefore sees a neighbour already moved in the same pass, and HashMap iteration
				// order does not change the result.
				Map<BlockPos, Vector3f> L = new HashMap<>();
				for (BlockPos p : movable) {
					List<BlockPos> nb = nbrs.get(p);
					L.put(p, LayoutSmoothing.curvatureVec(pos.get(nb.get(0)), pos.get(p), pos.get(nb.get(1))));
				}
				Map<BlockPos, Vector3f> nextPos = new HashMap<>();
				for (BlockPos p : movable) {
					List<BlockPos> nb = nbrs.get(p);
					// A neighbour that is not movable (an endpoint, junction or exempt anchor) has
					// no entry in L and counts as zero curvature.
					Vector3f la = L.getOrDefault(nb.get(0), new Vector3f());
					Vector3f lb = L.getOrDefault(nb.get(1), new Vector3f());
					// The bi-Laplacian is the mean of the two neighbours' curvature vectors minus
					// this anchor's own, and the point moves by minus 0.2 times it. With both
					// neighbours at zero and L(p) = (0, 1, 0), biL is (0, -1, 0) and the point
					// moves 0.2 along +y.
					Vector3f biL = new Vector3f(la).add(lb).mul(0.5f).sub(L.get(p));
					nextPos.put(p, new Vector3f(pos.get(p)).sub(biL.mul(lambda)));
				}
				for (BlockPos p : movable) pos.put(p, nextPos.get(p));
			}
			// Shrinkage compensation: rescale the moved points about their original centroid so the overall size
			// is preserved.
			List<Vector3f> after = new ArrayList<>(movable.size());
			// The list holds the same vector objects as pos, so any rescaling restoreSize does on
			// them carries straight into the offsets written back below.
			for (BlockPos p : movable) after.add(pos.get(p));
			LayoutSmoothing.restoreSize(after, c0, s0);
		}

		// 2) Re-aim each non-exempt anchor's tangent at its smoothed neighbours.
		Map<BlockPos, Quaternionf> newOri = new HashMap<>();
		// Orientations are worked out for all eligible anchors from the final smoothed positions
		// before anything is written, so every tangent aims at the same geometry.
		for (BlockPos p : pos.keySet()) {
			if (exempt.get(p)) continue;
			List<BlockPos> nb = nbrs.get(p);
			// Junctions with three or more neighbours and isolated anchors keep their orientation;
			// only their offset may change below.
			if (nb.isEmpty() || nb.size() > 2) continue; // isolated, or a junction (tangent untouched)
			Vector3f prev = pos.get(nb.get(0));
			// For an endpoint the anchor's own point is passed in place of the missing second
			// neighbour, so the tangent is faired against the single neighbour it has.
			Vector3f nxt = nb.size() == 2 ? pos.get(nb.get(1)) : pos.get(p);
			newOri.put(p, LayoutSmoothing.fairTangent(ori.get(p), prev, nxt));
		}
		// Pre-existing overstress or folds are not caused by smoothing; only fresh ones are rolled back.
		// Snapshotted before any edit.
		Set<TrackConnection> originallyRed = new HashSet<>();
		// These sets are filled before any anchor changes, so connections that were already
		// overstressed or folded never cause a rollback.
		Set<TrackConnection> originallyFolding = new HashSet<>();
		for (BlockPos p : component)
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				if (TrackValidator.exceedsCurvature(level, c)) originallyRed.add(c);
				if (TrackValidator.foldsBack(level, c)) originallyFolding.add(c);
			}
		// Same delta rule for clipping: only newly clipping connections are rolled back.
		Set<TrackConnection> originallyClipping = new HashSet<>();
		// Same baseline rule as the two sets above, using the same per-anchor clip test as the
		// single-anchor edits.
		for (BlockPos p : component) originallyClipping.addAll(clippingConnectionsAt(level, p));

		// One undo record for the whole component.
		AnchorUndoStack.pushBatch(sp, component);
		// The undo batch is pushed before any write, so undo brings back the whole component as it
		// was before smoothing.
		int changed = 0;
		for (BlockPos p : pos.keySet()) {
			if (exempt.get(p)) continue;
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			Quaternionf oldOri = be.getOrientation();
			Vector3f oldOff = be.getLocalOffset();
			Quaternionf fo = newOri.getOrDefault(p, oldOri);
			// The inverse of the base formula: the moved point minus base, rotated into the new
			// orientation's local frame by the conjugate quaternion.
			Vector3f newOff = new Quaternionf(fo).conjugate().transform(new Vector3f(pos.get(p)).sub(base.get(p)));
			// The tolerances (1e-5 on the quaternion, 1e-3 on the offset) skip anchors whose
			// change is only float noise, so they are not counted or checked.
			if (fo.equals(oldOri, 1e-5f) && newOff.equals(oldOff, 1e-3f)) continue;
			be.setOrientation(fo);
			be.setLocalOffset(newOff);
			// Three checks: a smoothing step may create no new clip, no new overstress and no new fold.
			if (newlyClips(level, p, originallyClipping) || smoothNewlyReddens(level, graph, p, originallyRed)
					|| newlyFolds(level, p, originallyFolding)) {
				be.setOrientation(oldOri);
				be.setLocalOffset(oldOff);
			} else changed++;
		}
		// Reports success if at least one anchor kept its change, even when others were rolled
		// back.
		tell(sp, changed > 0 ? "mccoasters.smooth.done" : "mccoasters.smooth.none");
	}

	/**
	 * True if a connection at {@code p} now exceeds the curvature limit but was not in {@code originallyRed}.
	 */
	private static boolean smoothNewlyReddens(ServerLevel level, TrackGraph graph, BlockPos p,
											   Set<TrackConnection> originallyRed) {
		// Runs against the live graph right after an edit, so it judges each connection at p with
		// the new state of p and of any neighbour already changed.
		for (TrackConnection c : graph.findConnectionsAt(p))
			if (!originallyRed.contains(c) && TrackValidator.exceedsCurvature(level, c)) return true;
		return false;
	}

	// ─── Banking ────────────────────────────────────────────────────────────────────────────────

	private static void handleAutoBankLayout(AutoBankLayoutPacket pkt, IPayloadContext ctx) {
		// Banks each eligible anchor of a layout from its run-profile speed and the configured
		// gravity. Positions are copied before any change, then each anchor is banked alone and
		// rolled back if the new bank creates a clip or fold that was not there before.
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.anchor(), 64.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		Set<BlockPos> component = layoutComponent(level, pkt.anchor());
		if (component.isEmpty()) return;
		TrackGraph graph = TrackGraph.get(level);

		// Drivable points, snapshotted before any edit so every bank reads the same geometry.
		Map<BlockPos, Vector3f> pt = new HashMap<>();
		// Copied before any change because changing an anchor's orientation also moves its spline
		// point when it has a local offset; every bank is therefore computed from the geometry as
		// it was before this handler ran.
		for (BlockPos p : component)
			if (level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)
				pt.put(p, TrackAnchorBlockEntity.splinePoint(p, be));

		Set<TrackConnection> originallyFolding = new HashSet<>();
		for (BlockPos p : component)
			for (TrackConnection c : graph.findConnectionsAt(p))
				if (TrackValidator.foldsBack(level, c)) originallyFolding.add(c);
		Set<TrackConnection> originallyClipping = new HashSet<>();
		for (BlockPos p : component) originallyClipping.addAll(clippingConnectionsAt(level, p));

		// One undo batch for the whole component, pushed before any orientation changes.
		AnchorUndoStack.pushBatch(sp, component);
		int banked = 0;
		int noProfile = 0;
		for (BlockPos p : component) {
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			if (be.isSmoothExempt()) continue;
			// A null speed means no run profile covers this anchor; it is counted so the final
			// message can say why nothing was banked.
			Float speed = RunProfile.speedAt(level, p);
			if (speed == null) { noProfile++; continue; }
			Vector3f cur = pt.get(p);
			Quaternionf ori = be.getOrientation();
			// The anchor's current forward tangent in world space, used to sort its neighbours
			// into ahead and behind.
			Vector3f fwd = ori.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
			// Ahead and behind = neighbours on either side of the tangent. Only an anchor with both is banked.
			Vector3f ahead = null, behind = null;
			// The sign of each neighbour's offset along the tangent picks its side, and only the
			// first neighbour found on each side is kept. With fwd (1, 0, 0) at (0, 64, 0), a
			// neighbour at (5, 64, 1) gives d = 5 (ahead) and one at (-4, 63, 0) gives d = -4
			// (behind). A neighbour exactly sideways (d = 0) counts as ahead.
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				Vector3f op = pt.get(c.other(p).immutable());
				if (op == null) continue;
				float d = new Vector3f(op).sub(cur).dot(fwd);
				if (d >= 0 && ahead == null) ahead = op;
				else if (d < 0 && behind == null) behind = op;
			}
			// Endpoints and anchors with both neighbours on one side are left unbanked.
			if (ahead == null || behind == null) continue;
			float bankDeg = LayoutSmoothing.bankAngleDeg(behind, cur, ahead, speed, (float) Config.gravity);
			Quaternionf newOri = LayoutSmoothing.withBank(ori, bankDeg);
			be.setOrientation(newOri);
			// Only clips and folds are checked here; banking does not run the curvature test that
			// smoothing uses.
			if (newlyClips(level, p, originallyClipping) || newlyFolds(level, p, originallyFolding)) {
				// Revert a bank that creates a new clip or fold.
				be.setOrientation(ori);
				continue;
			}
			banked++;
		}
		// Any banked anchor wins the message, even when others had no profile; the no-profile
		// message appears only when nothing was banked and at least one anchor lacked a profile.
		if (banked > 0) tell(sp, "mccoasters.autobank.done");
		else if (noProfile > 0) tell(sp, "mccoasters.autobank.no_profile");
		else tell(sp, "mccoasters.autobank.none");
	}

	// ─── Wrench rotation ────────────────────────────────────────────────────────────────────────

	private static void handleRotateAnchor(RotateAnchorPacket pkt, IPayloadContext ctx) {
		// Turns an anchor by one snap step about an axis chosen from the player's look direction.
		// The new orientation is kept only if it adds no new clip or fold, and on success it
		// becomes the player's default for the next anchor they place.
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		// Reject targets the player cannot actually reach.
		if (outOfReach(sp, pkt.pos(), WRENCH_REACH_SQR)) return;
		Level level = sp.level();
		if (!(level.getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;

		// A switch-owned port cannot be rotated by hand.
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		// Resolve the rotation axis from the look direction, the anchor's orientation and the requested mode.
		Vector3f lookDir = new Vector3f((float) sp.getLookAngle().x, (float) sp.getLookAngle().y, (float) sp.getLookAngle().z).normalize();
		// The packet's mode may be a fixed axis or one resolved from where the player is looking
		// relative to the anchor's current frame.
		WrenchAxisMode resolved = WrenchRotation.resolveAxis(lookDir, anchor.getOrientation(), pkt.mode());

		// Step from Config; half turn = 180°, fine snap = a third of the step (at least 1°).
		int snapDeg = Config.rotationSnapDegrees;
		// A half turn overrides the fine snap. With a configured step of 15 degrees the fine snap
		// is 5; with 10 it is 3 (integer division); with 2 it would be 0, so it is raised to the
		// 1-degree minimum.
		if (pkt.halfTurn()) snapDeg = 180; else if (pkt.fineSnap()) snapDeg = Math.max(1, snapDeg / 3);
		float snapRadians = (float) Math.toRadians(snapDeg);

		// Kept so a refused rotation can be put back exactly.
		Quaternionf oldOrient = anchor.getOrientation();
		// Folds and clips are judged against the pre-rotation baseline: only new ones refuse the rotation.
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Both baselines are captured before the orientation changes; capturing them after would
		// count the new problems as old ones and let them through.
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Quaternionf next = WrenchRotation.rotate(oldOrient, resolved, snapRadians, pkt.reverse());
		anchor.setOrientation(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip)
				|| newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			// On refusal the player's stored default orientation is left unchanged, since that
			// update only runs after a successful rotation.
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}

		// Remember the new orientation for the player's next placement.
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), next);
	}

	/** True if another connection leaves {@code pos} on the given side of its tangent (true = its "forward" side). */
	private static boolean sideOccupied(ServerLevel level, TrackGraph graph, BlockPos pos, TrackAnchorBlockEntity be, Vector3f selfPoint, boolean forwardSide) {
		// Measures from the anchor's spline point, not its block centre. A neighbour exactly
		// perpendicular to the tangent (dot product 0) counts as being on the forward side.
		Vector3f forward = be.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		for (TrackConnection c : graph.findConnectionsAt(pos)) {
			BlockPos other = c.other(pos);
			// Neighbours without an anchor block entity are skipped, so a dangling connection does
			// not mark a side as taken.
			if (!(level.getBlockEntity(other) instanceof TrackAnchorBlockEntity otherBe)) continue;
			Vector3f d = TrackAnchorBlockEntity.splinePoint(other, otherBe).sub(selfPoint);
			if ((forward.dot(d) >= 0.0f) == forwardSide) return true;
		}
		return false;
	}

	// ─── Linker ──────────────────────────────────────────────────────────────────────────────────

	private static void handleConnect(ConnectAnchorsPacket pkt, IPayloadContext ctx) {
		// Links two anchors. Checks run in order: identity, reach, block entities, drop-track
		// ports, distance, direction, free sides, folding, coaster-type compatibility and
		// clipping. In survival the track pieces are paid next, and only then does the graph
		// change, stats move to the merged root, and layout type, inverted flag and design are
		// stamped across the merged layout.
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		// Linking an anchor to itself is dropped without a message.
		if (pkt.a().equals(pkt.b())) return;
		// Reject only if BOTH anchors are out of the player's reach.
		if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;

		// The reach check before this refuses only when both anchors are beyond 8 blocks, so a
		// player can link from a nearby anchor to a far one.
		ServerLevel level = (ServerLevel) sp.level();
		if (!(level.getBlockEntity(pkt.a()) instanceof TrackAnchorBlockEntity anchorA)
				|| !(level.getBlockEntity(pkt.b()) instanceof TrackAnchorBlockEntity anchorB)) {
			tell(sp, "mccoasters.linker.failed.anchor_missing");
			return;
		}

		// Two ports of the same drop track may not be linked to each other.
		DropTrackGraph dtg = DropTrackGraph.get(level);
		// byPort returns null for an anchor that is not a drop-track port, so only two ports of
		// the very same drop track are refused.
		DropTrackRecord dtA = dtg.byPort(pkt.a());
		DropTrackRecord dtB = dtg.byPort(pkt.b());
		if (dtA != null && dtB != null && dtA.id().equals(dtB.id())) {
			tell(sp, "mccoasters.drop_track.no_internal_link");
			return;
		}

		// Distance cap between the two anchors (64 blocks).
		if (pkt.a().distSqr(pkt.b()) > MAX_CONNECTION_DIST_SQR) {
			// The message shows (int) sqrt(4096) = 64 blocks.
			tellArg(sp, "mccoasters.linker.failed.too_far", (int) Math.sqrt(MAX_CONNECTION_DIST_SQR));
			return;
		}

		Vector3f aPos = TrackAnchorBlockEntity.splinePoint(pkt.a(), anchorA);
		Vector3f bPos = TrackAnchorBlockEntity.splinePoint(pkt.b(), anchorB);
		Vector3f ab = new Vector3f(bPos).sub(aPos);
		// Both spline points coincide, so there is no direction to test; the request is dropped
		// without a message.
		if (ab.lengthSquared() < 1e-6f) return;
		ab.normalize();
		Vector3f aForward = anchorA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		Vector3f bForward = anchorB.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));

		// Direction guard: A's tangent must point toward B, and B's tangent must continue away from A.
		float aDot = aForward.dot(ab);
		float bDot = bForward.dot(ab);
		// A is the start: its tangent must have a non-negative component toward B, and B's tangent
		// must also point along A to B so the track continues through it. With A facing +x and B
		// directly east of A, B facing +x passes (dot 1), while B facing -x gives dot -1 and is
		// refused. A dot of exactly 0 passes.
		if (aDot < 0.0f) {
			tell(sp, "mccoasters.linker.failed.a_facing_wrong");
			return;
		}
		if (bDot < 0.0f) {
			tell(sp, "mccoasters.linker.failed.b_facing_wrong");
			return;
		}

		// An anchor holds one connection per side of its tangent: refuse a side that is already taken.
		TrackGraph graph = TrackGraph.get(level);
		// The link leaves A on A's forward side and enters B on B's back side, so those are the
		// two sides that must still be free.
		if (sideOccupied(level, graph, pkt.a(), anchorA, aPos, true)) {
			tell(sp, "mccoasters.linker.failed.a_already_connected");
			return;
		}
		if (sideOccupied(level, graph, pkt.b(), anchorB, bPos, false)) {
			tell(sp, "mccoasters.linker.failed.b_already_connected");
			return;
		}

		// Fold guard: refuse a link whose curve would fold back on itself.
		if (halfFoldsBack(aPos, anchorA.getOrientation(), anchorA.getTangentMagnitudeScale(),
				bPos, anchorB.getOrientation(), anchorB.getTangentMagnitudeScale())) {
			tell(sp, "mccoasters.linker.failed.folds");
			return;
		}

		// The two components being joined must have compatible coaster types.
		CoasterLayouts layouts = CoasterLayouts.get(level);
		// The decision uses the current anchor-to-type snapshot and says whether the two layouts
		// may be joined and, if so, which type the merged layout should get.
		CoasterLayouts.LinkDecision decision = CoasterLayouts.decideLink(pkt.a(), pkt.b(), layouts.snapshot());
		if (!decision.allowed()) {
			tell(sp, "mccoasters.linker.failed.type_mismatch");
			return;
		}
		// When neither side supplies a unified type, the clip test uses CoasterType.DEFAULT, since
		// the clip geometry depends on the type.
		CoasterType prospectiveType = decision.unified() != null ? decision.unified() : CoasterType.DEFAULT;

		// Spline-clipping check, exempting each end's structure base.
		Set<BlockPos> clipSkip = new HashSet<>();
		// For switch-owned ports this adds a block box around the port and its controller, so a
		// link leaving a switch is not refused for crossing the cells around that structure.
		addStructureBaseExemption(level, pkt.a(), clipSkip);
		addStructureBaseExemption(level, pkt.b(), clipSkip);
		BlockPos obstruction = splineClipObstruction(level, aPos, anchorA.getOrientation(), anchorA.getTangentMagnitudeScale(),
				bPos, anchorB.getOrientation(), anchorB.getTangentMagnitudeScale(), prospectiveType, clipSkip);
		if (obstruction != null) {
			tellArg(sp, "mccoasters.linker.failed.crosses_solid_at", obstruction.toShortString());
			return;
		}

		// In free mode the packet's colour is used as sent; in survival it is replaced by the
		// colour actually paid for.
		DyeColor buildColor = pkt.color();
		if (!MaterialLedger.isFree(sp)) {
			// Duplicate links are caught here in survival before anything is charged; in free mode
			// the same case reaches graph.add, which returns null and gives the same message.
			if (graph.contains(pkt.a(), pkt.b())) { tell(sp, "mccoasters.linker.already_connected"); return; }
			ConnectionGeometry.Hermite h = ConnectionGeometry.hermite(aPos, anchorA.animatedOrientation(), anchorA.getTangentMagnitudeScale(),
					bPos, anchorB.animatedOrientation(), anchorB.getTangentMagnitudeScale());
			// The Hermite curve's arc length is turned into a piece count at
			// Config.survivalMetresPerSteelPiece metres per piece, using the anchors' animated
			// orientations.
			int need = TrackCost.pieces(TrackCost.arcLength(h.pA(), h.mA(), h.pB(), h.mB()), Config.survivalMetresPerSteelPiece);
			// Picks the first colour the player holds enough pieces of for the whole link, so
			// mixed colours are not combined into one payment.
			Optional<DyeColor> afford = InventoryColorPicker.firstTrackPieceColor(sp, need);
			if (afford.isEmpty()) { tellArg(sp, "mccoasters.survival.need_track", need); return; }
			buildColor = afford.get();
			Bill<Item> bill = new Bill<>();
			bill.add(MCCoasters.TRACK_PIECE_ITEMS.get(buildColor).get(), need);
			// pay is called only after the colour check, but can still refuse; nothing in the
			// world has changed at that point.
			if (!MaterialLedger.pay(sp, bill)) { tellArg(sp, "mccoasters.survival.need_track", need); return; }
		}
		RideStats rideStats = RideStats.get(level);
		// Both roots are taken before the link is added, because joining two layouts can change
		// which anchor is the root of either side.
		BlockPos preRootA = CoasterLayouts.rootOf(level, pkt.a(), graph.getAll());
		BlockPos preRootB = CoasterLayouts.rootOf(level, pkt.b(), graph.getAll());
		// Invalidate cached ride stats at both ends.
		rideStats.invalidate(level, pkt.a());
		rideStats.invalidate(level, pkt.b());
		// graph.add returns null when the pair is already connected; then no stats are moved and
		// nothing is stamped or broadcast.
		TrackConnection added = graph.add(pkt.a(), pkt.b(), buildColor);
		if (added != null) {
			// Telemetry stored under either old root is moved to the merged root, so a recording
			// in progress on either side is not lost.
			BlockPos mergedRoot = CoasterLayouts.rootOf(level, pkt.a(), graph.getAll());
			rideStats.migrateRoot(preRootA, mergedRoot);
			rideStats.migrateRoot(preRootB, mergedRoot);
			Set<BlockPos> mergedComp = CoasterLayouts.component(level, pkt.a(), graph.getAll());
			if (decision.unified() != null) layouts.stampComponent(mergedComp, decision.unified());
			boolean invA = layouts.invertedOf(pkt.a());
			boolean invB = layouts.invertedOf(pkt.b());
			// The inverted flag is only restamped when the two sides disagree, and the side whose
			// position has the lower asLong wins. For example, if a packs to 10 and b to 20, with
			// a inverted and b not, the whole merged layout becomes inverted.
			boolean stampedInverted = invA != invB;
			if (stampedInverted) {
				layouts.stampInverted(mergedComp, pkt.a().asLong() <= pkt.b().asLong() ? invA : invB);
			}
			// Merged design: the lower-positioned end's design if both have one, otherwise whichever end has one.
			String da = layouts.designOf(pkt.a());
			String db = layouts.designOf(pkt.b());
			// If both sides name a design, the lower-asLong end wins, as for the inverted flag; if
			// only one names a design, that one is used; if neither does, nothing is stamped.
			String mergedDesign = da != null && db != null ? (pkt.a().asLong() <= pkt.b().asLong() ? da : db)
					: (da != null ? da : db);
			if (mergedDesign != null) layouts.stampDesign(mergedComp, mergedDesign);
			// Layout snapshots are rebroadcast only when something was restamped; otherwise the
			// per-connection packet below is enough.
			if (decision.unified() != null || stampedInverted || mergedDesign != null) broadcastLayoutTypes(level);
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(added, buildColor));
			// Wooden support columns near the new rail are recomputed so they can attach to it.
			WoodenSupportMask.refreshNearConnection(level, added);
			tell(sp, "mccoasters.linker.connected");
		} else {
			tell(sp, "mccoasters.linker.already_connected");
		}
	}

    /**
     * Sets the coaster type of a whole layout from any of its anchors, then rebroadcasts all
     * layout snapshots and refreshes wooden supports on every connection inside the layout.
     */
    private static void handleSetLayoutType(SetLayoutTypePacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // The int 64 widens to the squared limit 64.0, so this is the same 8-block reach as the
        // other anchor edits.
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        Set<BlockPos> comp = CoasterLayouts.component(level, pkt.anchor(), conns);
        layouts.stampComponent(comp, pkt.coasterType());
        broadcastLayoutTypes(level);            // also keeps inverted in sync
        // Refresh the wooden supports along every connection inside this coaster.
        for (TrackConnection c : conns) {
            if (comp.contains(c.a()) && comp.contains(c.b())) WoodenSupportMask.refreshNearConnection(level, c);
        }
    }

    /** Train offsets derived from each member car's {@code carSpacing}, in list order. */
    private static float[] trainOffsets(java.util.List<CoasterCarEntity> members) {
        // The array lines up index by index with members, so callers must index it by position in
        // the same list they passed in.
        float[] spacings = new float[members.size()];
        for (int i = 0; i < spacings.length; i++) spacings[i] = members.get(i).carSpacing();
        return TrainSpacing.offsets(spacings);
    }

    /** Stamps / clears the design name on the open workstation's car — only when a car is in
     *  the workstation and the name (if any) is a known design or preset. */
    private static void handleStampCarItem(StampCarItemPacket pkt, IPayloadContext ctx) {
        // Stamps a design name onto the car stack in the player's open workstation menu, or clears
        // it. No block position is sent; the menu the player has open decides which stack is
        // changed.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(sp.containerMenu instanceof CartWorkstationMenu menu)) return;   // must be at the workstation
        ItemStack cars = menu.carStack();
        if (!(cars.getItem() instanceof CoasterCarItem)) {
            tell(sp, "mccoasters.cart_workstation.stamp_no_car");
            return;
        }
        String name = pkt.designName();
        // A null or empty name means clear, and it skips the name lookup.
        boolean clear = name == null || name.isEmpty();
        // A name that is neither a saved design in this level nor a built-in preset is dropped
        // without a message.
        if (!clear && !CartDesigns.get(level).contains(name) && CartDesignPresets.byName(name) == null) return;
        CoasterCarItem.stamp(cars, clear ? null : name);
        // Pushes the changed slot to the client right away, so the stamped name shows without
        // waiting for the menu's next sync.
        menu.broadcastChanges();
        sp.displayClientMessage(clear
                        ? Component.translatable("mccoasters.cart_workstation.stamp_cleared")
                        : Component.translatable("mccoasters.cart_workstation.stamped", name), true);
    }

    /**
     * Same name rules as the workstation stamp (empty clears, unknown names are dropped), but
     * applied to every anchor of the layout containing the clicked anchor.
     */
    private static void handleSetLayoutCartDesign(SetLayoutCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        String name = pkt.designName();
        boolean clear = name == null || name.isEmpty();
        // Unknown names are dropped here before the layout store is touched, so no layout can
        // point at a design that does not exist.
        if (!clear && !CartDesigns.get(level).contains(name) && CartDesignPresets.byName(name) == null) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts.get(level).stampDesign(CoasterLayouts.component(level, pkt.anchor(), conns), clear ? null : name);
        broadcastLayoutTypes(level);
    }

    /**
     * Stamps the inverted flag across the whole layout and rebroadcasts all three layout
     * snapshots.
     */
    private static void handleSetLayoutInverted(SetLayoutInvertedPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts.get(level).stampInverted(CoasterLayouts.component(level, pkt.anchor(), conns), pkt.inverted());
        broadcastLayoutTypes(level);
    }

    /**
     * Saves or replaces a cart design in the level's library. Nothing checks the player's
     * position, and the library is rebroadcast only when put returns true.
     */
    private static void handleSaveCartDesign(SaveCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (CartDesigns.get(level).put(pkt.design())) broadcastCartDesigns(level);
    }

    /**
     * Removes a design by name and rebroadcasts only when remove returns true.
     */
    private static void handleDeleteCartDesign(DeleteCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (CartDesigns.get(level).remove(pkt.name())) broadcastCartDesigns(level);
    }

    /**
     * Writes one saved design to a JSON file. Both a missing design and a name rejected by
     * validName give the same export_bad message.
     */
    private static void handleExportCartDesign(ExportCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        CartDesign d = CartDesigns.get(level).get(pkt.name());
        if (d == null || !com.privovo.mccoasters.track.CartDesignIO.validName(pkt.name())) {
            tellArg(sp, "mccoasters.cart_workstation.export_bad", pkt.name()); return;
        }
        try {
            com.privovo.mccoasters.track.CartDesignIO.exportToFile(d);
            tellArg(sp, "mccoasters.cart_workstation.exported", "mccoasters_cart_designs/" + pkt.name() + ".json");
        } catch (java.io.IOException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            tellArg(sp, "mccoasters.cart_workstation.io_error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Imports every design file CartDesignIO finds into the level library and reports how many
     * were added; clients are only resynced when the count is above zero.
     */
    private static void handleImportCartDesigns(ImportCartDesignsPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        int count = com.privovo.mccoasters.track.CartDesignIO.importAll(CartDesigns.get(level));
        if (count > 0) broadcastCartDesigns(level);
        tellArg(sp, "mccoasters.cart_workstation.imported_count", count);
    }

    /**
     * Builds a track element onto the free end of an anchor. The element comes either from a
     * stored blueprint or from a catalogue generator with cleaned parameters. All poses are worked
     * out and every cell, clip and fold is checked before anything is charged, and nothing is
     * built until the bill is paid. Placement then adds the anchors, links, type stamp, undo entry
     * and an optional entry segment type.
     */
    private static void handlePlaceElement(PlaceElementPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();

        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity entryBe)) return;
        TrackGraph graph = TrackGraph.get(level);
        // The element starts from the entry's spline point, which includes the anchor's local
        // offset, not from its block centre.
        Vector3f entryPos = TrackAnchorBlockEntity.splinePoint(pkt.anchor(), entryBe);
        Quaternionf entryOrient = entryBe.getOrientation();
        // Tangent + normal at the tip, in world space, taken from the entry's own orientation.
        org.joml.Vector3f fwd = entryOrient.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT));
        org.joml.Vector3f up  = entryOrient.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_NORMAL));

        // The server re-derives eligibility rather than trusting the client.
        java.util.List<TrackConnection> entryLinks = graph.findConnectionsAt(pkt.anchor());
        // The lookup passed in gives the spline point of a neighbouring anchor, or null when that
        // block is no longer an anchor, so evaluate can see which way existing track leaves the
        // entry.
        com.privovo.mccoasters.track.element.ElementPlacement.Verdict verdict =
                com.privovo.mccoasters.track.element.ElementPlacement.evaluate(pkt.anchor(), fwd, entryPos, entryLinks,
                        nb -> {
                            net.minecraft.world.level.block.entity.BlockEntity nbBe = level.getBlockEntity(nb);
                            return nbBe instanceof TrackAnchorBlockEntity ne
                                    ? TrackAnchorBlockEntity.splinePoint(nb, ne) : null;
                        });
        if (verdict == com.privovo.mccoasters.track.element.ElementPlacement.Verdict.NOT_END) {
            tell(sp, "mccoasters.element.failed.not_end");
            return;
        }
        if (verdict == com.privovo.mccoasters.track.element.ElementPlacement.Verdict.FACES_TRACK) {
            tell(sp, "mccoasters.element.failed.faces_track");
            return;
        }

        // Either build the library blueprint by id ("bp:" prefix), or generate a catalogue
        // element from its params. Both yield the per-anchor poses + links handled below.
        ElementResult res;
        String label;
        // A "bp:" id names a library blueprint: "bp:loop1" looks up the blueprint "loop1". An
        // unknown blueprint or catalogue id is dropped without a message.
        if (pkt.elementId().startsWith("bp:")) {
            Blueprint bp = BlueprintLibrary.get(level).get(pkt.elementId().substring(3));
            if (bp == null) return;
            // The blueprint is placed relative to the entry's point and orientation, so its stored
            // anchors follow wherever the entry sits.
            res = bp.instantiate(entryPos, entryOrient);
            label = bp.name();
        } else {
            var elemOpt = TrackElements.byId(pkt.elementId());
            if (elemOpt.isEmpty()) return;
            TrackElement element = elemOpt.get();

            // Sanitize every param against the element's own schema — the client's values are
            // never trusted; missing values fall back to the defaults.
            java.util.List<ElementParam> schema = element.params();
            float[] args = new float[schema.size()];
            for (int i = 0; i < args.length; i++) {
                // The schema length sets the argument count. With a three-parameter schema and two
                // values sent, the third uses its default; values sent beyond the schema are
                // ignored.
                float raw = i < pkt.params().size() ? pkt.params().get(i) : schema.get(i).def();
                args[i] = schema.get(i).sanitize(raw);
            }

            res = element.generate(new EntryFrame(entryPos, fwd, up), args);
            label = element.id();
        }
        java.util.List<AnchorSpec> specs = res.anchors();
        // Each link is a pair of indices into specs; a negative index stands for the entry anchor
        // itself, which is how the element joins the existing track.
        java.util.List<int[]> links = res.effectiveLinks();
        int n = specs.size();
        // An element that produces no anchors is dropped, so nothing is charged and nothing is
        // placed.
        if (n == 0) return;

        // Metres of track per charged piece.
        double m = Config.survivalMetresPerSteelPiece;

        // Coaster type of the entry's layout, used for the clip check and for restamping.
        CoasterType entryType = CoasterLayouts.get(level).typeOfAnchor(pkt.anchor());

        // Resolve + clamp every pose up front; nothing touches the world until all checks pass.
        net.minecraft.core.BlockPos[] cells = new net.minecraft.core.BlockPos[n];
        // Everything is resolved into these parallel arrays indexed like specs, so the checks, the
        // billing and the build all read the same values.
        org.joml.Quaternionf[] orients = new org.joml.Quaternionf[n];
        float[] scales = new float[n];
        org.joml.Vector3f[] points = new org.joml.Vector3f[n];
        org.joml.Vector3f[] offsets = new org.joml.Vector3f[n];
        Set<BlockPos> newCells = new java.util.HashSet<>();
        // Each anchor is placed in the block that contains its world point, with the rest kept as
        // a clamped local offset from that block's centre. For example, point (3.7, 64.2, -0.4)
        // falls in block (3, 64, -1) with centre (3.5, 64.5, -0.5); the world difference (0.2,
        // -0.3, 0.1) is rotated into the anchor's frame and clamped.
        for (int i = 0; i < n; i++) {
            AnchorSpec a = specs.get(i);
            Vector3f wp = a.worldPoint();
            BlockPos cell = BlockPos.containing(wp.x, wp.y, wp.z);
            org.joml.Quaternionf q = a.orientation();
            Vector3f centre = new Vector3f(cell.getX() + 0.5f, cell.getY() + 0.5f, cell.getZ() + 0.5f);
            Vector3f localRaw = new Quaternionf(q).conjugate().transform(new Vector3f(wp).sub(centre));
            Vector3f localOff = TrackAnchorBlockEntity.clampLocalOffset(localRaw, q);
            cells[i] = cell;
            orients[i] = q;
            scales[i] = a.tangentScale();
            offsets[i] = localOff;
            // The point is rebuilt from the clamped offset, so the checks below test where the
            // anchor will really end up, not the point the generator asked for.
            points[i] = new Vector3f(centre).add(q.transform(new Vector3f(localOff)));
            newCells.add(cell);
        }
        // The set is smaller than n when two anchors round into the same block; such an element is
        // refused rather than merged.
        if (newCells.size() != n) {
            tell(sp, "mccoasters.element.failed.too_tight");        // two anchors in one grid cell
            return;
        }
        // A target block must not be the entry itself, must not already hold an anchor, and must
        // be replaceable; the first block that fails is named in the message.
        for (int i = 0; i < n; i++) {
            if (cells[i].equals(pkt.anchor()) || level.getBlockEntity(cells[i]) instanceof TrackAnchorBlockEntity
                    || !level.getBlockState(cells[i]).canBeReplaced()) {
                tellArg(sp, "mccoasters.element.failed.obstructed", cells[i].toShortString());
                return;
            }
        }

        // === Every link's spline must be clear of solid blocks and must not fold back; nothing is
        // placed or charged until every one passes. The piece count is summed for the bill.
        Set<BlockPos> skip = new java.util.HashSet<>(newCells); skip.add(pkt.anchor());
        // Links that touch the entry use its current tangent scale, while new anchors use their
        // generated scales.
        float entryScale = entryBe.getTangentMagnitudeScale();
        int totalPieces = 0;
        // The skip set holds every new block plus the entry, so the rail may pass through the
        // blocks that will hold its own anchors. Each link must be clear of solids and must not
        // fold, and its piece count is added to the total only after both checks pass.
        for (int[] link : links) {
            Vector3f pA = link[0] < 0 ? entryPos : points[link[0]];
            org.joml.Quaternionf qA = link[0] < 0 ? entryOrient : orients[link[0]];
            float sA = link[0] < 0 ? entryScale : scales[link[0]];
            Vector3f pB = link[1] < 0 ? entryPos : points[link[1]];
            org.joml.Quaternionf qB = link[1] < 0 ? entryOrient : orients[link[1]];
            float sB = link[1] < 0 ? entryScale : scales[link[1]];
            net.minecraft.core.BlockPos clip = splineClipObstruction(level, pA, qA, sA, pB, qB, sB, entryType, skip);
            if (clip != null) {
                tellArg(sp, "mccoasters.linker.failed.crosses_solid_at", clip.toShortString());
                return;
            }
            if (halfFoldsBack(pA, qA, sA, pB, qB, sB)) {
                tell(sp, "mccoasters.element.failed.folds");
                return;
            }
            totalPieces += com.privovo.mccoasters.survival.TrackCost.linkPieces(pA, qA, sA, pB, qB, sB, m);
        }

        // === Pay (nothing is built until the bill is paid, so a refused place strands nothing) ===
        com.privovo.mccoasters.survival.Bill<net.minecraft.world.item.Item> bill =
                new com.privovo.mccoasters.survival.Bill<>();
        // Grey is the colour in free mode, where no pieces are spent; survival replaces it with
        // the colour paid for.
        net.minecraft.world.item.DyeColor elementColor = net.minecraft.world.item.DyeColor.GRAY;
        if (!com.privovo.mccoasters.survival.MaterialLedger.isFree(sp)) {
            // One anchor item is charged per new anchor, on top of the track pieces.
            bill.add(MCCoasters.TRACK_ANCHOR_ITEM.get(), n);
            // Prefer a colour the whole run can be paid in; failing that the first colour with
            // any piece at all, else grey.
            java.util.Optional<net.minecraft.world.item.DyeColor> affordColour =
                    InventoryColorPicker.firstTrackPieceColor(sp, totalPieces);
            // Prefers a colour with enough pieces for the whole run, then any colour with at least
            // one piece, then grey. orElse evaluates its argument first, so the one-piece lookup
            // always runs. If the chosen colour cannot cover the run, pay fails below and the
            // player is told what is missing.
            net.minecraft.world.item.DyeColor colour = affordColour
                    .orElse(InventoryColorPicker.firstTrackPieceColor(sp, 1)
                            .orElse(net.minecraft.world.item.DyeColor.GRAY));
            bill.add(MCCoasters.TRACK_PIECE_ITEMS.get(colour).get(), totalPieces);
            if (!com.privovo.mccoasters.survival.MaterialLedger.pay(sp, bill)) {
                tellShortfall(sp, label, bill);
                return;
            }
            elementColor = colour;
        }

        // === Build ===
        for (int i = 0; i < n; i++) {
            // Anchors are placed before any link is added, because the links and the support
            // refresh need the anchors' block entities.
            level.setBlock(cells[i], MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(cells[i]) instanceof TrackAnchorBlockEntity be) {
                be.setOrientation(orients[i]);
                be.setTangentMagnitudeScale(scales[i]);
                be.setLocalOffset(offsets[i]);
                AnchorSpec a = specs.get(i);
                // A Normal anchor with no reverse keeps the defaults; anything else is applied as authored.
                if (a.segType() != AnchorSegmentType.NORMAL || a.reverse()) {
                    // The short form is used only for non-normal or reversed anchors, so a plain
                    // anchor keeps whatever defaults its block entity starts with.
                    be.setSegmentConfig(a.segType(), a.targetSpeed(), a.reverse());
                }
            }
        }

        for (int[] link : links) {
            BlockPos a = link[0] < 0 ? pkt.anchor() : cells[link[0]];
            BlockPos b = link[1] < 0 ? pkt.anchor() : cells[link[1]];
            // Every link uses the single element colour; a null result means the pair already
            // existed and nothing is broadcast for it.
            TrackConnection added = graph.add(a, b, elementColor);
            if (added != null) {
                PacketDistributor.sendToAllPlayers(new AddConnectionPacket(added, elementColor));
                WoodenSupportMask.refreshNearConnection(level, added);
            }
        }
        CoasterLayouts layouts = CoasterLayouts.get(level);
        // When the entry's layout has an explicit type, the whole connected layout, now including
        // the new anchors, is stamped with it and rebroadcast.
        if (layouts.isExplicit(pkt.anchor())) {
            layouts.stampComponent(CoasterLayouts.component(pkt.anchor(), graph.getAll()), entryType);
            broadcastLayoutTypes(level);
        }
        // Stats are invalidated from the entry anchor. The undo entry that follows covers every
        // placed block, and also the entry when the element sets the entry's segment type,
        // together with the bill so it can be handed back.
        RideStats.get(level).invalidate(level, pkt.anchor());
        // Undo removes the whole element; the entry is recorded too when the element types it.
        AnchorUndoStack.pushPlacedBatch(sp, java.util.Arrays.asList(cells),
                res.entrySegType() != null ? pkt.anchor() : null, bill);

        // Typed-entry elements also set the entry anchor's segment type and speed, keeping its
        // other settings.
        if (res.entrySegType() != null) {
            // The eight-argument form passes the entry's current reverse flag, brake strength,
            // launch threshold, friction scale, power-follows-behind flag and launch acceleration,
            // so only the segment type and speed change.
            entryBe.setSegmentConfig(res.entrySegType(), res.entrySpeed(), entryBe.isReverse(),
                    entryBe.getBrakeStrength(), entryBe.getLaunchThreshold(),
                    entryBe.getFrictionScale(), entryBe.isPowerFollowsBehind(), entryBe.getLaunchAccel());
        }
        tellArg(sp, "mccoasters.element.placed", label);
    }

    /**
        Blueprints: picked endpoints → BlueprintIO captures the track between, stored by name.
        Missing paths, empties and oversized captures are refused.
     */
    private static void handleCaptureBlueprint(CaptureBlueprintPacket pkt, IPayloadContext ctx) {
        // Captures the track between two anchors as a named blueprint. The end must be within 8
        // blocks (64.0 squared) and the start within 128, so a long stretch can be captured from
        // near one end. The name is checked before any anchor lookup.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.end(), 64)) {
            tell(sp, "mccoasters.blueprint.capture_too_far");
            return;
        }
        // The start may lie much farther from the player than the end.
        if (outOfReach(sp, pkt.start(), CAPTURE_REACH_SQR)) {
            tell(sp, "mccoasters.blueprint.capture_start_too_far");
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        if (!com.privovo.mccoasters.track.element.BlueprintIO.validName(pkt.name())) {
            tell(sp, "mccoasters.blueprint.bad_name");
            return;
        }
        if (!(level.getBlockEntity(pkt.start()) instanceof TrackAnchorBlockEntity)
                || !(level.getBlockEntity(pkt.end()) instanceof TrackAnchorBlockEntity)) {
            tell(sp, "mccoasters.command.not_looking_at_anchor");
            return;
        }
        // A null result means no path joins the two anchors; an empty result and one over
        // BlueprintIO.MAX_ANCHORS are refused separately, the latter with its size in the message.
        Blueprint bp = com.privovo.mccoasters.track.element.BlueprintIO.captureChain(
                level, pkt.start(), pkt.end(), pkt.name());
        if (bp == null) { tell(sp, "mccoasters.blueprint.no_path"); return; }
        if (bp.anchors().isEmpty()) { tell(sp, "mccoasters.blueprint.empty"); return; }
        if (bp.anchors().size() > com.privovo.mccoasters.track.element.BlueprintIO.MAX_ANCHORS) {
            tellArg(sp, "mccoasters.blueprint.too_large", bp.anchors().size());
            return;
        }
        // Stored in the level library, then the whole library is rebroadcast so every client's
        // blueprint list matches.
        com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).put(bp);
        broadcastBlueprints(level);
        sp.displayClientMessage(Component.translatable("mccoasters.blueprint.captured", pkt.name(), bp.anchors().size()), true);
    }

    /**
     * Deletes a stored blueprint by name; clients are resynced only when something was removed.
     */
    private static void handleDeleteBlueprint(DeleteBlueprintPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).remove(pkt.name())) {
            broadcastBlueprints(level);
            tellArg(sp, "mccoasters.blueprint.deleted", pkt.name());
        } else {
            tellArg(sp, "mccoasters.blueprint.not_found", pkt.name());
        }
    }

    /**
     * Writes one blueprint to a JSON file. A null IOException message is shown as the text "null"
     * by String.valueOf.
     */
    private static void handleExportBlueprint(ExportBlueprintPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        Blueprint bp = com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).get(pkt.name());
        if (bp == null) { tellArg(sp, "mccoasters.blueprint.not_found", pkt.name()); return; }
        try {
            com.privovo.mccoasters.track.element.BlueprintIO.exportToFile(bp);
            tellArg(sp, "mccoasters.blueprint.exported", "mccoasters_blueprints/" + pkt.name() + ".json");
        } catch (java.io.IOException e) {
            tellArg(sp, "mccoasters.blueprint.io_error", String.valueOf(e.getMessage()));
        }
    }

    /** Imports the blueprint files into the level's library and re-broadcasts it. */
    private static void handleImportBlueprints(ImportBlueprintsPacket pkt, IPayloadContext ctx) {
        // Imports blueprint files into the library. The library is rebroadcast even when nothing
        // was added, and the count is reported either way.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        int added = com.privovo.mccoasters.track.element.BlueprintIO.importAll(
                com.privovo.mccoasters.track.element.BlueprintLibrary.get(level));
        broadcastBlueprints(level);
        tellArg(sp, "mccoasters.blueprint.imported_count", added);
    }

    /** Broadcasts the level's blueprint library to every player. */
    public static void broadcastBlueprints(ServerLevel level) {
        // The library is copied into a new ArrayList, so the packet carries its own list and not a
        // view of the library's collection.
        PacketDistributor.sendToAllPlayers(
                new SyncBlueprintsPacket(new java.util.ArrayList<>(com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).all())));
    }

    /** Broadcasts the level's cart-design library to every player. */
    public static void broadcastCartDesigns(ServerLevel level) {
        // Copied into a new list for the same reason as the blueprint broadcast.
        PacketDistributor.sendToAllPlayers(
                new SyncCartDesignsPacket(new java.util.ArrayList<>(CartDesigns.get(level).all())));
    }

    /** Broadcasts the level's per-component line types, cart designs and inverted flags to
     *  every player. */
    public static void broadcastLayoutTypes(ServerLevel level) {
        // Three full snapshots are sent every time, and the client replaces each of its maps
        // wholesale, so any single change to types, designs or inverted flags costs a resend of
        // all three.
        PacketDistributor.sendToAllPlayers(layoutTypesSnapshotPacket(level));
        PacketDistributor.sendToAllPlayers(layoutCartDesignsSnapshotPacket(level));
        PacketDistributor.sendToAllPlayers(layoutInvertedSnapshotPacket(level));
    }

	/** The set of anchors currently flagged inverted, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutInvertedPacket layoutInvertedSnapshotPacket(ServerLevel level) {
		// Only anchors mapped to TRUE are sent; a false entry and a missing one mean the same
		// thing to the client, which keeps just the list.
		Map<BlockPos, Boolean> snap = CoasterLayouts.get(level).invertedSnapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		for (Map.Entry<BlockPos, Boolean> e : snap.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) anchors.add(e.getKey());
		}
		return new SyncLayoutInvertedPacket(anchors);
	}

	/** The anchor -> coaster-type mapping of EVERY component, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutTypesPacket layoutTypesSnapshotPacket(ServerLevel level) {
		// Both lists are filled in one pass over the same map, so index i of anchors always pairs
		// with index i of types.
		Map<BlockPos, CoasterType> snap = CoasterLayouts.get(level).snapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		List<CoasterType> types = new ArrayList<>(snap.size());
		for (Map.Entry<BlockPos, CoasterType> e : snap.entrySet()) {
			anchors.add(e.getKey());
			types.add(e.getValue());
		}
		return new SyncLayoutTypesPacket(anchors, types);
	}

	/** The anchor -> per-component cart-design map, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutCartDesignsPacket layoutCartDesignsSnapshotPacket(ServerLevel level) {
		// Same parallel-list layout as the type snapshot; the client pairs the lists by index.
		Map<BlockPos, String> snap = CoasterLayouts.get(level).designSnapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		List<String> names = new ArrayList<>(snap.size());
		for (Map.Entry<BlockPos, String> e : snap.entrySet()) {
			anchors.add(e.getKey());
			names.add(e.getValue());
		}
		return new SyncLayoutCartDesignsPacket(anchors, names);
	}

	/**
	 * Resets an anchor's orientation. AUTO returns it to the identity quaternion; a single axis is
	 * zeroed by splitting the orientation into bank, pitch and heading and rebuilding it.
	 */
	private static void handleResetAnchor(ResetAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), WRENCH_REACH_SQR)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		Quaternionf current = anchor.getOrientation();
		Quaternionf next;
		if (pkt.axis() == WrenchAxisMode.AUTO) {
			// Full reset — revert to the identity orientation.
			next = new Quaternionf();
		} else {
			// Decompose current orientation, drop the selected component
			// to 0, reapply. Other two axes preserved.
			WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(current);
			// For example, bank 20, pitch 10 and heading 90 with axis PITCH becomes bank 20, pitch
			// 0, heading 90; the other two angles are kept as decomposed.
			float bank = e.bank();
			float pitch = e.pitch();
			float heading = e.heading();
			switch (pkt.axis()) {
				case BANK -> bank = 0f;
				case PITCH -> pitch = 0f;
				case HEADING -> heading = 0f;
				// AUTO is handled above, so any other constant leaves all three angles unchanged
				// and simply rebuilds the same orientation.
				default -> {}
			}
			next = WrenchRotation.quaternionFromEuler(bank, pitch, heading);
		}
		// Fork validation — reject if the new orientation makes an
		// adjacent segment newly clip solids or fold back.
		Quaternionf oldOrient = current;
		// Baselines are captured before the new orientation is set, so only problems the reset
		// creates lead to a rollback.
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		anchor.setOrientation(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), next);
	}

	/**
	 * Sets an anchor's full orientation from the packet. The 64.0 squared reach equals
	 * WRENCH_REACH_SQR, 8 blocks.
	 */
	private static void handleSetAnchorOrientation(SetAnchorOrientationPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Orientation-only set: ONLY the orientation is mutated;
		// localOffset and tangentScale are left untouched.
		Quaternionf oldOrient = anchor.getOrientation();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// The packet's quaternion is copied and normalised, so a slightly off-length value still
		// describes a pure rotation and the packet itself is not changed.
		Quaternionf q = new Quaternionf(pkt.orientation()).normalize();
		anchor.setOrientation(q);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), q);
	}

	/**
	 * Moves an anchor's rail point by a local offset. Null and non-finite offsets are dropped
	 * before any baseline is taken. The offset is clamped for the anchor's current orientation.
	 * The player's stored default orientation is not touched, since only the offset changes.
	 */
	private static void handleSetAnchorOffset(SetAnchorOffsetPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Fork validation — a positional offset can shift this end's
		// spline geometrically, so reject if the new offset newly
		// clips or folds.
		if (pkt.localOffset() == null || !pkt.localOffset().isFinite()) return;
		// The old offset is kept to restore it exactly, not recomputed from the clamped value.
		Vector3f oldOffset = anchor.getLocalOffset();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		anchor.setLocalOffset(TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), anchor.getOrientation()));
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setLocalOffset(oldOffset);
			tell(sp, "mccoasters.wrench.rotation_invalid");
		}
	}

	/**
	 * Applies a copied anchor state (orientation, tangent scale and offset) all at once. All three
	 * are validated together and all three are rolled back together, so a partly pasted anchor
	 * never remains.
	 */
	private static void handlePasteAnchor(PasteAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), WRENCH_REACH_SQR)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		// Fork validation — reject only if the pasted state causes a
		// NEW clip or fold-back. Updates where the pair was already
		// clipping/folded pass through.
		if (pkt.localOffset() == null || !pkt.localOffset().isFinite()) return;
		// Checked separately from the offset, so a non-finite scale leaves the anchor untouched.
		if (!Double.isFinite(pkt.tangentScale())) return;
		float oldScale = anchor.getTangentMagnitudeScale();
		Vector3f oldOffset = anchor.getLocalOffset();
		Quaternionf oldOrient = anchor.getOrientation();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Tentative-apply: set everything, validate, rollback on
		// new clip or fold.
		Quaternionf q = new Quaternionf(pkt.orientation()).normalize();
		// The offset is clamped against the new orientation, not the old one, since the clamp
		// depends on the frame it is expressed in.
		anchor.setOrientation(q);
		anchor.setTangentMagnitudeScale(pkt.tangentScale());
		anchor.setLocalOffset(TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), q));
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			anchor.setTangentMagnitudeScale(oldScale);
			anchor.setLocalOffset(oldOffset);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		// Update the sticky so subsequent new anchors start here.
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), q);
	}

	/**
	 * Inserts a new anchor mid-segment. Splits the
	 * segment (originalA, originalB) into (A, newPos) + (newPos, B),
	 * letting a new orientation be set at newPos.
	 */
	private static void handleInsertAnchor(InsertAnchorPacket pkt, IPayloadContext ctx) {
		// Splits the connection between originalA and originalB with a new anchor at newPos. The
		// new position may be up to 16 blocks away (256 squared). Both halves are checked for
		// clipping and folding before the anchor item is charged and anything is built.
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.newPos(), 256.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		TrackGraph graph = TrackGraph.get(level);

		// Verify the segment still exists.
		if (!graph.contains(pkt.originalA(), pkt.originalB())) {
			// Also covers a stale click where the segment was removed or already split.
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		// A branch owned by a switch or a drop track is locked here as in disconnect, since the
		// insert removes it.
		TrackConnection original = new TrackConnection(pkt.originalA(), pkt.originalB());
		// This key is shared with switch ports, so the player sees the same message for switch and
		// drop-track branches.
		if (SwitchGraph.get(level).isBranch(original) || DropTrackGraph.get(level).isBranch(original)) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Probe — the new anchor position must be replaceable so we
		// don't stomp an existing block.
		BlockState existing = level.getBlockState(pkt.newPos());
		// Only replaceable blocks, such as air, may become the new anchor; anything else is
		// refused before any geometry work.
		if (!existing.canBeReplaced()) {
			tell(sp, "mccoasters.anchor.insert_failed_occupied");
			return;
		}

		// Fork: validate that neither split segment clips solid
		// blocks. Read the current endpoints once and sample once
		// per segment.
		if (!(level.getBlockEntity(pkt.originalA()) instanceof TrackAnchorBlockEntity origA)) {
			// Both ends must still be anchors, since the split halves are computed from their
			// spline points and orientations.
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		if (!(level.getBlockEntity(pkt.originalB()) instanceof TrackAnchorBlockEntity origB)) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		Vector3f pA = TrackAnchorBlockEntity.splinePoint(pkt.originalA(), origA);
		Quaternionf qNew = new Quaternionf(pkt.orientation()).normalize();
		// Clamp the requested offset for the new orientation.
		Vector3f newLocal = TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), qNew);
		// The new point is the block centre plus the rotated, clamped offset, matching what the
		// placed anchor will hold.
		Vector3f pNew = blockCenter(pkt.newPos()).add(new Quaternionf(qNew).transform(new Vector3f(newLocal)));
		Vector3f pB = TrackAnchorBlockEntity.splinePoint(pkt.originalB(), origB);

		// The insert splits the original into TWO new connections.
		// Both halves carry the original's type, so use the original's
		// live type for the whole fork check.
		CoasterType insertType = CoasterLayouts.get(level).typeOfAnchor(pkt.originalA());
		// Both halves use the original's layout type, and the checks assume a tangent scale of 1
		// at the new anchor. This form tests solids with no exempt blocks and as non-flume.
		if (splineClipsSolids(level, pA, origA.getOrientation(), origA.getTangentMagnitudeScale(), pNew, qNew, 1f, insertType)
				|| splineClipsSolids(level, pNew, qNew, 1f, pB, origB.getOrientation(), origB.getTangentMagnitudeScale(), insertType)) {
			tell(sp, "mccoasters.anchor.insert_failed_crosses_solid");
			return;
		}
		// Fork: validate that neither split segment folds back
		// on itself.
		if (halfFoldsBack(pA, origA.getOrientation(), origA.getTangentMagnitudeScale(), pNew, qNew, 1f)
				|| halfFoldsBack(pNew, qNew, 1f, pB, origB.getOrientation(), origB.getTangentMagnitudeScale())) {
			// A folding half gives the general insert_failed message, not a separate one.
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}

		// In free mode no anchor item is taken.
		boolean creative = MaterialLedger.isFree(sp);
		if (!creative) {
			Bill<Item> bill = new Bill<>();
			bill.add(MCCoasters.TRACK_ANCHOR_ITEM.get(), 1);
			if (!MaterialLedger.pay(sp, bill)) {
				tell(sp, "mccoasters.survival.need_anchor");
				return;
			}
		}

		// Place the new anchor block.
		level.setBlock(pkt.newPos(), MCCoasters.trackAnchorBlock().defaultBlockState(), Block.UPDATE_ALL);
		// The block is placed before the block entity is configured, since setBlock is what
		// creates it.
		if (!(level.getBlockEntity(pkt.newPos()) instanceof TrackAnchorBlockEntity newBE)) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		// Orientation is normalised again from the packet, which gives the same value as qNew used
		// in the checks.
		newBE.setOrientation(new Quaternionf(pkt.orientation()).normalize());
		// Store the clamped offset used for the fork checks above.
		newBE.setLocalOffset(newLocal);

		// Rewrite graph edges: remove original A↔B, add A↔newPos
		// and newPos↔B, carrying over the original's dye.
		// Invalidate the original's ride stats so the split
		// connections don't keep the full-segment values.
		RideStats.get(level).invalidate(level, pkt.originalA());
		// The colour is read before removal, while the canonical connection is still in the graph,
		// so both halves keep the original dye.
		TrackConnection originalCanonical = original.canonical();
		var originalColor = graph.getColor(originalCanonical);
		TrackConnection removed = graph.remove(pkt.originalA(), pkt.originalB());
		if (removed != null) {
			PacketDistributor.sendToAllPlayers(new RemoveConnectionPacket(removed));
			// Cascade — drop any supports on the removed connection.
			SupportGraph supportsForCascade = SupportGraph.get(level);
			// Beams attached to the removed connection are removed and each removal is broadcast,
			// so clients do not keep beams that point at a connection that no longer exists.
			for (SupportBeam beam : supportsForCascade.removeAllInvolvingConnection(removed)) {
				PacketDistributor.sendToAllPlayers(new RemoveSupportPacket(beam));
			}
		}
		// Added with the colour captured above; a null result means that pair already existed, and
		// nothing is broadcast for it.
		TrackConnection addedA = graph.add(pkt.originalA(), pkt.newPos(), originalColor);
		if (addedA != null) {
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(addedA, originalColor));
		}
		TrackConnection addedB = graph.add(pkt.newPos(), pkt.originalB(), originalColor);
		if (addedB != null) {
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(addedB, originalColor));
		}

		// Migrate the track type onto the inserted anchor when the
		// original component carried an explicit one. No-op for a
		// default-type component so untyped splices broadcast nothing.
		CoasterLayouts insertLayouts = CoasterLayouts.get(level);
		// Only a layout with an explicit type stamps it onto the new anchor and rebroadcasts; a
		// default-type layout leaves the store and the clients untouched.
		if (insertLayouts.isExplicit(pkt.originalA())) {
			insertLayouts.stampComponent(java.util.Set.of(pkt.newPos()),
					insertLayouts.typeOfAnchor(pkt.originalA()));
			broadcastLayoutTypes(level);
		}

		// Support refresh at the short A↔newPos and
		// newPos↔B connections.
		if (addedA != null) WoodenSupportMask.refreshNearConnection(level, addedA);
		// Refreshed after the type stamp so the supports near each half follow the anchor's final
		// type.
		if (addedB != null) WoodenSupportMask.refreshNearConnection(level, addedB);

		tell(sp, "mccoasters.anchor.inserted");
	}

	/**
	 * Sets an anchor's label as sent; switch-owned ports refuse even this.
	 */
	private static void handleSetAnchorLabel(SetAnchorLabelPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		anchor.setLabel(pkt.label());
	}

	/**
	 * Increments/decrements this end's {@code tangentMagnitudeScale}.
	 * Only THIS side changes — the twin's scale is independent, so
	 * the player can fine-tune each end of a segment separately.
	 */
	private static void handleSetTangentMagnitude(SetTangentMagnitudePacket pkt, IPayloadContext ctx) {
		// Adds a signed delta to this anchor's tangent scale, for example 1.0 plus 0.25 gives
		// 1.25. The baselines are captured before the delta is checked, so a rejected delta simply
		// returns and changes nothing.
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Fork validation — reject if either adjacent segment newly
		// clips solids OR newly folds back on itself.
		float oldScale = anchor.getTangentMagnitudeScale();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Both the delta and the resulting sum must be finite. Adding a huge delta can overflow
		// the float sum to infinity, which the isFinite check below rejects.
		if (!Double.isFinite(pkt.delta())) return;
		// A finite delta can still overflow the sum, which the Float.isFinite check below catches
		// before the value is stored.
		float next = oldScale + pkt.delta();
		if (!Float.isFinite(next)) return;
		anchor.setTangentMagnitudeScale(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setTangentMagnitudeScale(oldScale);
			// A refusal reuses the rotation message key, as the other anchor edits do.
			tell(sp, "mccoasters.wrench.rotation_invalid");
		}
	}

	/**
	 * Applies a {@code ConfigureAnchorPacket}. The
	 * server clamps the incoming speed to the segment type's allowed
	 * range — a hand-crafted packet can't overdrive a coaster past
	 * its {@code maxTargetSpeed}, and a non-finite speed becomes 0.
	 */
	private static void handleConfigureAnchor(ConfigureAnchorPacket pkt, IPayloadContext ctx) {
		// Configures an anchor's segment behaviour. Brake, friction, launch threshold and launch
		// acceleration must all be finite or the whole packet is dropped, while the target speed
		// is clamped.
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		if (!Double.isFinite(pkt.brakeStrength()) || !Double.isFinite(pkt.frictionScale())
				|| !Double.isFinite(pkt.launchThreshold()) || !Double.isFinite(pkt.launchAccel())) {
			return;
		}
		float requested = Float.isFinite(pkt.targetSpeed()) ? pkt.targetSpeed() : 0f;
		// The speed is clamped to zero up to the segment type's maximum. With a maximum of 20, a
		// request of 35 becomes 20, -3 becomes 0, and NaN has already become 0.
		float clamped = Math.max(0f, Math.min(pkt.segmentType().maxTargetSpeed(), requested));

		// Flume guard: only when the packet changes the flume flag is the
		// clip check needed. Capture preClip at the current state, apply
		// the config, and revert the flag if the segment newly clips.
		ServerLevel level = (ServerLevel) sp.level();
		// The flume flag is the only field here that changes rail geometry, which is why only its
		// change triggers a clip test.
		boolean flumeChanged = pkt.flumeSection() != anchor.isFlumeSection();
		// preClip stays null when the flume flag is unchanged. That is only safe because
		// newlyClips below is evaluated only when flumeChanged is true.
		Set<TrackConnection> preClip = flumeChanged ? clippingConnectionsAt(level, pkt.pos()) : null;
		boolean oldFlume = anchor.isFlumeSection();

		// Every setting is applied first, because the clip test reads the anchor's live state.
		anchor.setSegmentConfig(pkt.segmentType(), clamped, pkt.reverse(), pkt.brakeStrength(), pkt.launchThreshold(), pkt.frictionScale(), pkt.powerFollowsBehind(), pkt.launchAccel(), pkt.flumeSection(), pkt.launchProfile());

		if (flumeChanged && newlyClips(level, pkt.pos(), preClip)) {
			// Only the flume flag is put back; every other setting from the packet stays applied,
			// so the player keeps the rest of their changes.
			anchor.setSegmentConfig(pkt.segmentType(), clamped, pkt.reverse(), pkt.brakeStrength(), pkt.launchThreshold(), pkt.frictionScale(), pkt.powerFollowsBehind(), pkt.launchAccel(), oldFlume, pkt.launchProfile());
			tell(sp, "mccoasters.flume.blocked");
		}
	}

	/**
	 * Couples two separate trains into one. The order of the cars along the path decides which
	 * train leads; membership is rewritten for every car, and each follower is re-seated behind
	 * the new lead at uniform spacing with the lead's speed.
	 */
	private static void handleCoupleCars(CoupleCarsPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		ServerLevel level = (ServerLevel) sp.level();
		CoasterCarEntity carA = resolveCar(level, pkt.carA());
		CoasterCarEntity carB = resolveCar(level, pkt.carB());
		if (carA == null || carB == null) {
			tell(sp, "mccoasters.coupler.cannot_couple_missing");
			return;
		}
		if (carA == carB) {
			tell(sp, "mccoasters.coupler.cannot_couple_self");
			return;
		}
		// Reach is checked only after both cars have been found, so a missing car gives the
		// missing message instead of being ignored silently.
		if (outOfReachEntity(sp, carA) || outOfReachEntity(sp, carB)) return;
		// Cars that share a lead UUID are already in the same train.
		if (carA.leadUuid().equals(carB.leadUuid())) {
			tell(sp, "mccoasters.coupler.cannot_couple_already");
			return;
		}
		// Distance along the path is the gate, NOT world proximity: the
		// backward arc-length between the two cars must lie around the
		// car spacing.
		CoasterCarPath.CarFrame frameA = carA.effectiveCurrentFrame();
		// A car with no current frame is not on track, so no path distance can be measured and it
		// is reported as too far.
		CoasterCarPath.CarFrame frameB = carB.effectiveCurrentFrame();
		if (frameA == null || frameB == null) {
			tell(sp, "mccoasters.coupler.cannot_couple_too_far");
			return;
		}
		float spacing = TrainSpacing.gap(carA.carSpacing(), carB.carSpacing());
		float min = spacing * COUPLE_ADJACENCY_MIN;
		float max = spacing * COUPLE_ADJACENCY_MAX;
		// The search reaches 2.3 times the gap, beyond the 1.9 upper bound, so a car slightly out
		// of range is still found and then refused by the bound. With a gap of 2.0 the search
		// covers 4.6 blocks of path.
		float seekMax = spacing * 2.3f;

		// Each search walks backward from one car's frame toward the other, and A behind-B is
		// tried first. Whichever car the other trails behind becomes front, so its train provides
		// the lead.
		Float distAtoB = pathFromFrame(frameA).walkBackwardSeeking(seekMax, frameB, level);
		Float distBtoA = pathFromFrame(frameB).walkBackwardSeeking(seekMax, frameA, level);

		// `front` is the car the other one trails behind; its train
		// supplies the lead of the combined train.
		CoasterCarEntity front, back;
		if (distAtoB != null && distAtoB >= min && distAtoB <= max) {
			front = carA;
			back = carB;
		} else if (distBtoA != null && distBtoA >= min && distBtoA <= max) {
			front = carB;
			back = carA;
		} else {
			tell(sp, "mccoasters.coupler.cannot_couple_too_far");
			return;
		}

		// The first member is taken as the lead below, so findTrainMembers is relied on to list a
		// train lead first and followers in order.
		List<CoasterCarEntity> frontMembers = CoasterCarEntity.findTrainMembers(level, front.leadUuid(), front);
		List<CoasterCarEntity> backMembers = CoasterCarEntity.findTrainMembers(level, back.leadUuid(), back);
		if (frontMembers.isEmpty() || backMembers.isEmpty()) return;

		// Leading car's UUID becomes the new lead for the combined train.
		CoasterCarEntity newLead = frontMembers.get(0);
		// The combined train's lead is the front train's lead, not the car the player clicked.
		UUID newLeadUuid = newLead.getUUID();
		int total = frontMembers.size() + backMembers.size();
		List<CoasterCarEntity> merged = new ArrayList<>(total);
		merged.addAll(frontMembers);
		merged.addAll(backMembers);
		// Positions run on through both trains: a front train of 2 and a back train of 3 become
		// indices 0 to 4 with total 5. Index 0 stores a null lead, and every other car points at
		// the new lead.
		for (int i = 0; i < merged.size(); i++) {
			CoasterCarEntity m = merged.get(i);
			UUID leadField = (i == 0) ? null : newLeadUuid;
			m.setTrainMembership(leadField, i, total);
		}

		// Explicit path placement: walk back from the new lead's path
		// and seat each follower `i · spacing` behind it, carrying the
		// lead's velocity.
		CoasterCarPath leadPath = newLead.pathSnapshot();
		// Followers are placed at i times the pair's spacing gap, not at their own per-car
		// offsets, and take the lead's velocity. A follower whose walk returns null keeps its
		// current path.
		float v = leadPath.velocity();
		for (int i = 1; i < merged.size(); i++) {
			CoasterCarPath.CarFrame f = leadPath.walkBackward(i * spacing, level);
			if (f != null) merged.get(i).initPathFromFrame(f, v);
		}

		tell(sp, "mccoasters.coupler.coupled");
	}

	/** Rebuilds a CarFrame's anchor/position into a path copy
	 *  so {@link CoasterCarPath#walkBackwardSeeking} can start from a
	 *  known frame. Used by the coupler's adjacency check. */
	private static CoasterCarPath pathFromFrame(CoasterCarPath.CarFrame frame) {
		// The copy starts at zero velocity because it is only used to walk along the geometry,
		// never to move a car.
		return new CoasterCarPath(frame.connection(), frame.fromAnchor(), frame.arcLength(), 0f);
	}

    /**
     * Splits a train in front of the clicked car. Cars ahead keep the old lead and shrink their
     * total; the clicked car becomes lead of the cars behind it and is re-seeded where it stood on
     * the old lead's path, and its followers are re-seeded behind it.
     */
    private static void handleDecoupleCar(
            DecoupleCarPacket pkt,
            IPayloadContext ctx
    ) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();

        CoasterCarEntity target = resolveCar(level, pkt.car());
        if (target == null) {
            tell(sp, "mccoasters.coupler.cannot_couple_missing");
            return;
        }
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
        // A lone car has nothing to split from.
        if (members.size() < 2) return;

        // Index where the clicked car sits.
        int splitIdx = -1;
        // Matched by UUID within the fetched list; splitIdx stays -1 if the car is not in that
        // list.
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getUUID().equals(target.getUUID())) {
                splitIdx = i;
                break;
            }
        }
        // Not found (-1) or at the front (0) means there is nothing to split.
        if (splitIdx <= 0) return;

        // Both halves are subList views of members, so members must not be changed structurally
        // while they are in use.
        List<CoasterCarEntity> frontMembers =
                members.subList(0, splitIdx);
        List<CoasterCarEntity> backMembers =
                members.subList(splitIdx, members.size());

        // Front train keeps the old lead -- its car list and lead pointer shrink.
        int frontSize = frontMembers.size();
        // Front cars keep their existing position indices, so only the lead field and the total
        // change here. With 5 cars split at index 2, cars 0 and 1 get total 2.
        for (CoasterCarEntity m : frontMembers) {
            UUID leadField = m.positionIndex() == 0 ? null : oldLeadUuid;
            m.setTrainMembership(leadField, m.positionIndex(), frontSize);
        }

        // Back train: clicked car becomes the new lead. We re-seed its path by walking
        // backward from the old lead's path by the clicked car's offset (so the new
        // lead starts exactly where the clicked car was).
        CoasterCarEntity oldLead = frontMembers.get(0);
        CoasterCarPath oldLeadPath = oldLead.pathSnapshot();
        // The clicked car's offset is taken from the whole old train, so the new lead is seeded at
        // the path distance it had behind the old lead.
        CoasterCarPath.CarFrame newLeadFrame =
                oldLeadPath.walkBackward(
                        trainOffsets(members)[splitIdx], level);
        if (newLeadFrame == null) return;  // path too short to seed the new lead

        // The new lead takes the old lead's velocity, so the back section keeps moving at the same
        // speed.
        target.initPathFromFrame(newLeadFrame, oldLeadPath.velocity());

        int backSize = backMembers.size();
        UUID newLeadUuid = target.getUUID();
        // First back-train member becomes the new lead; rel index shifts down by splitIdx.
        for (int rel = 0; rel < backMembers.size(); rel++) {
            // Indices restart from 0: a click on index 2 of 5 cars gives the back cars indices 0,
            // 1, 2 with total 3, and the clicked car gets a null lead.
            CoasterCarEntity m = backMembers.get(rel);
            UUID leadField = rel == 0 ? null : newLeadUuid;
            m.setTrainMembership(leadField, rel, backSize);
        }
        // The new lead's path is now authoritative; each follower re-seeds from it.
        CoasterCarPath newLeadPath = target.pathSnapshot();
        // Offsets are recomputed from the back cars alone, so they measure from the new lead
        // instead of the old one.
        float[] backOffsets = trainOffsets(backMembers);
        // Skip the new lead itself (rel 0) -- its path was seeded directly above.
        for (int rel = 1; rel < backMembers.size(); rel++) {
            // Each follower's stored offset is updated before its path is re-seeded. A null frame
            // leaves its path unchanged while its offset is still updated.
            backMembers.get(rel).setTrainOffset(backOffsets[rel]);
            CoasterCarPath.CarFrame f =
                    newLeadPath.walkBackward(backOffsets[rel], level);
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
        // A removed entity can still be returned by getEntity until the level drops it, which is
        // why isRemoved is also checked.
        Entity e = level.getEntity(uuid);
        return (e instanceof CoasterCarEntity car
                && !car.isRemoved()) ? car : null;
    }

    /**
     * Measures from the car's position to the player's feet against CAR_REACH_SQR (8 blocks), not
     * from the eyes.
     */
    private static boolean outOfReachEntity(
            ServerPlayer sp,
            CoasterCarEntity car
    ) {
        double dx = car.getX() - sp.getX();
        double dy = car.getY() - sp.getY();
        double dz = car.getZ() - sp.getZ();
        return dx * dx + dy * dy + dz * dz > CAR_REACH_SQR;
    }

    /**
     * Removes the connection between two anchors. Switch and drop-track branches are refused. In
     * survival, a refund is worked out while both anchors still exist; the removal is then
     * broadcast, nearby supports are recomputed, and beams attached to the connection are removed.
     */
    private static void handleDisconnect(DisconnectAnchorsPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        // Reach check: either endpoint must be in range.
        if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;
        // Either end may be out of reach, as long as the other end is within 8 blocks.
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
        // The refund stays zero in free mode, when the connection does not exist, or when either
        // end is no longer an anchor.
        int refundPieces = 0;
        DyeColor refundColor = DyeColor.GRAY;
        if (!MaterialLedger.isFree(sp)
                && graph.contains(pkt.a(), pkt.b())
                && level.getBlockEntity(pkt.a()) instanceof TrackAnchorBlockEntity refA
                && level.getBlockEntity(pkt.b()) instanceof TrackAnchorBlockEntity refB) {
            // The refund size comes from the straight chord between the two spline points at the
            // steel metres-per-piece rate, read before the anchors or the connection can change.
            refundPieces = TrackCost.pieces(TrackCost.chordLength(TrackAnchorBlockEntity.splinePoint(pkt.a(), refA),
                    TrackAnchorBlockEntity.splinePoint(pkt.b(), refB)), Config.survivalMetresPerSteelPiece);
            // The colour is read from the canonical connection so the refund uses the dye the
            // track was built in.
            refundColor = graph.getColor(new TrackConnection(pkt.a(), pkt.b()).canonical());
        }

        // Invalidate ride stats around the edge being removed
        RideStats.get(level).invalidate(level, pkt.a());
        // remove returns null when the pair was not connected; then nothing is refunded or
        // broadcast and no message is shown.
        TrackConnection removed = graph.remove(pkt.a(), pkt.b());
        if (removed != null) {
            if (refundPieces > 0) MaterialLedger.refund(sp, MCCoasters.TRACK_PIECE_ITEMS.get(refundColor).get(), refundPieces);
            // The empty array is the varargs list of extra payloads, so exactly one packet is
            // sent.
            PacketDistributor.sendToAllPlayers(new RemoveConnectionPacket(removed), new CustomPacketPayload[0]);
            // Wooden supports near the vacated corridor may no longer reach anything;
            // let the veneer reconcile them.
            WoodenSupportMask.refreshNearConnection(level, removed);
            // Remove supports attached to the removed connection, so their beams
            // don't keep rendering as floating geometry.
            SupportGraph supports = SupportGraph.get(level);
            // Each beam removal is broadcast separately, so clients remove exactly the beams the
            // server removed.
            for (SupportBeam beam : supports.removeAllInvolvingConnection(removed)) {
                PacketDistributor.sendToAllPlayers(
                        new RemoveSupportPacket(beam), new CustomPacketPayload[0]);
            }
            tell(sp, "mccoasters.linker.disconnected");
        }
    }

    /**
     * Adds a support beam between two endpoints. Endpoints are checked and resolved to world
     * points first, then degenerate, reach, length and block-crossing cases are refused. Survival
     * payment picks the colour or wood, then the beam is added, broadcast, and nearby wooden
     * supports are refreshed.
     */
    private static void handleConnectSupport(ConnectSupportPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();

        SupportGraph graph = SupportGraph.get(level);
        // An endpoint may be a solid block or anchor, a point on an existing beam, or a point on a
        // track connection; anything else fails here.
        if (!validEndpoint(level, graph, pkt.a()) || !validEndpoint(level, graph, pkt.b())) {
            tell(sp, "mccoasters.support.failed.bad_endpoint");
            return;
        }

        // Resolve both endpoints to world positions.
        Vec3 pa = SupportBeamGeometry.resolveEndpoint(level, graph, pkt.a(), SupportBeamGeometry.MAX_DEPTH);
        // MAX_DEPTH bounds how far resolution follows beams attached to other beams.
        Vec3 pb = SupportBeamGeometry.resolveEndpoint(level, graph, pkt.b(), SupportBeamGeometry.MAX_DEPTH);
        if (pa == null || pb == null) {
            tell(sp, "mccoasters.support.failed.bad_endpoint");
            return;
        }
        // Degenerate beam: both ends resolve to the same point.
        if (pa.distanceToSqr(pb) < 1.0e-4) {
            // Ends closer than 0.01 blocks (squared 1e-4) would make a zero-length beam; the
            // request is dropped without a message.
            return;
        }
        // Reject only if BOTH ends are out of reach.
        if (outOfReachVec(sp, pa, BEAM_INTERACT_REACH_SQR) && outOfReachVec(sp, pb, BEAM_INTERACT_REACH_SQR)) return;
        // Length cap: 32 blocks.
        if (pa.distanceToSqr(pb) > MAX_BEAM_DIST_SQR) {
            // The message uses MAX_BEAM_LENGTH while the test uses the squared constant; both
            // stand for 32 blocks.
            tellArg(sp, "mccoasters.support.failed.too_far", (int) MAX_BEAM_LENGTH);
            return;
        }
        // Don't allow beams that would clip through a solid block (terrain, walls,
        // structures), ignoring the cells the endpoints attach to.
        Set<BlockPos> attachmentSkips =
                collectAttachmentSkipCells(level, pkt.a(), pkt.b());
        // The sweep uses BeamThickness.DEFAULT's radius and skips only the blocks the endpoints
        // attach to.
        if (SegmentBlockSweep.crossesSolid(
                level, pa, pb, BeamThickness.DEFAULT.radius,
                attachmentSkips)) {
            tell(sp, "mccoasters.support.failed.crosses_solid");
            return;
        }

        // Survival: beams cost item stock. The color or wood of the beam follows the
        // first stock that can cover the whole bill.
        DyeColor beamColor = pkt.color();
        // In free mode the beam uses the colour and wood sent in the packet.
        WoodType beamWood = pkt.wood();
        if (!MaterialLedger.isFree(sp)) {
            boolean wooden = pkt.material() == BeamMaterial.WOODEN;
            // The piece count scales with beam length, the material's metres-per-piece setting and
            // the thickness multiplier, so a thicker beam of the same length costs more.
            int need = TrackCost.beamPieces(pa.distanceTo(pb),
                    wooden ? Config.survivalMetresPerWoodenPiece : Config.survivalMetresPerSteelPiece,
                    pkt.thickness().survivalMultiplier());
            Item pieceItem;
            if (wooden) {
                // Wooden beams are paid in one wood type that covers the whole count; that wood
                // then replaces the packet's choice.
                Optional<WoodType> afford =
                        InventoryColorPicker.firstWoodenBeamWood(sp, need);
                if (afford.isEmpty()) {
                    tellArg(sp, "mccoasters.survival.need_wooden_beam", need);
                    return;
                }
                beamWood = afford.get();
                pieceItem = MCCoasters.WOODEN_BEAM_ITEMS.get(beamWood).get();
            } else {
                // Steel beams are paid in one dye colour that covers the whole count; that colour
                // replaces the packet's choice.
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
            if (!MaterialLedger.pay(sp, bill)) {
                tellArg(sp, wooden ? "mccoasters.survival.need_wooden_beam"
                        : "mccoasters.survival.need_beam", need);
                return;
            }
        }

        // The beam records the packet's thickness, material and roll with the colour and wood
        // chosen above.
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
        // Non-wooden beams and beams whose segment no longer resolves are skipped. The AABB
        // constructor orders the corners itself, and the box is grown by the radius plus half a
        // block. For ends (0, 64, 0) and (4, 68, 0) with radius 0.25, the box spans (-0.75, 63.25,
        // -0.75) to (4.75, 68.75, 0.75).
        if (beam == null || !beam.isWooden()) return;
        SupportBeamGeometry.Segment seg =
                SupportBeamGeometry.segment(level, graph, beam);
        if (seg == null) return;
        Vec3 a = seg.a();
        Vec3 b = seg.b();
        AABB box = new AABB(
                a.x, a.y, a.z, b.x, b.y, b.z).inflate(seg.radius() + 0.5);
        WoodenSupportMask.refreshNear(level, box);
    }

    /**
     * Removes a beam and every beam that depends on it. The clicked beam's geometry is read before
     * removal, because its segment, its wooden refresh box and the refund all need the beam to
     * still be in the graph.
     */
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
        // An unknown id skips the reach check and the box, and reaches the removal call with that
        // id.
        SupportBeam target = graph.byId(pkt.beamId());
        // Reach check against the beam's midpoint.
        if (target != null) {
            SupportBeamGeometry.Segment reachSeg =
                    SupportBeamGeometry.segment(level, graph, target);
            // The midpoint of the beam is checked from the player's eyes; 64.0 squared is 8
            // blocks. A beam whose segment no longer resolves skips this check.
            if (reachSeg != null
                    && outOfReachVec(sp, reachSeg.a().add(reachSeg.b()).scale(0.5), 64.0)) {
                return;
            }
        }
        AABB woodenBox = null;
        // Only wooden beams affect wooden support columns, so only they need a box to refresh
        // around.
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
        // The refund covers the whole cascade, not just the clicked beam, and is summed while
        // every doomed beam can still be measured. Beams whose segment does not resolve add
        // nothing.
        if (!MaterialLedger.isFree(sp)) {
            for (SupportBeam doomed : graph.collectCascade(pkt.beamId())) {
                SupportBeamGeometry.Segment seg =
                        SupportBeamGeometry.segment(level, graph, doomed);
                if (seg == null) continue;
                boolean wooden = doomed.isWooden();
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
            // Every removed beam is broadcast separately, so each client removes the same set the
            // server did.
            PacketDistributor.sendToAllPlayers(
                    new RemoveSupportPacket(beam), new CustomPacketPayload[0]);
        }
        // Refunds are handed out after the removal, one call per item in the bill's charges map.
        for (Map.Entry<Item, Integer> e : refund.charges().entrySet()) {
            MaterialLedger.refund(sp, e.getKey(), e.getValue());
        }
        // Let the veneer reconcile wooden supports around the dismantled wooden beam.
        if (woodenBox != null) WoodenSupportMask.refreshNear(level, woodenBox);
    }

    /**
     * Recolours a track connection. A branch that belongs to a switch, drop, tilt, turntable or
     * slide assembly recolours that assembly instead, checked in that order, and only a plain
     * connection is recoloured on its own.
     */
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
        // The graph stores colour on the canonical form, so a and b may arrive in either order.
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
        // A plain connection: only its stored colour changes and is broadcast.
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
        // Applies a wood type to track. Every case requires wooden-style track: assemblies check
        // their own coaster type, and plain connections check their layout's type.
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.a(), 64.0) && outOfReach(sp, pkt.b(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        TrackGraph graph = TrackGraph.get(level);
        if (!graph.contains(pkt.a(), pkt.b())) return;
        TrackConnection canonical = new TrackConnection(pkt.a(), pkt.b()).canonical();
        // Enum constants compare by identity, so != here means the style is something other than
        // wooden.
        TrackStyle wooden =
                TrackStyle.WOODEN;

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
            // Drop, tilt, turntable and slide assemblies only re-wood their platform connection,
            // whichever of their branches was clicked.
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

    /**
     * Stores wood on the canonical form, so either direction of the same connection reaches the
     * same entry, and broadcasts the change.
     */
    private static void setWood(ServerLevel level, TrackConnection c, WoodType wood) {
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
        // Swaps a wooden support block for the same block in another wood. Nothing changes if the
        // block is not a wooden support, is already that wood, or no block is registered for the
        // requested wood.
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockState(pkt.pos()).getBlock() instanceof WoodenSupportBlock current)) {
            return;
        }
        // Compared by serialised name, so a request for the wood already in place does not replace
        // the block.
        if (current.wood().equals(pkt.wood().serializedName())) return;

        DeferredBlock<WoodenSupportBlock> target =
                MCCoasters.WOODEN_SUPPORTS.get(
                        pkt.wood().serializedName());
        if (target == null) return;

        // setBlock replaces both the state and the block entity, so the new entity's mask must be
        // worked out again right after.
        level.setBlock(pkt.pos(), target.get().defaultBlockState(), Block.UPDATE_ALL);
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
        // Changes the wood of a wooden beam. Non-wooden beams and unknown ids are ignored, and the
        // reach check applies only when the beam's segment resolves.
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
        // A null result means the graph had no beam for that id, so nothing is broadcast.
        if (updated == null) return;
        PacketDistributor.sendToAllPlayers(
                new UpdateBeamPacket(updated),
                new CustomPacketPayload[0]);
    }

    /**
     * Recolours any beam, steel or wooden, within 8 blocks of the player's eyes at its midpoint.
     * Nothing is charged.
     */
    private static void handlePaintBeam(PaintBeamPacket pkt, IPayloadContext ctx) {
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
        SupportBeam updated = graph.setColor(pkt.beamId(), pkt.color());
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
        }
    }

    /**
     * Changes the roll of a wooden beam; non-wooden beams are ignored. Wooden columns around the
     * beam are recomputed after the change is broadcast.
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
     * Recolours both track connections of a switch; no switch record is updated, unlike the other
     * assembly types.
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
     * The colour is stored both on the platform connection and on the drop-track record, and the
     * record is re-sent with AddDropTrackPacket, the same packet used to push updated records
     * after a config change.
     */
    private static void paintDropTrack(ServerLevel level, DropTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        DropTrackRecord updated = DropTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(updated));
    }

    /**
     * Same two-part recolour as drop tracks: platform connection first, then the tilt-track record
     * rebroadcast.
     */
    private static void paintTiltTrack(ServerLevel level, TiltTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        TiltTrackRecord updated = TiltTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddTiltTrackPacket(updated));
    }

    /**
     * Same two-part recolour for turntables: platform connection first, then the turntable record
     * rebroadcast.
     */
    private static void paintTurntableTrack(ServerLevel level, TurntableTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        TurntableTrackRecord updated = TurntableTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddTurntableTrackPacket(updated));
    }

    /**
     * Same two-part recolour for slide tracks: platform connection first, then the slide record
     * rebroadcast.
     */
    private static void paintSlideTrack(ServerLevel level, SlideTrackRecord rec, DyeColor color) {
        TrackGraph graph = TrackGraph.get(level);
        TrackConnection canon = rec.platformConn().canonical();
        graph.setColor(canon, color);
        PacketDistributor.sendToAllPlayers(new UpdateConnectionColorPacket(canon, color));
        SlideTrackRecord updated = SlideTrackGraph.get(level).setColor(rec.id(), color);
        if (updated != null) PacketDistributor.sendToAllPlayers(new AddSlideTrackPacket(updated));
    }

    /**
     * Changes a beam's thickness. In survival only the difference in pieces is charged or
     * refunded, measured at the beam's current length; if the beam's segment does not resolve,
     * nothing is charged but the thickness still changes.
     */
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
            // For example, 6 pieces before and 9 after charges 3, and a failed payment leaves the
            // thickness unchanged; 6 before and 4 after refunds 2. Wooden beams use their wood's
            // item, steel beams their colour's.
            int before = TrackCost.beamPieces(len, m, target.thickness().survivalMultiplier());
            int after = TrackCost.beamPieces(len, m, pkt.thickness().survivalMultiplier());
            Item pieceItem = wooden
                    ? MCCoasters.WOODEN_BEAM_ITEMS.get(target.wood()).get()
                    : MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(target.color()).get();
            if (after > before) {
                Bill<Item> bill = new Bill<>();
                bill.add(pieceItem, after - before);
                if (!MaterialLedger.pay(sp, bill)) {
                    tellArg(sp, wooden ? "mccoasters.survival.need_wooden_beam" : "mccoasters.survival.need_beam", after - before);
                    return;
                }
            } else if (after < before) {
                MaterialLedger.refund(sp, pieceItem, before - after);
            }
        }
        // Wooden columns are recomputed after the change, since the beam's swept radius feeds
        // their refresh box.
        SupportBeam updated = graph.setThickness(pkt.beamId(), pkt.thickness());
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
            refreshWoodenSupportsForBeam(level, graph, updated);
        }
    }

    /**
     * Flips the ladder flag from the value read above, so two quick toggles end where they began.
     * Any beam type may take a ladder, and nothing is charged.
     */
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
        SupportBeam updated = graph.setLadder(pkt.beamId(), !target.hasLadder());
        if (updated != null) PacketDistributor.sendToAllPlayers(new UpdateBeamPacket(updated));
    }

    /**
     * Block endpoints must be a solid block or an anchor. Beam and spline endpoints must name an
     * existing beam or connection with a parameter t between 0 and 1 inclusive. Any other endpoint
     * type is refused.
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
            // The connection is canonicalised before the lookup so it matches the form the graph
            // stores.
            return tg.getAll().contains(se.connection().canonical())
                    && se.t() >= 0F && se.t() <= 1F;
        }
        return false;
    }

    /**
     * An anchor counts before the block state is examined. Otherwise air, any block holding fluid,
     * and replaceable blocks are rejected, and anything left must have a non-empty collision
     * shape.
     */
    private static boolean isSolidOrAnchor(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity) return true;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return false;
        if (state.canBeReplaced()) return false;  // tall grass, snow layers, etc.
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Measured from the player's eye position, unlike outOfReach, which uses the feet.
     */
    private static boolean outOfReachVec(ServerPlayer sp, Vec3 p, double maxSqr) {
        return p.distanceToSqr(sp.getEyePosition()) > maxSqr;
    }

    /**
     * Seats the player in a car. Seat indices outside the design's seat count are dropped. If
     * another player holds the chosen seat, the first free seat is used instead, and nothing
     * happens when the car is full.
     */
    private static void handleSelectSeat(SelectSeatPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        Entity entity = level.getEntity(pkt.cartEntityId());
        if (!(entity instanceof CoasterCarEntity cart) || cart.isRemoved()) return;
        if (outOfReachEntity(sp, cart)) return;
        int seat = pkt.seatIndex();
        if (seat < 0 || seat >= cart.effectiveDesign().seatCount()) return;
        UUID uuid = sp.getUUID();
        // First-come-first-served: if someone else holds the picked seat, take
        // the first free one instead.
        if (cart.isSeatOccupiedByOther(seat, uuid)) {
            // A seat this same player already holds does not count as taken by someone else, so
            // they can pick it again.
            seat = cart.firstFreeSeatExcluding(uuid);
            if (seat < 0) return;  // car is full
        }
        cart.assignSeat(uuid, seat);
    }

    /**
     * Mode and window depth go to the sensor as received; any range handling belongs to
     * TrackSensorBlockEntity.
     */
    private static void handleSetSensorConfig(SetSensorConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        Level level = sp.level();
        if (level.getBlockEntity(pkt.pos()) instanceof TrackSensorBlockEntity be) {
            be.setMode(pkt.mode());
            be.setWindowDepth(pkt.depth());
        }
    }

    /**
     * Every sound machine setting is passed to applyConfig unchanged.
     */
    private static void handleSetSoundMachineConfig(SetSoundMachineConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        if (sp.level().getBlockEntity(pkt.pos()) instanceof SoundMachineBlockEntity be) {
            be.applyConfig(pkt.mode(), pkt.soundId(), pkt.volume(), pkt.pitch(), pkt.radius());
        }
    }

    /**
     * Reconfigures a switch machine. Length and lateral offsets are clamped, and equal offsets are
     * refused before anything changes. A layout change goes through a rebuild that may be refused;
     * route, duration and direction are then applied to whichever record is current.
     */
    private static void handleSetSwitchConfig(SetSwitchConfigPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.pos(), 64.0)) return;
        ServerLevel level = (ServerLevel) sp.level();
        SwitchGraph sg = SwitchGraph.get(level);
        SwitchRecord rec = sg.byMachine(pkt.pos());
        if (rec == null) return;

        int newLength = SwitchRecord.clampLength(pkt.length());
        int newLatA = SwitchGeometry.clampLat(pkt.latA());
        int newLatB = SwitchGeometry.clampLat(pkt.latB());
        // The two legs must have different lateral offsets.
        if (newLatA == newLatB) {
            tell(sp, "mccoasters.switch_config.legs_equal");
            return;
        }
        // Only type, length and the two lateral offsets change the built track; route and duration
        // never need a rebuild.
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
                // The rebuilt record replaces rec, so the route, duration and heading flips below
                // act on the new track.
                rec = rebuilt;
            }
        }
        // The throw duration is held to 2 to 60 ticks: 100 becomes 60 and 1 becomes 2.
        int dur = Math.max(2, Math.min(60, pkt.durationTicks()));
        SwitchRecord updated = sg.applyConfig(rec.id(), pkt.route(), dur);
        if (updated != null) {
            PacketDistributor.sendToAllPlayers(new AddSwitchPacket(updated));
        }
        // Changing the direction flips the heading of the entry and both exit anchors.
        if (level.getBlockEntity(pkt.pos()) instanceof SwitchMachineBlockEntity be
                && pkt.reversed() != be.isReversed()) {
            // All three anchors are flipped together, so the entry and both exits keep facing the
            // same way relative to each other. These flips do not run the clip or fold checks.
            flipAnchorHeading(level, rec.entry());
            flipAnchorHeading(level, rec.exitA());
            flipAnchorHeading(level, rec.exitB());
            be.setReversed(pkt.reversed());
        }
    }

    /**
     * Reconfigures a drop track. Every value is clamped first. A change of length, height or type
     * needs a rebuild; when that succeeds the motion settings and brake strength are applied to
     * the rebuilt record, and when it fails the motion settings still go onto the old record.
     */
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

        boolean structural = newLength != rec.length() || newHeight != rec.maxHeight()
                || newType != rec.coasterType();
        if (structural) {
            DropTrackRecord rebuilt = DropTrackMachineBlock.reconfigure(
                    level, rec, newLength, newHeight, liftSpeed, accel,
                    launchSpeed, pkt.launchDir(), pkt.defaultUp(), newType);
            // On success the handler returns here, so the old-record update below never runs.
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

        // Reached when nothing structural changed or the rebuild failed; the track keeps its old
        // shape with the new motion settings.
        DropTrackRecord updated = dg.replace(rec.withConfig(
                liftSpeed, accel, launchSpeed, pkt.launchDir(), pkt.defaultUp(), brakeStrength));
        PacketDistributor.sendToAllPlayers(new AddDropTrackPacket(updated));
    }

    /**
     * Reconfigures a tilt track. A change of more than 0.5 in angle counts as structural, so 30.0
     * to 30.4 only updates motion settings while 30.0 to 30.6 rebuilds. On a successful rebuild
     * the handler returns at once, since the motion settings were passed into reconfigure.
     */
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
        // Reached after no structural change or a failed rebuild; the old geometry keeps the new
        // motion settings.
        TiltTrackRecord updated = tg.replace(
                rec.withConfig(tiltSpeed, accel, cruiseSpeed, brakeZone, defaultTilted));
        PacketDistributor.sendToAllPlayers(new AddTiltTrackPacket(updated));
    }

    /**
     * Reconfigures a turntable with the same structural rule as tilt tracks (length, angle beyond
     * 0.5, or type). When nothing structural changes, or the rebuild fails, the motion settings
     * are applied and both dock anchors are turned to match the facing and reverse flags.
     */
    private static void handleSetTurntableTrackConfig(SetTurntableTrackConfigPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        if (outOfReach(sp, pkt.pos(), 64.0)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        TurntableTrackGraph tg = TurntableTrackGraph.get(level);
        TurntableTrackRecord rec = tg.byMachine(pkt.pos());
        if (rec == null) {
            return;
        }
        int newLength = TurntableTrackRecord.clampLength(pkt.length());
        float newAngle = TurntableTrackRecord.clampRotationAngle(pkt.rotationAngle());
        float rotateSpeed = TurntableTrackRecord.clampRotateSpeed(pkt.rotateSpeed());
        float accel = TurntableTrackRecord.clampAccel(pkt.accel());
        float cruiseSpeed = TurntableTrackRecord.clampCruiseSpeed(pkt.cruiseSpeed());
        float launchSpeed = TurntableTrackRecord.clampLaunchSpeed(pkt.launchSpeed());
        boolean reverseDrive = pkt.reverseDrive();
        boolean defaultRotated = pkt.defaultRotated();
        CoasterType newType = pkt.coasterType();
        boolean reverseA = pkt.reverseA();
        boolean reverseB = pkt.reverseB();
        boolean structural = newLength != rec.length()
            || Math.abs(newAngle - rec.rotationAngle()) > 0.5f
            || newType != rec.coasterType();
        if (structural) {
            TurntableTrackRecord rebuilt = TurntableTrackMachineBlock.reconfigure(
                level, rec, newLength, newAngle, rotateSpeed, accel, cruiseSpeed,
                launchSpeed, reverseDrive, defaultRotated, newType, reverseA, reverseB);
            if (rebuilt != null) {
                return;
            }
            tell(sp, "mccoasters.turntable_track.failed.obstructed");
        }
        TurntableTrackRecord updated = tg.replace(rec.withConfig(
            rotateSpeed, accel, cruiseSpeed, launchSpeed, reverseDrive, defaultRotated,
            reverseA, reverseB));
        // Read from the machine block's state, so the dock headings follow the way the machine
        // faces.
        Direction facing =
            level.getBlockState(pkt.pos()).getValue(TurntableTrackMachineBlock.FACING);
        applyTurntableDockHeading(level, updated.straightA(), facing, reverseA);
        applyTurntableDockHeading(level, updated.straightB(), facing, reverseB);
        PacketDistributor.sendToAllPlayers(new AddTurntableTrackPacket(updated));
    }

    /**
     * Turns a dock anchor to the turntable's dock heading for the machine's facing (reversed
     * if asked). Nothing happens when the block is not an anchor or already has that heading;
     * the old orientation is restored if the new one introduces a clip or fold-back.
     */
    private static void applyTurntableDockHeading(ServerLevel level, BlockPos dock, Direction facing,
                                                  boolean reversed) {
        if (!(level.getBlockEntity(dock) instanceof TrackAnchorBlockEntity be)) {
            return;
        }
        Quaternionf target = TurntableTrackMachineBlock.dockHeading(facing, reversed);
        Quaternionf prev = new Quaternionf(be.getOrientation());
        // A tolerance of 0.0001 skips docks already pointing the right way, so no clip or fold
        // check is run for them.
        if (prev.equals(target, 0.0001f)) {
            return;
        }
        // Snapshot existing folds and clips so only ones the new heading introduces are rejected.
        Set<TrackConnection> originallyFolding = foldingConnectionsAt(level, dock);
        Set<TrackConnection> originallyClipping = clippingConnectionsAt(level, dock);
        be.setOrientation(target);
        if (newlyClips(level, dock, originallyClipping)
            || newlyFolds(level, dock, originallyFolding)) {
            // A refused heading is rolled back silently; the turntable record was already updated
            // and broadcast, whatever the dock anchors end up doing.
            be.setOrientation(prev);
        }
    }

    /**
     * Reconfigures a slide track. Length, slide distance and type are compared exactly as integers
     * and enum values, with no tolerance. A successful rebuild returns at once; otherwise only the
     * motion settings change.
     */
    private static void handleSetSlideTrackConfig(SetSlideTrackConfigPacket pkt, IPayloadContext ctx) {
        Player player = ctx.player();
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        if (outOfReach(sp, pkt.pos(), 64.0)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        SlideTrackGraph sg = SlideTrackGraph.get(level);
        SlideTrackRecord rec = sg.byMachine(pkt.pos());
        if (rec == null) {
            return;
        }
        int newLength = SlideTrackRecord.clampLength(pkt.length());
        int newDistance = SlideTrackRecord.clampSlideDistance(pkt.slideDistance());
        float slideSpeed = SlideTrackRecord.clampSlideSpeed(pkt.slideSpeed());
        float accel = SlideTrackRecord.clampAccel(pkt.accel());
        float cruiseSpeed = SlideTrackRecord.clampCruiseSpeed(pkt.cruiseSpeed());
        float moveOffSpeed = SlideTrackRecord.clampMoveOffSpeed(pkt.moveOffSpeed());
        boolean reverseDrive = pkt.reverseDrive();
        boolean defaultSlid = pkt.defaultSlid();
        CoasterType newType = pkt.coasterType();
        boolean structural = newLength != rec.length()
            || newDistance != rec.slideDistance()
            || newType != rec.coasterType();
        if (structural) {
            SlideTrackRecord rebuilt = SlideTrackMachineBlock.reconfigure(
                level, rec, newLength, newDistance, slideSpeed, accel, cruiseSpeed,
                moveOffSpeed, reverseDrive, defaultSlid, newType);
            if (rebuilt != null) {
                return;
            }
            tell(sp, "mccoasters.slide_track.failed.obstructed");
        }
        SlideTrackRecord updated = sg.replace(rec.withConfig(
            slideSpeed, accel, cruiseSpeed, moveOffSpeed, reverseDrive, defaultSlid));
        PacketDistributor.sendToAllPlayers(new AddSlideTrackPacket(updated));
    }

    /**
     * Turn a track anchor 180 degrees in place. Flipping adds 180 to the heading only,
     * so bank and pitch are untouched.
     */
    private static void flipAnchorHeading(ServerLevel level, BlockPos pos) {
        // Adds 180 to the heading only. A heading of 90 becomes 270 with bank and pitch as
        // decomposed. No clip or fold check runs here.
        if (level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity anchor) {
            WrenchRotation.Euler e =
                WrenchRotation.eulerFromQuaternion(anchor.getOrientation());
            anchor.setOrientation(WrenchRotation.quaternionFromEuler(
                e.bank(), e.pitch(), e.heading() + 180f));
        }
    }

    /**
     * When a player starts tracking a coaster car, the car sends them every seat assignment, so
     * riders already seated appear in the right seats.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof com.privovo.mccoasters.entity.CoasterCarEntity cart
            && event.getEntity() instanceof ServerPlayer sp) {
            cart.sendAllSeatAssignmentsTo(sp);
        }
    }

    // ---- Login sync helpers ----

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the joining player a full snapshot of every server-side store: track graph with
        // colours and wood, layout types, cart designs, per-layout designs and inverted flags,
        // blueprints, supports, the five machine graphs and all photos. The guidebook is granted
        // last.
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        com.privovo.mccoasters.track.TrackGraph graph =
            com.privovo.mccoasters.track.TrackGraph.get(level);
        // The connections are copied into a list once, so the colour and wood lists built from it
        // line up index by index with it.
        java.util.List<com.privovo.mccoasters.track.TrackConnection> conns =
            new java.util.ArrayList<>(graph.getAll());
        java.util.List<net.minecraft.world.item.DyeColor> colors =
            new java.util.ArrayList<>(conns.size());
        for (var c : conns) {
            colors.add(graph.getColor(c));
        }
        java.util.List<WoodType> woods =
            new java.util.ArrayList<>(conns.size());
        for (var c : conns) {
            woods.add(graph.getWood(c));
        }
        PacketDistributor.sendToPlayer(sp, new SyncTrackGraphPacket(conns, colors, woods));
        // Per-connection layout types.
        PacketDistributor.sendToPlayer(sp, layoutTypesSnapshotPacket(level));
        PacketDistributor.sendToPlayer(sp,
            new SyncCartDesignsPacket(new java.util.ArrayList<>(
                com.privovo.mccoasters.track.CartDesigns.get(level).all())));
        // Per-layout cart design choices, on top of the design list above.
        PacketDistributor.sendToPlayer(sp, layoutCartDesignsSnapshotPacket(level));
        // Per-layout inverted state.
        PacketDistributor.sendToPlayer(sp, layoutInvertedSnapshotPacket(level));
        // Replay the blueprint catalog.
        PacketDistributor.sendToPlayer(sp,
            new SyncBlueprintsPacket(new java.util.ArrayList<>(BlueprintLibrary.get(level).all())));
        com.privovo.mccoasters.track.SupportGraph supports =
            com.privovo.mccoasters.track.SupportGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSupportGraphPacket(new java.util.ArrayList<>(supports.getAll())));
        com.privovo.mccoasters.track.SwitchGraph switches =
            com.privovo.mccoasters.track.SwitchGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSwitchGraphPacket(new java.util.ArrayList<>(switches.getAll())));
        com.privovo.mccoasters.track.DropTrackGraph drops =
            com.privovo.mccoasters.track.DropTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncDropTrackGraphPacket(new java.util.ArrayList<>(drops.getAll())));
        com.privovo.mccoasters.track.TiltTrackGraph tilts =
            com.privovo.mccoasters.track.TiltTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncTiltTrackGraphPacket(new java.util.ArrayList<>(tilts.getAll())));
        com.privovo.mccoasters.track.TurntableTrackGraph turntables =
            com.privovo.mccoasters.track.TurntableTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncTurntableTrackGraphPacket(new java.util.ArrayList<>(turntables.getAll())));
        com.privovo.mccoasters.track.SlideTrackGraph slides =
            com.privovo.mccoasters.track.SlideTrackGraph.get(level);
        PacketDistributor.sendToPlayer(sp,
            new SyncSlideTrackGraphPacket(new java.util.ArrayList<>(slides.getAll())));
        // Replay every stored photo, once per login.
        com.privovo.mccoasters.track.PhotoStore photos =
            com.privovo.mccoasters.track.PhotoStore.get(level);
        // One packet per stored photo, so a level with many photos sends that many packets to each
        // joining player.
        for (var e : photos.all().entrySet()) {
            PacketDistributor.sendToPlayer(sp,
                new SyncPhotoPacket(e.getKey(), e.getValue()));
        }
        // Each player receives the guidebook once, tracked by a per-player NBT flag.
        // A full inventory drops it at the player's feet instead.
        grantGuidebookOnce(sp);
    }

    /**
     * Hands each player their guidebook exactly once, the first time they log in. Tracked
     * through a per-player NBT flag so it survives logout/login and is independent of what
     * is currently in their inventory. If the inventory is full it drops at the player's feet.
     */
    private static void grantGuidebookOnce(ServerPlayer sp) {
        // getCompound hands back a new empty tag when the key is missing, which is why the tag is
        // put back after the flag is set.
        net.minecraft.nbt.CompoundTag persisted =
            sp.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(GUIDEBOOK_GRANTED_KEY)) {
            return;
        }
        // The flag is stored before the book is given, and stays set whether the book went into
        // the inventory or was dropped.
        persisted.putBoolean(GUIDEBOOK_GRANTED_KEY, true);
        sp.getPersistentData().put("PlayerPersisted", persisted);

        net.minecraft.world.item.ItemStack book =
            new net.minecraft.world.item.ItemStack(MCCoasters.GUIDEBOOK_ITEM.get());
        // add returns false when the stack could not be fully stored; the book is then dropped at
        // the player's position.
        if (!sp.getInventory().add(book)) {
            sp.drop(book, false);
        }
    }

    /**
     * Measures from the block's centre to the player's feet and compares with a squared limit. For
     * block (10, 64, 10) and a player at (10.5, 64.0, 17.5): dx 0, dy 0.5, dz -7 gives 49.25,
     * within 64 and so in reach.
     */
    private static boolean outOfReach(ServerPlayer sp, BlockPos pos, double maxSqr) {
        double dx = pos.getX() + 0.5 - sp.getX();
        double dy = pos.getY() + 0.5 - sp.getY();
        double dz = pos.getZ() + 0.5 - sp.getZ();
        return dx * dx + dy * dy + dz * dz > maxSqr;
    }

    /**
     * A block's geometric centre; the base point that offsets are added to when the spline point
     * of an anchor not yet placed is worked out.
     */
    private static Vector3f blockCenter(BlockPos pos) {
        return new Vector3f(pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
    }

    /** The cells where two endpoints' own attachment blocks sit — exempt from a rail clip
     * (see {@link StructureCapsuleProvider#firstRailBoxObstruction}). A block endpoint exempts
     * its own cell, or for an anchor the cell its face points at; other endpoints exempt
     * nothing. */
    private static Set<BlockPos> collectAttachmentSkipCells(
        ServerLevel level, SupportEndpoint a, SupportEndpoint b
    ) {
        // Always returns a set, empty when neither endpoint is a block endpoint.
        Set<BlockPos> skips = new HashSet<>();
        addAttachmentSkip(level, a, skips);
        addAttachmentSkip(level, b, skips);
        return skips;
    }

    private static void addAttachmentSkip(ServerLevel level, SupportEndpoint ep, Set<BlockPos> out) {
        if (ep instanceof SupportEndpoint.BlockEndpoint be) {
            // An anchor exempts the neighbouring cell its face points at; any other
            // block exempts its own cell.
            boolean isAnchor = level.getBlockEntity(be.pos()) instanceof TrackAnchorBlockEntity;
            // An anchor exempts the block its clicked face points at, not its own block, so a beam
            // may rest against the surface the anchor is mounted on.
            if (isAnchor) {
                out.add(be.pos().relative(be.face()));
            } else {
                out.add(be.pos());
            }
        }
        // Other endpoint kinds contribute nothing.
    }

    /** The connections at {@code pos} that currently fold back on themselves
     * ({@link TrackValidator#foldsBack}). Snapshotted before a reorientation so only
     * folds it introduces are rejected. */
    private static Set<TrackConnection> foldingConnectionsAt(ServerLevel level, BlockPos pos) {
        // Checks every connection at the anchor, including ones whose other end is not an anchor;
        // the validator decides those cases.
        Set<TrackConnection> folding = new HashSet<>();
        for (TrackConnection c : TrackGraph.get(level).findConnectionsAt(pos)) {
            if (TrackValidator.foldsBack(level, c)) {
                folding.add(c);
            }
        }
        return folding;
    }

    /** True if a connection at {@code pos} now folds back and was not in the
     * {@code allowedFolds} snapshot. */
    private static boolean newlyFolds(ServerLevel level, BlockPos pos, Set<TrackConnection> allowedFolds) {
        // Stops at the first fold outside the snapshot; folds already present before the edit
        // never cause a rejection.
        for (TrackConnection c : TrackGraph.get(level).findConnectionsAt(pos)) {
            if (!allowedFolds.contains(c) && TrackValidator.foldsBack(level, c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The connections at {@code anchorPos} whose rail between two anchors currently runs into
     * solid blocks. Snapshotted before a reorientation so only clips it introduces are
     * rejected. Empty when {@code anchorPos} holds no anchor; connections whose other end is
     * not an anchor are skipped.
     */
    private static Set<TrackConnection> clippingConnectionsAt(ServerLevel level, BlockPos anchorPos) {
        // Uses the anchor's current orientation and tangent scale, so calling it before an edit
        // gives the baseline for newlyClips.
        Set<TrackConnection> clipping = new HashSet<>();
        if (!(level.getBlockEntity(anchorPos) instanceof TrackAnchorBlockEntity anchor)) {
            return clipping;
        }
        Vector3f pSelf = TrackAnchorBlockEntity.splinePoint(anchorPos, anchor);
        Quaternionf qSelf = anchor.getOrientation();
        float scaleSelf = anchor.getTangentMagnitudeScale();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        for (TrackConnection conn : TrackGraph.get(level).findConnectionsAt(anchorPos)) {
            BlockPos otherPos = conn.other(anchorPos);
            if (!(level.getBlockEntity(otherPos) instanceof TrackAnchorBlockEntity other)) {
                continue;
            }
            Vector3f pOther = TrackAnchorBlockEntity.splinePoint(otherPos, other);
            // The connection's layout type and whether its outgoing section is a flume both feed
            // the test, so a flume section can be judged differently from plain rail.
            if (splineClipsSolids(level, pSelf, qSelf, scaleSelf, pOther,
                other.getOrientation(), other.getTangentMagnitudeScale(),
                layouts.typeOf(conn),
                CoasterCarPath.outgoingFlumeSection(level, conn))) {
                clipping.add(conn);
            }
        }
        return clipping;
    }

    /** True if `anchorPos` now carries a rail-into-solid clip on a connection outside the
     * `allowedClips` snapshot. Mirrors {@link #newlyFolds}: only pre-existing clips are allowed. */
    private static boolean newlyClips(ServerLevel level, BlockPos anchorPos, Set<TrackConnection> allowedClips) {
        // With no anchor at the position there are no connections to judge, and false means no new
        // clip.
        if (!(level.getBlockEntity(anchorPos) instanceof TrackAnchorBlockEntity anchor)) {
            return false;
        }
        Vector3f pSelf = TrackAnchorBlockEntity.splinePoint(anchorPos, anchor);
        Quaternionf qSelf = anchor.getOrientation();
        float scaleSelf = anchor.getTangentMagnitudeScale();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        for (TrackConnection conn : TrackGraph.get(level).findConnectionsAt(anchorPos)) {
            // Connections in the snapshot are skipped before any geometry work, so a rail that
            // already clipped does not block an unrelated edit.
            if (allowedClips.contains(conn)) {
                continue; // already clipping before the change — allowed
            }
            BlockPos otherPos = conn.other(anchorPos);
            if (!(level.getBlockEntity(otherPos) instanceof TrackAnchorBlockEntity other)) {
                continue;
            }
            Vector3f pOther = TrackAnchorBlockEntity.splinePoint(otherPos, other);
            if (splineClipsSolids(level, pSelf, qSelf, scaleSelf, pOther,
                other.getOrientation(), other.getTangentMagnitudeScale(),
                layouts.typeOf(conn),
                CoasterCarPath.outgoingFlumeSection(level, conn))) {
                return true; // a new clip introduced by this change — reject
            }
        }
        return false;
    }

    /**
     * True if the spline from A to B folds back ({@link CubicHermiteSpline#foldsBack}). Each
     * end's tangent is turned to face along the chord and scaled by the default tangent
     * magnitude times that end's scale. A degenerate chord counts as folding.
     */
    private static boolean halfFoldsBack(
        Vector3f pA, Quaternionf qA, float scaleA, Vector3f pB, Quaternionf qB, float scaleB
    ) {
        // Ends closer than 1e-5 blocks (squared 1e-10) are treated as folding, so a zero-length
        // link is always refused.
        Vector3f chord = new Vector3f(pB).sub(pA);
        if (chord.lengthSquared() < 1e-10f) {
            return true;
        }
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        // Flipping each tangent to point along the chord makes the test judge the curve's shape,
        // not which way the anchor faces. A scale of 1.5 at A makes A's tangent 1.5 times the
        // default magnitude.
        Vector3f fA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fA.dot(chord) < 0f) {
            fA.negate(); // point the tangent along the chord
        }
        Vector3f fB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fB.dot(chord) < 0f) {
            fB.negate();
        }
        return CubicHermiteSpline.foldsBack(pA, fA.mul(mag * scaleA), pB, fB.mul(mag * scaleB));
    }

    /**
     * True if the rail between the two ends runs into a blocking cell (non-flume).
     */
    private static boolean splineClipsSolids(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type
    ) {
        // Non-flume form of the solid test.
        return splineClipsSolids(level, pA, qA, scaleA, pB, qB, scaleB, type, false);
    }

    /**
     * Flume-aware variant, with no exempt cells.
     */
    private static boolean splineClipsSolids(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type,
        boolean flume
    ) {
        // No blocks are exempt in this form, so every cell the rail touches is tested.
        return splineClipObstruction(level, pA, qA, scaleA, pB, qB, scaleB, type, flume, Set.of()) != null;
    }

    /**
     * The position of the first block the rail between the two ends runs into, or
     * {@code null} when it is clear. {@code skipCells} are exempt.
     */
    private static BlockPos splineClipObstruction(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type, Set<BlockPos> skipCells
    ) {
        // Non-flume form that still accepts exempt blocks; the linker and element placement use it
        // to report the first blocking position.
        return splineClipObstruction(level, pA, qA, scaleA, pB, qB, scaleB, type, false, skipCells);
    }

    /**
     * Builds the same tangents as halfFoldsBack, flipped along the chord and scaled by the default
     * magnitude times each end's scale, so the clip and fold tests describe the same curve. The
     * orientations are passed too, along with type, flume flag and exempt blocks.
     */
    private static BlockPos splineClipObstruction(
        ServerLevel level, Vector3f pA, Quaternionf qA, float scaleA,
        Vector3f pB, Quaternionf qB, float scaleB, CoasterType type,
        boolean flume, Set<BlockPos> skipCells
    ) {
        Vector3f chord = new Vector3f(pB).sub(pA);
        float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
        Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdA.dot(chord) < 0f) {
            fwdA.negate(); // same tangent flip as halfFoldsBack
        }
        Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        if (fwdB.dot(chord) < 0f) {
            fwdB.negate();
        }
        return StructureCapsuleProvider.firstRailBoxObstruction(
            level, pA, fwdA.mul(mag * scaleA), pB, fwdB.mul(mag * scaleB), qA, qB, type, flume, skipCells);
    }

    /**
     * For a switch-owned anchor, adds the box spanning the anchor and its controller, grown
     * by 2 blocks sideways, 4 below and 1 above, to {@code out}.
     */
    private static void addStructureBaseExemption(ServerLevel level, BlockPos anchor, Set<BlockPos> out) {
        // Only switch-owned anchors get the exemption. For anchor (10, 64, 10) with controller
        // (12, 64, 10), x runs 8 to 14, z 8 to 12 and y 60 to 65, so 7 x 5 x 6 = 210 blocks are
        // added. With no controller the box is built around the anchor alone, giving 5 x 5 x 6 =
        // 150.
        if (!(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity be)
            || !be.isSwitchOwned()) {
            return;
        }
        BlockPos ctrl = be.getOwnerController();
        int minX = anchor.getX(), minY = anchor.getY(), minZ = anchor.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        if (ctrl != null) {
            minX = Math.min(minX, ctrl.getX()); minY = Math.min(minY, ctrl.getY()); minZ = Math.min(minZ, ctrl.getZ());
            maxX = Math.max(maxX, ctrl.getX()); maxY = Math.max(maxY, ctrl.getY()); maxZ = Math.max(maxZ, ctrl.getZ());
        }
        for (int x = minX - 2; x <= maxX + 2; x++) {
            for (int z = minZ - 2; z <= maxZ + 2; z++) {
                for (int y = minY - 4; y <= maxY + 1; y++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
    }

    /**
     * The true flag puts the message in the action bar above the hotbar instead of chat.
     */
    private static void tell(ServerPlayer sp, String key) {
        sp.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Same action-bar message with one argument filled into the translation.
     */
    private static void tellArg(ServerPlayer sp, String key, Object arg) {
        sp.displayClientMessage(Component.translatable(key, arg), true);
    }

    /** Tells the player which materials are still missing for an element, as one
     *  comma-separated list of at most four entries followed by an ellipsis. */
    private static void tellShortfall(ServerPlayer sp, String what, Bill<Item> bill) {
        // Only items the player lacks appear, with the amount still missing. With six short items
        // the text reads as four entries, a comma and an ellipsis; with exactly four there is no
        // ellipsis. Each join goes through getString, so the list so far becomes plain literal
        // text, and the result goes to chat rather than the action bar.
        Map<Item, Integer> missing = bill.shortfall(i -> MaterialLedger.countOf(sp, i));
        Component list = null;
        int shown = 0;
        for (var e : missing.entrySet()) {
            if (shown == SHORTFALL_ITEMS) {
                list = Component.literal((list == null ? "" : list.getString() + ", ") + "…");
                break;
            }
            Component one = Component.translatable("mccoasters.survival.shortfall_entry",
                    e.getValue(), Component.translatable(e.getKey().getDescriptionId()));
            list = (list == null) ? one : Component.literal(list.getString() + ", ").append(one);
            shown++;
        }
        sp.sendSystemMessage(Component.translatable("mccoasters.survival.element_missing",
                what, list == null ? Component.empty() : list));
    }

    // =================================================================
    // Client handlers
    // =================================================================
    private static final class ClientNetwork {
        /**
         * Each handler wraps its work in ctx.enqueueWork, which runs it on the client's main
         * thread, where the client stores and screens are used.
         */
        static void handleAddConnection(AddConnectionPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTrackGraph.add(pkt.connection(), pkt.color()));
        }

        static void handleRemoveConnection(RemoveConnectionPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientTrackGraph.remove(pkt.connection()));
        }

        static void handleSyncTrackGraph(SyncTrackGraphPacket pkt, IPayloadContext ctx) {
            // The connection set is replaced first, then colour and wood maps are built by index.
            // Each map uses the shorter of the two lists, so extra entries on either side are
            // dropped instead of throwing.
            ctx.enqueueWork(() -> {
                ClientTrackGraph.replaceAll(pkt.connections());
                Map<TrackConnection, DyeColor> colorMap = new HashMap<>();
                List<TrackConnection> conns = pkt.connections();
                List<DyeColor> cols = pkt.colors();
                int n = Math.min(conns.size(), cols.size());
                for (int i = 0; i < n; i++) colorMap.put(conns.get(i), cols.get(i));
                ClientTrackGraph.replaceAllColors(colorMap);
                Map<TrackConnection, WoodType> woodMap = new HashMap<>();
                List<WoodType> wds = pkt.woods();
                int wn = Math.min(conns.size(), wds.size());
                for (int i = 0; i < wn; i++) woodMap.put(conns.get(i), wds.get(i));
                ClientTrackGraph.replaceAllWoods(woodMap);
            });
        }

        /**
         * Pairs anchors with types by index up to the shorter list, then replaces the whole client
         * map.
         */
        static void handleSyncLayoutTypes(SyncLayoutTypesPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Map<BlockPos, CoasterType> map = new HashMap<>();
                List<BlockPos> anchors = pkt.anchors();
                List<CoasterType> types = pkt.types();
                int n = Math.min(anchors.size(), types.size());
                for (int i = 0; i < n; i++) map.put(anchors.get(i), types.get(i));
                ClientCoasterLayouts.replaceAll(map);
            });
        }

        /**
         * Same index pairing as the type sync, for design names.
         */
        static void handleSyncLayoutCartDesigns(SyncLayoutCartDesignsPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Map<BlockPos, String> map = new HashMap<>();
                List<BlockPos> anchors = pkt.anchors();
                List<String> names = pkt.designNames();
                int n = Math.min(anchors.size(), names.size());
                for (int i = 0; i < n; i++) map.put(anchors.get(i), names.get(i));
                ClientCoasterLayouts.replaceCartDesigns(map);
            });
        }

        static void handleSyncLayoutInverted(SyncLayoutInvertedPacket pkt, IPayloadContext ctx) {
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

        /**
         * Updated beams go through the same add call as new ones, with the whole beam record sent
         * again.
         */
        static void handleUpdateBeam(UpdateBeamPacket pkt, IPayloadContext ctx) {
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

        /**
         * The throw start time comes with the state, so the client can animate a throw that is
         * already in progress.
         */
        static void handleSetSwitchState(SetSwitchStatePacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> ClientSwitchGraph.setState(pkt.id(), pkt.active(),
                    pkt.target(), pkt.transitioning(), pkt.throwStartGameTime()));
        }

        /**
         * Opens the switch screen filled with the server's current values; edits come back through
         * SetSwitchConfigPacket.
         */
        static void handleOpenSwitchScreen(OpenSwitchScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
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
            // The client receives the dock and the game time the transition began, not a finished
            // position.
            ctx.enqueueWork(() -> ClientDropTrackGraph.setState(
                    pkt.id(), pkt.dock(), pkt.transitionStartGameTime()));
        }

        static void handleOpenDropTrackScreen(OpenDropTrackScreenPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                // Fills the screen with the server's current drop-track values, including brake
                // strength and coaster type.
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
                // Opens the tilt-track screen with the server's current values; edits come back
                // through SetTiltTrackConfigPacket.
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
                // Opens the turntable screen with the server's values, including both dock reverse
                // flags.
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
            // Adds or replaces the image for this camera, so a new shot replaces the old one.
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
                BlockPos cam = pkt.camera();
                // The server picks the eye position, angles, field of view and resolution; when
                // capture finishes, the callback uploads the image for the same camera, which the
                // server accepts once from this player.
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
                // Opens the slide-track screen with the server's current values.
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
                // If the tracker screen is already open on this anchor it is updated in place, so
                // repeated stats requests refresh it without rebuilding it; any other screen is
                // replaced.
                if (screen instanceof RideTrackerScreen s && s.anchor().equals(pkt.anchor())) {
                    s.update(pkt.dto());                           // live refresh
                } else {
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
            // Starts a looping sound at the machine's position; StopMachineLoopPacket ends it by
            // the same position.
            ctx.enqueueWork(() -> MachineSoundController.start(
                    pkt.pos(), pkt.soundId(), pkt.volume(), pkt.pitch()));
        }

        static void handleStopMachineLoop(StopMachineLoopPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> MachineSoundController.stop(pkt.pos()));
        }

        static void handleStartCartMusic(StartCartMusicPacket pkt, IPayloadContext ctx) {
            // Music is keyed by the cart's entity id, which is how StopCartMusicPacket finds the
            // same sound.
            ctx.enqueueWork(() -> RideMusicController.start(
                    pkt.cartEntityId(), pkt.soundId(), pkt.volume()));
        }

        static void handleStopCartMusic(StopCartMusicPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> RideMusicController.stop(pkt.cartEntityId()));
        }

        static void handleUpdateSeatAssignment(UpdateSeatAssignmentPacket pkt, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                // The packet may arrive while no level is loaded, so it is dropped then instead of
                // throwing.
                if (mc.level == null) return;
                Entity e = mc.level.getEntity(pkt.cartEntityId());
                // An id that does not resolve to a coaster car on this client is ignored;
                // onStartTracking resends assignments when the player begins tracking the car.
                if (e instanceof CoasterCarEntity cart) {
                    cart.receiveSeatAssignment(pkt.riderUuid(), pkt.seatIndex());
                }
            });
        }
    }
}
