package com.privovo.mccoasters.network;

import com.privovo.mccoasters.AnchorUndoStack;
import com.privovo.mccoasters.track.RunProfile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires up all network packets. Register on the MOD bus via {@link #register}.
 */
public final class ModNetwork {

    // Server-side range checks (squared).
    private static final double WRENCH_REACH_SQR = 8.0 * 8.0;
    /**
     * Kept squared so it compares against a squared distance with no square root. 128 blocks gives
     * 16384.
     */
    private static final double CAPTURE_REACH_SQR = 128.0 * 128.0;
    /**
     * A 64-block limit between connected anchors, stored as 4096.
     */
    private static final double MAX_CONNECTION_DIST_SQR = 64.0 * 64.0;
    /**
     * Unsquared twin of MAX_BEAM_DIST_SQR. Change both together so 32 stays paired with 32 * 32 =
     * 1024.
     */
    private static final double MAX_BEAM_LENGTH = 32.0;
    private static final double MAX_BEAM_DIST_SQR = 32.0 * 32.0;
    /**
     * 12 blocks gives 144, a longer reach than the 8-block wrench and car limits (64).
     */
    private static final double BEAM_INTERACT_REACH_SQR = 12.0 * 12.0;
    /**
     * Same 8-block reach as the wrench, 64 squared.
     */
    private static final double CAR_REACH_SQR = 8.0 * 8.0;
    // Allowed distance band between two cars being coupled.
    private static final float COUPLE_ADJACENCY_MIN = 0.6F;
    /**
     * Must stay above COUPLE_ADJACENCY_MIN, otherwise the band is empty and no two cars can ever
     * be coupled.
     */
    private static final float COUPLE_ADJACENCY_MAX = 1.9F;
    // Player flag set once the guidebook has been granted.
    private static final String GUIDEBOOK_GRANTED_KEY = "mccoasters_guidebook_granted";
    private static final int SHORTFALL_ITEMS = 4;

    /**
     * Holds only static members and is never instantiated.
     */
    private ModNetwork() {}

    /**
     * Takes the mod bus for payload registration only. The game events below are attached to
     * NeoForge.EVENT_BUS regardless of what is passed in.
     */
    public static void register(IEventBus modBus) {
        // RegisterPayloadHandlersEvent fires on the mod bus, so this listener has to stay on
        // modBus rather than NeoForge.EVENT_BUS.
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

    @SubscribeEvent
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is part of the connection handshake. NeoForge refuses a peer that
        // registered this namespace with a different version, so raise it whenever any payload
        // codec or the set of payloads changes.
        PayloadRegistrar registrar = event.registrar("1");

        // --- Serverbound handlers (same on physical client and dedicated server) ---
        registrar.playToServer(RotateAnchorPacket.TYPE, RotateAnchorPacket.STREAM_CODEC,
                (payload, ctx) -> handleRotateAnchor(payload, ctx));
        // Serverbound types are registered identically on both physical sides, outside the dist
        // check below, so the payload set matches whichever side this runs on.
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
        // One config packet per configurable track kind. The matching Open...Screen types are
        // registered clientbound under the same kind names.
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
        registrar.playToServer(SetCameraConfigPacket.TYPE, SetCameraConfigPacket.STREAM_CODEC,
                (payload, ctx) -> handleSetCameraConfig(payload, ctx));

        // --- Clientbound handlers: real handlers on the physical client, stubs on the
        // dedicated server. ---
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Method references to ClientNetwork are linked only when this call actually runs, so
            // a dedicated server never loads ClientNetwork.
            registerClientboundHandlers(registrar);
        } else {
            // The dedicated server still declares every clientbound type, so both physical sides
            // register the same payload set and the server can encode these packets to send them.
            registerClientboundStubs(registrar);
        }
    }

    /**
     * Runs only on the physical client. Keep the set of types here in step with
     * registerClientboundStubs, or the two sides disagree on the channel list.
     */
    private static void registerClientboundHandlers(PayloadRegistrar registrar) {
        registrar.playToClient(AddConnectionPacket.TYPE, AddConnectionPacket.STREAM_CODEC,
                ClientNetwork::handleAddConnection);
        registrar.playToClient(RemoveConnectionPacket.TYPE, RemoveConnectionPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveConnection);
        // The whole-graph sync sits beside the single-edge Add/RemoveConnection types. Keep all
        // three registered together, since they share the same client-side graph handlers in
        // ClientNetwork.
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
        // Supports mirror the connection packets: single add and remove, plus a whole-graph sync.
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
        // Switch, drop, tilt, turntable and slide tracks each use the same five clientbound types:
        // full graph sync, add, remove, state change and open screen. A new kind needs all five
        // here, the same types in registerClientboundStubs, and a serverbound Set...Config above.
        registrar.playToClient(SyncSwitchGraphPacket.TYPE, SyncSwitchGraphPacket.STREAM_CODEC,
                ClientNetwork::handleSyncSwitchGraph);
        registrar.playToClient(AddSwitchPacket.TYPE, AddSwitchPacket.STREAM_CODEC, ClientNetwork::handleAddSwitch);
        registrar.playToClient(RemoveSwitchPacket.TYPE, RemoveSwitchPacket.STREAM_CODEC,
                ClientNetwork::handleRemoveSwitch);
        registrar.playToClient(SetSwitchStatePacket.TYPE, SetSwitchStatePacket.STREAM_CODEC,
                ClientNetwork::handleSetSwitchState);
        registrar.playToClient(OpenSwitchScreenPacket.TYPE, OpenSwitchScreenPacket.STREAM_CODEC,
                ClientNetwork::handleOpenSwitchScreen);
        // Drop tracks follow the five-type pattern described above.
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
        // Tilt tracks follow the five-type pattern.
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
        // Turntable tracks follow the five-type pattern.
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
        // Slide tracks follow the five-type pattern.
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

}
