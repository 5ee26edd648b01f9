package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.PhotoScreenBlock;
import com.privovo.mccoasters.block.PhotoScreenBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the photo of the linked camera on a Photo Screen. The texture comes from
 * {@link ClientPhotoStore#getTextureLocation} and is drawn as a square quad via
 * {@link RenderType#entityCutout}, on both sides of the screen plane, at full brightness.
 */
public class PhotoScreenBlockEntityRenderer implements BlockEntityRenderer<PhotoScreenBlockEntity> {

    /** Distance of the photo plane from the block side opposite the facing direction. */
    private static final double THICKNESS = 0.125;
    /** Margin between the photo edge and the block edge. */
    private static final double INSET = 0.0625;
    /** Small offset along the normal so the quad never Z-fights with the block model. */
    private static final double EPS = 0.002;

    public PhotoScreenBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(PhotoScreenBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockPos camera = be.getLinkedCamera();
        // A screen with no linked camera, or no photo yet for that camera, draws nothing.
        if (camera == null) return;
        ResourceLocation tex = ClientPhotoStore.getTextureLocation(camera);
        if (tex == null) return;

        Direction facing = be.getBlockState().getValue(PhotoScreenBlock.FACING);
        Vec3 n = Vec3.atLowerCornerOf(facing.getNormal()); // outward normal (unit)

        // For up or down facings, world up is parallel to the normal and the cross product would
        // be zero, so -Z is used as up.
        Vec3 up = facing.getAxis().isVertical() ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
        // Example: facing NORTH, n = (0,0,-1) and up = (0,1,0) give right = (-1,0,0).
        Vec3 right = up.cross(n).normalize(); // horizontal axis on the face

        // The plane sits 0.125 in from the side opposite the facing. Example: EAST puts it at x =
        // 0.125, WEST at x = 0.875.
        double plane = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? THICKNESS
                : 1 - THICKNESS;
        // Centre of the photo plane inside the block.
        Vec3 c = switch (facing.getAxis()) {
            case X -> new Vec3(plane, 0.5, 0.5);
            case Y -> new Vec3(0.5, plane, 0.5);
            case Z -> new Vec3(0.5, 0.5, plane);
        };
        c = c.add(n.scale(EPS));
        // h = 0.4375, so the quad is 0.875 blocks on a side.
        double h = 0.5 - INSET; // half the side length of the square quad

        Vec3 bl = c.subtract(right.scale(h)).subtract(up.scale(h));
        Vec3 br = c.add(right.scale(h)).subtract(up.scale(h));
        Vec3 tr = c.add(right.scale(h)).add(up.scale(h));
        Vec3 tl = c.subtract(right.scale(h)).add(up.scale(h));

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(tex));
        // Maximum block and sky light packed together, so the photo ignores world lighting.
        int light = 0xF000F0; // full brightness
        PoseStack.Pose p = pose.last();
        // Front face (visible from the facing side).
        quad(vc, p, bl, br, tr, tl, n, light);
        // Back face: reversed winding so it isn't culled, with normal -n.
        Vec3 nb = n.reverse();
        // The reversed vertex order flips winding so the back is seen from behind. Its UVs still
        // map the image upright.
        quad(vc, p, br, bl, tl, tr, nb, light);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             Vec3 a, Vec3 b, Vec3 cc, Vec3 d, Vec3 normal, int light) {
        // v runs top-down in the texture, so bottom corners use v = 1.
        vert(vc, p, a, 0, 1, normal, light); // bottom-left
        vert(vc, p, b, 1, 1, normal, light); // bottom-right
        vert(vc, p, cc, 1, 0, normal, light); // top-right
        vert(vc, p, d, 0, 0, normal, light); // top-left
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p, Vec3 pos, float u, float v,
                             Vec3 n, int light) {
        vc.addVertex(p.pose(), (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }
}
