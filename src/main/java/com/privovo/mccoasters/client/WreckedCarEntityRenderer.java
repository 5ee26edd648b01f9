/*
 * Draws a wrecked car from the cart design it carries: the pose is rotated by the wreck's body
 * orientation at this partial tick and flipped, then CartDesignRenderer draws the voxels and the
 * seats, and only afterwards does the base entity rendering run.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/** Renders a {@link WreckedCarEntity} as its saved {@link CartDesign} voxels and seats, oriented by
 * the wreck's body orientation. */
public class WreckedCarEntityRenderer extends EntityRenderer<WreckedCarEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("mccoasters", "textures/entity/cart_design.png");

    public WreckedCarEntityRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation getTextureLocation(WreckedCarEntity entity) { return TEXTURE; }

    @Override
    public void render(WreckedCarEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        CartDesign design = entity.design();
        // Seats are skipped too when the design has no filled voxels.
        if (design == null || design.filledCount() == 0) return; // nothing to draw
        // The push/pop pair keeps the rotation and flip out of the pose that super.render
        // receives.
        pose.pushPose();
        Quaternionf orient = entity.bodyOrientation(partialTick);
        pose.mulPose(orient);
        // Negating two axes has determinant +1, so this equals a 180-degree turn about Z and keeps
        // face winding intact.
        pose.scale(-1f, -1f, 1f); // flip X and Y
        CartDesignRenderer.render(design, pose, buffers, packedLight);
        CartDesignRenderer.renderSeats(design, pose, buffers, packedLight);
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
