/*
 * Wires the mod into the client. Renderers, color handlers, key mappings, a HUD layer and menu
 * screens are registered through the annotated mod-bus handlers. onClientSetup adds the game-bus
 * listeners for ticks, level rendering and logout, and binds the common code's hooks to client
 * implementations. The KeyMapping fields only queue presses; onClientTick drains those queues once
 * per tick and routes each press by the item in either hand, echoing the new tool or mode to the
 * action bar. Debug keys, commands and listeners are added only when DevDiagnostics.ENABLED is
 * set.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.ClientHooks;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.MCCoastersBlockEntities;
import com.privovo.mccoasters.client.screen.CartWorkstationScreen;
import com.privovo.mccoasters.entity.MCCoastersEntities;
import com.privovo.mccoasters.item.PlankSawItem;
import com.privovo.mccoasters.item.TrackSupportItem;
import com.privovo.mccoasters.item.TrackWrenchItem;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only wiring: renderers, color handlers, key mappings, GUI layers, menu
 * screens and the client-side game-bus listeners.
 */
@EventBusSubscriber(modid = "mccoasters", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * These mappings are created when the class loads, then registered in onRegisterKeyMappings
     * and polled in onClientTick, so both must use these same instances; all share one category
     * key so they are grouped together in the controls screen.
     */
    public static final KeyMapping CYCLE_WRENCH_MODE = new KeyMapping(
            "key.mccoasters.cycle_wrench_mode",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.mccoasters");
    // B = forward one tool, G = back one tool; one press is exactly one step.
    public static final KeyMapping CYCLE_WRENCH_TOOL = new KeyMapping(
            "key.mccoasters.cycle_wrench_tool",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.mccoasters");
    /**
     * Drained in its own loop after the forward key, so presses cancel out: B twice then G once
     * within one tick steps forward twice and back once, a net one step forward.
     */
    public static final KeyMapping CYCLE_WRENCH_TOOL_BACK = new KeyMapping(
            "key.mccoasters.cycle_wrench_tool_back",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.mccoasters");
    public static final KeyMapping REVERSE_WRENCH_DIRECTION = new KeyMapping(
            "key.mccoasters.reverse_wrench_direction",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.mccoasters");
    public static final KeyMapping WRENCH_HALF_TURN = new KeyMapping(
            "key.mccoasters.wrench_half_turn",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.mccoasters");
    // Dev-only collision debug overlay toggle; registered only when DevDiagnostics is enabled.
    public static final KeyMapping TOGGLE_COLLISION_DEBUG = new KeyMapping(
            "key.mccoasters.toggle_collision_debug",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P,
            "key.categories.mccoasters");
    // Undo last anchor.
    public static final KeyMapping UNDO_ANCHOR = new KeyMapping(
            "key.mccoasters.undo_anchor",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.mccoasters");

    /**
     * Holds only static fields and handlers and is never instantiated.
     */
    private ClientSetup() {}

    /**
     * The ::new references are factories the game calls later with a renderer context; get()
     * resolves each registered type, so registration must already be done when this event fires.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MCCoastersBlockEntities.TRACK_ANCHOR.get(),
                TrackAnchorBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(MCCoastersBlockEntities.WOODEN_SUPPORT.get(),
                WoodenSupportBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(MCCoastersBlockEntities.PHOTO_SCREEN.get(),
                PhotoScreenBlockEntityRenderer::new);
        // Entity renderers go through registerEntityRenderer, unlike the three block entity
        // renderers above.
        event.registerEntityRenderer(MCCoastersEntities.COASTER_CAR.get(), CoasterCarEntityRenderer::new);
        event.registerEntityRenderer(MCCoastersEntities.WRECKED_CAR.get(), WreckedCarEntityRenderer::new);
    }

    /** Register the block color handlers. */
    @SubscribeEvent
    public static void onRegisterBlockColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {
        // Delegates to MCCoastersColors, which decides which blocks get tint handlers.
        MCCoastersColors.registerBlockColors(event);
    }
    @SubscribeEvent
    public static void onRegisterItemColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item event) {
        // Same delegation for item tints.
        MCCoastersColors.registerItemColors(event);
    }

    /**
     * Only registered mappings are shown and rebindable in the controls screen.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(CYCLE_WRENCH_MODE);
        event.register(REVERSE_WRENCH_DIRECTION);
        event.register(WRENCH_HALF_TURN);
        event.register(CYCLE_WRENCH_TOOL);
        event.register(CYCLE_WRENCH_TOOL_BACK);
        event.register(UNDO_ANCHOR);
        // The debug key stays unregistered unless enabled; the matching loop in onClientTick tests
        // ENABLED first, so an unregistered mapping is never polled.
        if (DevDiagnostics.ENABLED) event.register(TOGGLE_COLLISION_DEBUG);
    }

    /** Draw the wrench mode HUD above the hotbar. */
    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Layered above the vanilla hotbar layer, so the HUD draws on top of it; the layer id
        // comes from MCCoasters.id.
        event.registerAbove(VanillaGuiLayers.HOTBAR, MCCoasters.id("wrench_mode_hud"), WrenchHud.LAYER);
    }

    /** Handle the mod's key presses each client tick. */
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Not annotated: this class subscribes to the mod bus, and onClientSetup adds this method
        // to NeoForge.EVENT_BUS. Each while loop drains every press queued since the last tick, so
        // two quick R presses cycle the mode twice.
        while (CYCLE_WRENCH_MODE.consumeClick()) {
            var mc = net.minecraft.client.Minecraft.getInstance();
            // continue consumes and drops the click rather than leaving it queued until a player
            // exists.
            if (mc.player == null) continue;
            // A wrench in either hand counts.
            boolean holdingWrench = mc.player.getMainHandItem().getItem() instanceof TrackWrenchItem
                    || mc.player.getOffhandItem().getItem() instanceof TrackWrenchItem;
            if (!holdingWrench) continue;
            // The mode is cycled before the message is built, so the message names the new mode.
            ClientWrenchState.cycleMode();
            // The true flag shows the text on the action bar instead of in chat.
            mc.player.displayClientMessage(Component.translatable(
                    "mccoasters.wrench.mode_changed",
                    Component.translatable(ClientWrenchState.getMode().translationKey())), true);
        }

        // B = cycle the held item's tool or mode forward one step. Exactly one branch
        // fires, chosen by the item in hand: wrench, support tool or plank saw.
        while (CYCLE_WRENCH_TOOL.consumeClick()) {
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) continue;
            boolean holdingWrench = mc.player.getMainHandItem().getItem() instanceof TrackWrenchItem
                    || mc.player.getOffhandItem().getItem() instanceof TrackWrenchItem;
            boolean holdingSupport = mc.player.getMainHandItem().getItem() instanceof TrackSupportItem
                    || mc.player.getOffhandItem().getItem() instanceof TrackSupportItem;
            boolean holdingPlankSaw = mc.player.getMainHandItem().getItem() instanceof PlankSawItem
                    || mc.player.getOffhandItem().getItem() instanceof PlankSawItem;
            // Only the first matching branch runs: with a wrench in the main hand and a plank saw
            // in the offhand, the wrench tool cycles and the saw mode is left alone. Holding none
            // of the three consumes the press with no effect.
            if (holdingWrench) {
                ClientWrenchToolState.cycleTool(); // forward
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.wrench.tool_changed",
                        Component.translatable(ClientWrenchToolState.getTool().translationKey())), true);
            } else if (holdingSupport) {
                // Support items cycle their own mode holder, separate from the wrench's tool
                // state.
                ClientSupportToolModeState.cycleMode();
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.support.mode_changed",
                        Component.translatable(ClientSupportToolModeState.getMode().translationKey())), true);
            } else if (holdingPlankSaw) {
                ClientPlankSawModeState.cycleMode();
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.plank_saw.mode_changed",
                        Component.translatable(ClientPlankSawModeState.getMode().translationKey())), true);
            }
        }
        // G = cycle back one step. Same three branches, opposite direction.
        while (CYCLE_WRENCH_TOOL_BACK.consumeClick()) {
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) continue;
            boolean holdingWrench = mc.player.getMainHandItem().getItem() instanceof TrackWrenchItem
                    || mc.player.getOffhandItem().getItem() instanceof TrackWrenchItem;
            boolean holdingSupport = mc.player.getMainHandItem().getItem() instanceof TrackSupportItem
                    || mc.player.getOffhandItem().getItem() instanceof TrackSupportItem;
            boolean holdingPlankSaw = mc.player.getMainHandItem().getItem() instanceof PlankSawItem
                    || mc.player.getOffhandItem().getItem() instanceof PlankSawItem;
            // Same precedence as the forward loop: wrench, then support tool, then plank saw.
            if (holdingWrench) {
                ClientWrenchToolState.cycleToolBack();
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.wrench.tool_changed",
                        Component.translatable(ClientWrenchToolState.getTool().translationKey())), true);
            } else if (holdingSupport) {
                ClientSupportToolModeState.cycleModeBack();
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.support.mode_changed",
                        Component.translatable(ClientSupportToolModeState.getMode().translationKey())), true);
            } else if (holdingPlankSaw) {
                ClientPlankSawModeState.cycleModeBack();
                mc.player.displayClientMessage(Component.translatable(
                        "mccoasters.plank_saw.mode_changed",
                        Component.translatable(ClientPlankSawModeState.getMode().translationKey())), true);
            }
        }

        // Undo last anchor (Z), whatever item is held.
        while (UNDO_ANCHOR.consumeClick()) {
            // No held-item check here; only a player is required, so pressing Z with an empty hand
            // still sends the request.
            if (net.minecraft.client.Minecraft.getInstance().player == null) continue;
            // The packet is built with no arguments, so no client-side selection goes with it.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.privovo.mccoasters.network.UndoAnchorPacket());
        }

        // Dev-only collision debug overlay toggle (P); inert unless DevDiagnostics is enabled.
        while (DevDiagnostics.ENABLED && TOGGLE_COLLISION_DEBUG.consumeClick()) {
            // The ENABLED test in the loop condition short-circuits, so consumeClick is not called
            // on the unregistered mapping.
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) continue;
            // toggle returns the new on/off state, which picks the message key below.
            boolean now = CollisionDebugRenderer.toggle();
            mc.player.displayClientMessage(Component.translatable(
                    now ? "mccoasters.debug.collision_on" : "mccoasters.debug.collision_off"), true);
        }
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Connects the cart workstation menu type to its screen; the constructor reference is
        // called whenever that menu opens.
        event.register(MCCoasters.CART_WORKSTATION_MENU.get(), CartWorkstationScreen::new);
    }

    /**
     * Runs once on the client during mod loading. Every listener added to NeoForge.EVENT_BUS here
     * is a game-bus listener, which the mod-bus subscription on this class does not cover. If no
     * mod container with this id is found, the Optional is empty and no config screen factory is
     * registered.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Wire the mod's config button to NeoForge's built-in config screen.
        ModList.get().getModContainerById("mccoasters").ifPresent(container ->
                container.registerExtensionPoint(IConfigScreenFactory.class,
                        (mc, parent) -> new ConfigurationScreen(container, parent)));

        // Bind the common code's client hooks to their client-side implementations.
        ClientHooks.bindCoasterToolHeld(ClientHeldTool::anyCoasterToolHeld);
        // Each bind hands a client method reference to ClientHooks, so common code reaches client
        // behaviour only through those hooks.
        ClientHooks.bindPlaceableBlockHeld(ClientHeldTool::holdingPlaceableBlock);
        ClientHooks.bindCartPassThrough(ClientHeldTool::cartShouldPassThrough);
        ClientHooks.bindOpenGuidebook(ClientToolUse::openGuidebook);
        ClientHooks.bindAnchorInsert(ClientToolUse::tryInsertAnchorOnSpline);
        ClientHooks.bindWrenchDispatch(ClientToolUse::wrenchDispatch);
        ClientHooks.bindOpenElementPlacer(ClientToolUse::openElementPlacer);
        // Resolve the cart design for an anchor on the client, or null when it has none.
        ClientHooks.bindResolveCartDesign(anchor -> {
            // designForCart yields a design name or null.
            String n = ClientCoasterLayouts.designForCart(anchor);
            // A null name short-circuits before the lookup; otherwise the name goes through the
            // same ClientCartDesigns.get bound for lookups by name below.
            return n == null ? null : ClientCartDesigns.get(n);
        });
        // Inverted view of a coaster layout.
        ClientHooks.bindInvertedLayout(ClientCoasterLayouts::invertedOf);
        // Resolve a cart design by name.
        ClientHooks.bindResolveCartDesignByName(com.privovo.mccoasters.client.ClientCartDesigns::get);

        // addListener picks the event from the method's parameter type, here ClientTickEvent.Post.
        NeoForge.EVENT_BUS.addListener(ClientSetup::onClientTick);
        // Dev-only diagnostics listeners.
        if (DevDiagnostics.ENABLED) {
            // These three are added only when DevDiagnostics.ENABLED, matching the gated key and
            // the guarded loop in onClientTick.
            NeoForge.EVENT_BUS.addListener(ClientSetup::onSpinDebugTick);
            NeoForge.EVENT_BUS.addListener(ClientSetup::onRegisterClientCommands);
            NeoForge.EVENT_BUS.addListener(CollisionDebugRenderer::onRenderLevel);
        }
        // Level render listeners for track previews and overlays.
        NeoForge.EVENT_BUS.addListener(SplineRibbonRenderer::onRenderLevel);
        // Each of these is a static handler whose parameter type selects the level render event it
        // receives.
        NeoForge.EVENT_BUS.addListener(SupportBeamRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(SwitchPlateRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(DropTrackRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(TiltTrackRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(TurntableTrackRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(SlideTrackRenderer::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(TrackValidationOverlayRenderer::onRenderLevel);
        // Element placer ghost.
        NeoForge.EVENT_BUS.addListener(ElementGhostRenderer::onRenderLevel);
        // Photo capture hook.
        NeoForge.EVENT_BUS.addListener(PhotoCapture::onRenderLevel);
        // Drop cached photos and capture state on logout.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Cached photos and capture state are dropped on logout so they do not carry over into
            // the next world or server.
            com.privovo.mccoasters.client.ClientPhotoStore.clear();
            // Capture state is reset alongside the photo store so neither outlives the session.
            PhotoCapture.reset();
        });

        // Camera follow and ride sounds listen to the same post-tick event as onClientTick, each
        // as its own listener.
        NeoForge.EVENT_BUS.addListener(ClientSetup::onClientCameraFollowTick);
        NeoForge.EVENT_BUS.addListener(RideSoundController::onClientTick);
        // Client-side fetcher for nearby structure collision capsules.
        com.privovo.mccoasters.collision.StructureCapsuleProvider
                .registerClientFetcher(ClientStructureCapsules::capsulesNear);
        // Let the common AnchorSpine look up coaster types from the client layout mirror.
        com.privovo.mccoasters.track.AnchorSpine.registerClient(new com.privovo.mccoasters.track.AnchorSpine.ClientLookup() {
            // Answers the common AnchorSpine lookups from the client's mirror of coaster layouts,
            // by anchor position.
            @Override public com.privovo.mccoasters.track.CoasterType ofAnchor(net.minecraft.core.BlockPos pos) {
                return com.privovo.mccoasters.client.ClientCoasterLayouts.typeOfAnchor(pos);
            }
            // Same lookup keyed by a track connection instead of a position.
            @Override public com.privovo.mccoasters.track.CoasterType ofConnection(com.privovo.mccoasters.track.TrackConnection c) {
                return com.privovo.mccoasters.client.ClientCoasterLayouts.typeOf(c);
            }
        });

        // Cutout render layer for steel platforms and rope fences.
        event.enqueueWork(() -> {
            // enqueueWork defers this to the main thread rather than running it directly in the
            // setup handler. Cutout draws transparent texels as holes instead of blending them.
            var cutout = net.minecraft.client.renderer.RenderType.cutout();
            // One steel platform and one steel rope fence per dye color, so the 16 dye colors give
            // 32 blocks.
            for (var color : net.minecraft.world.item.DyeColor.values()) {
                net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                        MCCoasters.STEEL_PLATFORMS.get(color).get(), cutout);
                net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                        MCCoasters.ROPE_FENCES_STEEL.get(color).get(), cutout);
            }
            // Wood rope fences are keyed by wood name rather than color, one block per entry in
            // ROPE_FENCE_WOODS.
            for (String wood : MCCoasters.ROPE_FENCE_WOODS) {
                net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                        MCCoasters.ROPE_FENCES_WOOD.get(wood).get(), cutout);
            }
        });
    }

    /** Camera follow update after each client tick. */
    public static void onClientCameraFollowTick(
            net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Delegates to ClientCameraFollow after each client tick.
        ClientCameraFollow.onClientTickPost();
    }

    /** Drives the spin debug output. Registered only when DevDiagnostics is enabled. */
    public static void onSpinDebugTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Delegates each post-tick to SpinDebug; its output depends on the state SpinDebug.toggle
        // flips.
        SpinDebug.onClientTick();
    }

    /** Client-side diagnostics command — fires client-local toggles, so it must run on the client. */
    public static void onRegisterClientCommands(net.neoforged.neoforge.client.event.RegisterClientCommandsEvent event) {
        // Builds /mccoasters spindebug in the client command dispatcher, so it runs locally
        // without the server.
        event.getDispatcher().register(
                net.minecraft.commands.Commands.literal("mccoasters")
                        .then(net.minecraft.commands.Commands.literal("spindebug")
                                .executes(ctx -> {
                                    // toggle returns the new state, which selects the ON or OFF
                                    // text.
                                    boolean on = SpinDebug.toggle();
                                    // The message is passed as a supplier; false means it is not
                                    // broadcast to admins.
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Bearing spin debug "
                                                    + (on ? "§aON §7(once a second, ridden or nearest cart)" : "§cOFF")),
                                            false);
                                    // Brigadier treats the returned 1 as one successful execution.
                                    return 1;
                                })));
    }
}
