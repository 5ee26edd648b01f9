// Stand-in for the host class net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client: its level and player (null until the host starts one), the open screen, settings, sounds and
 * renderers. The host calls tick() each client tick and renderFrame() to run a frame.
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public boolean smartCull = true;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private float partialTick;
    private final DeltaTracker timer = runsNormally -> partialTick;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Whether the shader-transparency ("fabulous") path is used: the stand-in's graphics are never fabulous. */
    public static boolean useShaderTransparency() {
        return false;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public MinecraftServer getSingleplayerServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public boolean hasSingleplayerServer() {
        return getSingleplayerServer() != null;
    }

    /** Single player with a pausing screen open: the game stands still. */
    public boolean isPaused() {
        return hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    /** Closes the old screen (removed()) and opens the new one, sized to the window. */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * One client tick: the screen, the player's movement input (the forward and back keys), the client level's
     * entities and block entities, what the player looks at, the sounds, and the tick events.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        boolean paused = isPaused();
        if (player != null) {
            player.input.tick();
            player.zza = player.input.forwardImpulse;
            // What the client's input packet tells the server: its twin of the player gets the same input.
            MinecraftServer server = getSingleplayerServer();
            ServerPlayer twin = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
            if (twin != null) twin.zza = player.zza;
        }
        if (level != null && !paused) level.tick();
        gameRenderer.pick(1.0F);
        soundManager.tick(paused);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Renders one frame at the given fraction between ticks. */
    public void renderFrame(float partialTick) {
        this.partialTick = partialTick;
        gameRenderer.render(timer, true);
    }
}
