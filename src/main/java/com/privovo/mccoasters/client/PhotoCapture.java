package com.privovo.mccoasters.client;

import com.privovo.mccoasters.mixin.LevelRendererAccessor;
import com.privovo.mccoasters.mixin.MinecraftAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * Client-side captor that renders coaster photos off-screen.
 *
 * <p>The level is rendered a second time from the requested camera pose into a dedicated
 * off-screen framebuffer, which is then read back and encoded to PNG. No GUI is opened.
 *
 * <p>Timing: when requests are queued, the first AFTER_LEVEL frame forces {@code smartCull=false}
 * and a chunk rebuild, then a few warmup frames pass before the queued shots are rendered.
 */
public final class PhotoCapture {

    private static final Logger LOG = LogUtils.getLogger();

    /** A queued capture request. */
    private record Shot(BlockPos key, Vec3 eye, float yaw, float pitch, float fov, int resolution,
                        Consumer<byte[]> sink) {
    }

    /** Pending requests, keyed by position so re-photographing a position replaces the old one. */
    private static final Map<BlockPos, Shot> PENDING = new LinkedHashMap<>();

    /** True only while we are synchronously rendering the off-screen photo. */
    private static boolean capturing = false;

    // Dedicated offscreen framebuffer (lazily allocated, reused while the size stays the same).
    private static TextureTarget target;
    private static int targetSize = -1;

    /** Camera position of the shot being rendered, or null outside a capture. */
    private static Vec3 activeCamPos = null;

    /** Frames to wait after forcing a chunk rebuild before honouring queued requests. */
    private static final int WARMUP_FRAMES = 4;

    /** Position of the photo camera while a capture is active, otherwise {@code fallback}. */
    public static Vec3 cameraPosOr(Vec3 fallback) {
        return activeCamPos != null ? activeCamPos : fallback;
    }

    /** True while an off-screen photo is being rendered. */
    public static boolean isCapturing() {
        return capturing;
    }

    /** True from the first warmup frame until the capture frame has finished. */
    private static boolean warming = false;
    private static int warmupRemaining = 0;
    /** The player's real {@code smartCull} before the photo warmup forced it off, restored after. */
    private static boolean savedSmartCull = true;

    private PhotoCapture() {
    }

    /**
     * Queue a capture. The request is rendered on the client in a later frame and the result is
     * handed to {@code sink}. Replaces any earlier pending request for the same {@code key}.
     *
     * @param key        request identity
     * @param eye        world-space eye position
     * @param yaw        horizontal look angle (degrees)
     * @param pitch      vertical look angle (degrees)
     * @param fov        vertical field of view in degrees
     * @param resolution square output side length in pixels (at least 16 is used)
     * @param sink       receives the encoded PNG bytes (called on the render thread)
     */
    public static void request(BlockPos key, Vec3 eye, float yaw, float pitch, float fov,
                               int resolution, Consumer<byte[]> sink) {
        // The key is stored as an immutable copy so a caller mutating its BlockPos later cannot
        // break the map lookup. Re-requesting a key keeps that key's original place in the
        // LinkedHashMap's order.
        PENDING.put(key.immutable(), new Shot(key.immutable(), eye, yaw, pitch, fov, resolution, sink));
    }

    /** Drop any queued (unrendered) requests and restore rendering settings. */
    public static void reset() {
        PENDING.clear();
        // savedSmartCull only holds the player's value while warming, so it is restored only then;
        // outside warming it may be stale.
        if (warming) {
            Minecraft.getInstance().smartCull = savedSmartCull;
            warming = false;
            warmupRemaining = 0;
        }
    }

    /** {@link RenderLevelStageEvent} hook: warm the renderer for a few frames, then run the capture. */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Rendering the level again below can raise this event again; without the guard it would
        // recurse into another capture.
        if (capturing) {
            return; // guard against any re-entrancy from the off-screen render
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        if (!warming) {
            // Nothing queued => nothing to do (no per-frame cost when idle).
            if (PENDING.isEmpty()) {
                return;
            }
            // smartCull=false defeats chunk occlusion culling so chunks in any direction get
            // queued; needsUpdate() forces the rebuild.
            savedSmartCull = mc.smartCull;
            // Save the current value before overwriting it, so the restore in the capture frame or
            // reset() puts back the player's setting.
            mc.smartCull = false;
            mc.levelRenderer.needsUpdate();
            warming = true;
            warmupRemaining = WARMUP_FRAMES;
            // With WARMUP_FRAMES = 4, the request is seen on frame 1, frames 2 to 5 count 4 down
            // to 0, and frame 6 captures.
            return; // never capture in the warming frame
        }

        if (warmupRemaining > 0) {
            warmupRemaining--;
            return;
        }

        capturing = true;
        try {
            // Work on a copy and clear first, so a sink that calls request() adds to PENDING for a
            // later cycle instead of changing the map during iteration.
            List<Shot> shots = new ArrayList<>(PENDING.values());
            PENDING.clear();
            for (Shot shot : shots) {
                // A failed render yields null, and that shot's sink is never called.
                byte[] png = capture(mc, shot, event.getPartialTick());
                if (png != null) {
                    try {
                        shot.sink().accept(png);
                    } catch (Exception e) {
                        LOG.warn("[mccoasters] photo sink failed", e);
                    }
                }
            }
        } finally {
            // This runs even if a capture throws, so smartCull is always restored and chunks
            // rebuilt with the real setting.
            capturing = false;
            // Restore the player's real smartCull (the warmup turned it off).
            mc.smartCull = savedSmartCull;
            mc.levelRenderer.needsUpdate();
            warming = false;
        }
    }

    /**
     * Renders one shot off-screen and returns the encoded PNG bytes, or null if rendering failed.
     * The main render target and projection are restored afterwards.
     */
    private static byte[] capture(Minecraft mc, Shot shot, DeltaTracker delta) {
        // Requests under 16 px are raised to 16, e.g. resolution 8 gives a 16x16 image.
        int size = Math.max(16, shot.resolution());
        // The buffer is reallocated only when the side length changes. Alternating sizes
        // reallocate it on every shot.
        if (target == null || targetSize != size) {
            if (target != null) {
                target.destroyBuffers();
            }
            target = new TextureTarget(size, size, true, Minecraft.ON_OSX);
            targetSize = size;
        }
        RenderTarget mainRt = mc.getMainRenderTarget();
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        LevelRendererAccessor lr = (LevelRendererAccessor) mc.levelRenderer;
        FabState fab = null;
        try {
            float partial = delta.getGameTimeDeltaPartialTick(false);
            PhotoCamera cam = new PhotoCamera();
            cam.aim(mc.level, mc.player, shot.eye(), shot.yaw(), shot.pitch(), partial);
            // Set before rendering so cameraPosOr() reports the photo camera for the whole level
            // render; cleared in the finally block.
            activeCamPos = cam.getPosition();
            // Done inside the try so the finally block always puts the Fabulous targets back.
            fab = forceFancy(lr);

            float fovRad = (float) Math.toRadians(shot.fov());
            // Aspect ratio 1 because the output is square. The far plane is the game's depth but
            // never under 64 blocks.
            Matrix4f projection = new Matrix4f()
                    .perspective(fovRad, 1f, 0.05f, Math.max(64f, mc.gameRenderer.getDepthFar()));
            // The conjugate inverts the unit camera rotation, turning camera orientation into the
            // view rotation.
            Quaternionf viewRot = cam.rotation().conjugate(new Quaternionf());
            Matrix4f frustumMatrix = new Matrix4f().rotation(viewRot);

            target.setClearColor(0f, 0f, 0f, 1f);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            // Redirect the main render target so the level render draws into the photo buffer.
            ((MinecraftAccessor) mc).mccoasters$setMainRenderTarget(target);
            mc.gameRenderer.resetProjectionMatrix(projection);
            mc.levelRenderer.prepareCullFrustum(cam.getPosition(), frustumMatrix, projection);
            // Push and pop keep the shared model-view stack at the same depth after the render.
            mvStack.pushMatrix();
            try {
                mc.levelRenderer.renderLevel(delta, false, cam, mc.gameRenderer, mc.gameRenderer.lightTexture(),
                        frustumMatrix, projection);
            } finally {
                mvStack.popMatrix();
            }
            ((MinecraftAccessor) mc).mccoasters$setMainRenderTarget(mainRt);
            target.unbindWrite();

            NativeImage img = Screenshot.takeScreenshot(target);
            try {
                return img.asByteArray();
            } finally {
                // The image is closed whether or not encoding succeeds.
                img.close();
            }
        } catch (Exception e) {
            LOG.warn("[mccoasters] off-screen photo capture failed", e);
            return null;
        } finally {
            activeCamPos = null;
            if (fab != null) {
                restoreFancy(lr, fab);
            }
            ((MinecraftAccessor) mc).mccoasters$setMainRenderTarget(mainRt);
            // Rebinding the main target and restoring projection and sorting keep the normal frame
            // unaffected by the photo render.
            mainRt.bindWrite(true);
            RenderSystem.setProjectionMatrix(savedProj, savedSorting);
        }
    }

    /** The level renderer's Fabulous-mode targets and transparency chain, saved for restoring. */
    private record FabState(RenderTarget entity, RenderTarget translucent, RenderTarget itemEntity,
                            RenderTarget particles, RenderTarget weather, RenderTarget clouds,
                            PostChain chain) {
    }

    /** Clears the Fabulous-mode targets and transparency chain so the level renders straight into the bound target. */
    private static FabState forceFancy(LevelRendererAccessor lr) {
        // Every getter is read before any setter, so the saved state is complete. Callers must
        // hand the result to restoreFancy().
        FabState s = new FabState(lr.mccoasters$getEntityTarget(), lr.mccoasters$getTranslucentTarget(),
                lr.mccoasters$getItemEntityTarget(), lr.mccoasters$getParticlesTarget(),
                lr.mccoasters$getWeatherTarget(), lr.mccoasters$getCloudsTarget(),
                lr.mccoasters$getTransparencyChain());

        lr.mccoasters$setEntityTarget(null);
        lr.mccoasters$setTranslucentTarget(null);
        lr.mccoasters$setItemEntityTarget(null);
        lr.mccoasters$setParticlesTarget(null);
        lr.mccoasters$setWeatherTarget(null);
        lr.mccoasters$setCloudsTarget(null);
        lr.mccoasters$setTransparencyChain(null);

        return s;
    }

    /**
     * Puts back exactly what forceFancy() saved, including the transparency chain.
     */
    private static void restoreFancy(LevelRendererAccessor lr, FabState s) {
        lr.mccoasters$setEntityTarget(s.entity());
        lr.mccoasters$setTranslucentTarget(s.translucent());
        lr.mccoasters$setItemEntityTarget(s.itemEntity());
        lr.mccoasters$setParticlesTarget(s.particles());
        lr.mccoasters$setWeatherTarget(s.weather());
        lr.mccoasters$setCloudsTarget(s.clouds());
        lr.mccoasters$setTransparencyChain(s.chain());
    }

}
