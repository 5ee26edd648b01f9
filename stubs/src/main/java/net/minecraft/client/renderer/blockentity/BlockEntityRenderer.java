// Stand-in for the host interface net.minecraft.client.renderer.blockentity.BlockEntityRenderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws one kind of block entity; the level renderer calls it for each one in view. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                int packedLight, int packedOverlay);

    /** Whether to draw it even when its block lies outside the view volume. */
    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** Farthest camera distance (blocks) at which it is drawn. */
    default int getViewDistance() {
        return 64;
    }
}
