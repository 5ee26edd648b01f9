// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Renders the client level: posts RenderLevelStageEvent at each stage and calls the registered entity and
 * block entity renderers for what is in view (the renderers are made from their providers on first use).
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private Frustum cullingFrustum;
    private Map<EntityType<?>, EntityRenderer<?>> entityRenderers;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Packed block and sky light at {@code pos}: the stand-in keeps no light, so every block is fully lit. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    /** Marks every chunk mesh for rebuilding (the stand-in builds no chunk meshes). */
    public void needsUpdate() {
    }

    public void prepareCullFrustum(Vec3 cameraPos, Matrix4f frustumMatrix, Matrix4f projection) {
        cullingFrustum = new Frustum(frustumMatrix, projection);
        cullingFrustum.prepare(cameraPos.x, cameraPos.y, cameraPos.z);
    }

    public void renderLevel(DeltaTracker delta, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projection) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (entityRenderers == null) {
            // Both renderer maps are built once, on the first frame, and never rebuilt; the host
            // rebuilds them on each resource reload.
            entityRenderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
            blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        }
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().mul(frustumMatrix);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Sky, terrain, particles, weather and the block outline are never drawn, and
        // renderBlockOutline is ignored; only five of the host's stages are posted, around the
        // entity and block entity passes alone.
        post(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, poseStack, frustumMatrix, projection, delta, camera);
        for (Entity e : level.entitiesForRendering()) {
            // In first person the camera's own entity is not drawn.
            if (e == camera.getEntity() && !camera.isDetached()) continue;
            renderEntity(e, cam, partialTick, poseStack, buffers);
        }
        buffers.endBatch();
        post(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, frustumMatrix, projection, delta, camera);
        for (BlockEntity be : level.blockEntityList()) {
            renderBlockEntity(be, cam, partialTick, poseStack, buffers);
        }
        buffers.endBatch();
        post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, frustumMatrix, projection, delta, camera);
        post(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, frustumMatrix, projection, delta, camera);
        buffers.endBatch();
        post(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, frustumMatrix, projection, delta, camera);
    }

    private void post(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection,
                      DeltaTracker delta, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, projection, delta, camera,
                cullingFrustum));
    }

    @SuppressWarnings("unchecked")
    private <E extends Entity> void renderEntity(E e, Vec3 cam, float partialTick, PoseStack poseStack,
                                                 MultiBufferSource buffers) {
        EntityRenderer<E> renderer = (EntityRenderer<E>) entityRenderers.get(e.getType());
        if (renderer == null || e.isRemoved() || !renderer.shouldRender(e, cullingFrustum, cam.x, cam.y, cam.z)) return;
        poseStack.pushPose();
        poseStack.translate(Mth.lerp(partialTick, e.xo, e.getX()) - cam.x, Mth.lerp(partialTick, e.yo, e.getY()) - cam.y,
                Mth.lerp(partialTick, e.zo, e.getZ()) - cam.z);
        // The yaw passed is the entity's current rotation, not interpolated by partialTick as in
        // the host.
        renderer.render(e, e.getYRot(), partialTick, poseStack, buffers,
                getLightColor(minecraft.level, BlockPos.containing(e.getX(), e.getY() + e.getEyeHeight(), e.getZ())));
        poseStack.popPose();
    }

    @SuppressWarnings("unchecked")
    private <B extends BlockEntity> void renderBlockEntity(B be, Vec3 cam, float partialTick, PoseStack poseStack,
                                                           MultiBufferSource buffers) {
        BlockEntityRenderer<B> renderer = (BlockEntityRenderer<B>) blockEntityRenderers.get(be.getType());
        BlockPos pos = be.getBlockPos();
        if (renderer == null || be.isRemoved()) return;
        if (Vec3.atCenterOf(pos).distanceTo(cam) > renderer.getViewDistance()) return;
        if (!renderer.shouldRenderOffScreen(be) && !cullingFrustum.isVisible(new AABB(pos))) return;
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        renderer.render(be, partialTick, poseStack, buffers, getLightColor(minecraft.level, pos), OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
