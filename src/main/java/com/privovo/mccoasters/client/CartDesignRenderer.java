package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartSpinPartition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws a {@link CartDesign} as 1/8-block voxel cubes, with its seats and bearing plates. The
 * caller's pose is already oriented and flipped {@code (-1,-1,1)}: a grid cell {@code (x,y,z)} sits at
 * pose {@code X=(x-originX)/8, Y=FLOOR_Y-(y-originY)/8, Z=(z-originZ)/8}, Y pointing down.
 */
public final class CartDesignRenderer {

    /** One texture for every face; the voxel colour comes from the vertex colour. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("mccoasters", "textures/entity/cart_design.png");
    /** Seat colours (ARGB): dark cushion, slightly lighter backrest. */
    private static final int SEAT = 0xFF2C2C34;
    private static final int SEAT_BACK = 0xFF3E3E4C;
    /** Bearing plate colours: grey for the locked chassis side, amber for the side that spins. */
    private static final int PLATE_LOCKED = 0xFF8C8C94;
    private static final int PLATE_FREE = 0xFFE8A020;

    private CartDesignRenderer() {}

    /** Every filled voxel in one piece; used when no spin part moves, and for wrecks. */
    public static void render(CartDesign d, PoseStack pose, MultiBufferSource buffers, int light) {
        voxels(d, null, 0, pose, buffers, light);
    }

    /** The voxels of one spin part (index −1 = the static shell) and the plate halves it carries. */
    public static void renderPart(CartDesign d, CartSpinPartition p, int partIndex, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        // The partition numbers its owners bearing index + 1, so the shell (-1) is owner 0.
        voxels(d, p, partIndex + 1, pose, buffers, light);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TEXTURE));
        if (partIndex < 0) {
            // The shell carries the locked half of every bearing; a bearing on a spinning part
            // seizes the partition, so no locked half rides on a part.
            for (CartDesign.Bearing b : d.bearings()) plate(vc, pose.last(), d, b, false, light);
        } else {
            // A spin part carries only the free half of its own bearing.
            plate(vc, pose.last(), d, p.parts().get(partIndex).bearing(), true, light);
        }
    }

    /** Both halves of every bearing plate, unrotated; used when the partition is seized. */
    public static void renderBearingPlates(CartDesign d, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TEXTURE));
        for (CartDesign.Bearing b : d.bearings()) {
            plate(vc, pose.last(), d, b, false, light);
            plate(vc, pose.last(), d, b, true, light);
        }
    }

    /** Every seat, in one piece. */
    public static void renderSeats(CartDesign d, PoseStack pose, MultiBufferSource buffers, int light) {
        renderSeatsPart(d, null, 0, pose, buffers, light);
    }

    /** The seats driven by one spin part (index −1 = the static shell). */
    public static void renderSeatsPart(CartDesign d, CartSpinPartition p, int partIndex, PoseStack pose,
                                       MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TEXTURE));
        List<CartDesign.Seat> seats = d.seats();
        for (int i = 0; i < seats.size(); i++) {
            // seatBearingIndex gives -1 for a seat on the shell, which matches partIndex -1.
            if (p != null && p.seatBearingIndex(i) != partIndex) continue;
            CartDesign.Seat s = seats.get(i);
            // Cushion fills the seat cell; the backrest rises two cells on the side opposite the facing.
            box(vc, pose.last(), d, s.x(), s.y(), s.z(), s.x() + 1, s.y() + 1, s.z() + 1, SEAT, 0x3F, light);
            // The backrest is a quarter-cell slab on one side of the cell.
            float x0 = s.x(), z0 = s.z(), x1 = x0 + 1, z1 = z0 + 1;
            switch (s.facing()) {
                // Grid +x is cart-local LEFT (see CartDesign.seatCartLocal), so a seat facing RIGHT backs onto +x.
                // Grid -z is forward, so a seat facing forward backs onto +z.
                case CartDesign.FACE_FORWARD -> z0 = z1 - 0.25f;
                case CartDesign.FACE_BACK -> z1 = z0 + 0.25f;
                case CartDesign.FACE_RIGHT -> x0 = x1 - 0.25f;
                // FACE_LEFT, and any unknown facing.
                default -> x1 = x0 + 0.25f;
            }
            box(vc, pose.last(), d, x0, s.y() + 1, z0, x1, s.y() + 3, z1, SEAT_BACK, 0x3F, light);
        }
    }

    /** Voxels whose spin owner is {@code owner} (all of them when {@code p} is null). */
    private static void voxels(CartDesign d, CartSpinPartition p, int owner, PoseStack pose,
                               MultiBufferSource buffers, int light) {
        // One translucent voxel puts the whole design in the translucent batch; otherwise cutout.
        VertexConsumer vc = buffers.getBuffer(d.hasTranslucent()
                ? RenderType.entityTranslucent(TEXTURE) : RenderType.entityCutout(TEXTURE));
        for (int y = 0; y < d.sizeY(); y++) {
            for (int z = 0; z < d.sizeZ(); z++) {
                for (int x = 0; x < d.sizeX(); x++) {
                    int argb = d.argbAt(x, y, z);
                    if (argb >>> 24 == 0) continue;   // empty or fully transparent
                    if (p != null && p.ownerAt(d, x, y, z) != owner) continue;
                    // Pose-face order -X,+X,-Y,+Y,-Z,+Z; pose Y is grid -y.
                    int mask = (d.faceVisible(x, y, z, -1, 0, 0) ? 1 : 0) | (d.faceVisible(x, y, z, 1, 0, 0) ? 2 : 0)
                            | (d.faceVisible(x, y, z, 0, 1, 0) ? 4 : 0) | (d.faceVisible(x, y, z, 0, -1, 0) ? 8 : 0)
                            | (d.faceVisible(x, y, z, 0, 0, -1) ? 16 : 0) | (d.faceVisible(x, y, z, 0, 0, 1) ? 32 : 0);
                    // A voxel buried on all six sides emits nothing.
                    if (mask != 0) box(vc, pose.last(), d, x, y, z, x + 1, y + 1, z + 1, argb, mask, light);
                }
            }
        }
    }

    /**
     * The grid cells of a bearing's plate (its footprint, which may reach past the grid). Also used
     * by the workstation screen to draw the plate in the editor.
     */
    public static List<int[]> footprint(CartDesign.Bearing b) {
        List<int[]> out = new ArrayList<>();
        // A full diameter on each side of the anchor, more than the disk needs; inFootprint keeps
        // only the cells inside it.
        int r = b.diameter();
        for (int u = -r; u <= r; u++) {
            for (int v = -r; v <= r; v++) {
                int x = b.x(), y = b.y(), z = b.z();
                // u and v step along the two axes of the disk's plane.
                switch (b.axis()) {
                    case X -> {
                        y += u;
                        z += v;
                    }
                    case Y -> {
                        x += u;
                        z += v;
                    }
                    case Z -> {
                        x += u;
                        y += v;
                    }
                }
                if (b.inFootprint(x, y, z)) out.add(new int[] {x, y, z});
            }
        }
        return out;
    }

    /** One half of a bearing plate: each footprint cell's half-slab on the free or the locked side. */
    private static void plate(VertexConsumer vc, PoseStack.Pose pose, CartDesign d, CartDesign.Bearing b,
                              boolean free, int light) {
        boolean pos = (b.freeSide() == 1) == free;   // this half lies on the positive side of the axis
        // Axis declares X, Y, Z in that order, so the ordinal indexes the coordinate arrays below.
        int a = b.axis().ordinal();
        for (int[] c : footprint(b)) {
            float[] lo = {c[0], c[1], c[2]}, hi = {c[0] + 1, c[1] + 1, c[2] + 1};
            // Each half is a half-cell slab, so the two halves together fill the footprint cell.
            if (pos) {
                lo[a] += 0.5f;
            } else {
                hi[a] -= 0.5f;
            }
            box(vc, pose, d, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], free ? PLATE_FREE : PLATE_LOCKED, 0x3F, light);
        }
    }

    /** A box given in grid cells, faces picked by {@code mask} (pose order -X,+X,-Y,+Y,-Z,+Z). */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, CartDesign d, float gx0, float gy0, float gz0,
                            float gx1, float gy1, float gz1, int argb, int mask, int light) {
        float v = CartDesign.VOXEL_SIZE;
        // Pose Y runs opposite to grid y, so the grid top gy1 gives the lower pose bound y0.
        float x0 = (gx0 - d.originX()) * v, x1 = (gx1 - d.originX()) * v;
        float y0 = CartDesign.FLOOR_Y - (gy1 - d.originY()) * v, y1 = CartDesign.FLOOR_Y - (gy0 - d.originY()) * v;
        float z0 = (gz0 - d.originZ()) * v, z1 = (gz1 - d.originZ()) * v;
        // Corners wound counter-clockwise seen from outside.
        if ((mask & 1) != 0) quad(vc, pose, argb, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        if ((mask & 2) != 0) quad(vc, pose, argb, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        if ((mask & 4) != 0) quad(vc, pose, argb, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        if ((mask & 8) != 0) quad(vc, pose, argb, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        if ((mask & 16) != 0) quad(vc, pose, argb, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        if ((mask & 32) != 0) quad(vc, pose, argb, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, int argb, int light, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        Matrix4f m = pose.pose();
        // The whole texture on each face; the colour does the rest.
        vertex(vc, m, pose, argb, light, nx, ny, nz, ax, ay, az, 0, 0);
        vertex(vc, m, pose, argb, light, nx, ny, nz, bx, by, bz, 1, 0);
        vertex(vc, m, pose, argb, light, nx, ny, nz, cx, cy, cz, 1, 1);
        vertex(vc, m, pose, argb, light, nx, ny, nz, dx, dy, dz, 0, 1);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose pose, int argb, int light,
                               float nx, float ny, float nz, float x, float y, float z, float u, float v) {
        // ARGB unpacked to 0..255 channels; the unsigned shift keeps the alpha positive.
        vc.addVertex(m, x, y, z)
                .setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
