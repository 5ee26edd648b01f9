// Stand-in for the host class net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Picks what the player looks at; runs a frame: the level from the player's eyes, then the HUD, then the open screen. */
public class GameRenderer {
    private static final float FOV = 70f;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** The far clip plane: four times the render distance in blocks. */
    public float getDepthFar() {
        return minecraft.options.getEffectiveRenderDistance() * 16 * 4f;
    }

    public void resetProjectionMatrix(Matrix4f projection) {
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
    }

    /** Sets Minecraft.hitResult to the block the player looks at within reach (4.5 blocks, 5 in creative). */
    public void pick(float partialTick) {
        if (minecraft.player == null || minecraft.level == null) return;
        Vec3 eye = minecraft.player.getEyePosition(partialTick);
        Vec3 to = eye.add(minecraft.player.getLookAngle().scale(minecraft.player.isCreative() ? 5.0 : 4.5));
        // Only blocks are traced here; the host's pick also looks for an entity within reach and
        // can set the hit result to it.
        minecraft.hitResult = minecraft.level.clip(
                new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
    }

    public void render(DeltaTracker delta, boolean renderLevel) {
        if (renderLevel && minecraft.level != null && minecraft.player != null) renderLevel(delta);
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.level != null && !minecraft.options.hideGui) minecraft.gui.render(graphics, delta);
        if (minecraft.screen != null) {
            // The mouse position always goes to the screen as -1, -1 here, while the host passes
            // the real cursor position.
            minecraft.screen.render(graphics, -1, -1, delta.getGameTimeDeltaPartialTick(false));
        }
        graphics.flush();
    }

    public void renderLevel(DeltaTracker delta) {
        mainCamera.setup(minecraft.level, minecraft.player, false, false, delta.getGameTimeDeltaPartialTick(true));
        float aspect = minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight();
        // The field of view is fixed at 70 degrees here, while the host takes it from the options.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV), aspect, 0.05f, getDepthFar());
        resetProjectionMatrix(projection);
        Matrix4f frustumMatrix = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        RenderSystem.setShaderFogEnd(minecraft.options.getEffectiveRenderDistance() * 16f);
        minecraft.levelRenderer.prepareCullFrustum(mainCamera.getPosition(), frustumMatrix, projection);
        minecraft.levelRenderer.renderLevel(delta, false, mainCamera, this, lightTexture, frustumMatrix, projection);
    }
}
