// Stand-in for the host class net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A baked model part (nothing in the stand-in bakes one, so there is nothing to draw). */
public final class ModelPart {
    private ModelPart() {
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
    }
}
