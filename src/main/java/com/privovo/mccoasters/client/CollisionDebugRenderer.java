/*
 * Draws a red wireframe overlay of collision geometry each frame while switched on: structure
 * capsules or OBBs near the camera, the collision shapes of the anchors at both ends of every
 * client track connection, and the oriented hitboxes of nearby carts. onRenderLevel acts at one
 * render stage only. It shifts the pose stack by the negative camera position so every helper can
 * pass plain world coordinates, then queues all segments into the vanilla lines buffer and flushes
 * that batch once. Each shape helper breaks its outline into segments for drawLine, which writes
 * two vertices per segment. The enabled flag, flipped by toggle, is the only state kept between
 * frames.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.entity.CartHitbox;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.track.TrackConnection;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Collision debug overlay: draws red wireframes for nearby structure capsules and OBBs,
 * the collision shapes of track anchors, and cart hitboxes. Drawn with vanilla lines after
 * translucent blocks; gated by the client-only {@link #enabled} flag.
 */
public final class CollisionDebugRenderer {

    /**
     * Volatile, so a flip made by toggle is visible to whichever thread next reads it in
     * onRenderLevel.
     */
    private static volatile boolean enabled = false;

    private CollisionDebugRenderer() {}

    public static boolean isEnabled() {
        return enabled;
    }

    /** @return the new state. */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    /** How far from the camera overlays are drawn. */
    private static final double DEBUG_RANGE = 128.0;
    /**
     * Points per capsule end ring. Keep it a multiple of 4 so the spokes, taken every
     * RING_SEGMENTS / 4 points, land exactly 90 degrees apart.
     */
    private static final int RING_SEGMENTS = 12;
    /**
     * RGBA components in 0..1: opaque red.
     */
    private static final float[] COLOR = {1.0f, 0.0f, 0.0f, 1.0f};

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!enabled) return;
        // The event fires once per stage, so this filter draws the overlay once per frame, after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        // A cube 256 blocks on a side centred on the camera. It bounds the capsule query and the
        // cart query, but not the anchor pass below.
        AABB nearby = new AABB(
                camPos.x - DEBUG_RANGE, camPos.y - DEBUG_RANGE, camPos.z - DEBUG_RANGE,
                camPos.x + DEBUG_RANGE, camPos.y + DEBUG_RANGE, camPos.z + DEBUG_RANGE);
        List<StructureCapsuleProvider.StructureCapsule> capsules = ClientStructureCapsules.capsulesNear(nearby);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Cancels the camera offset already in the event's pose, so world-space positions can be
        // given to drawLine directly.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RenderType.lines());
        // Read after the translate so both the matrix and the normal transform include it; they
        // stay valid until the pop below.
        PoseStack.Pose last = pose.last();
        Matrix4f matrix = last.pose();

        for (StructureCapsuleProvider.StructureCapsule capsule : capsules) {
            // A capsule that carries an OBB is drawn only as that box; otherwise its a, b and
            // radius describe a swept sphere.
            if (capsule.obb() != null) drawObb(consumer, matrix, last, capsule.obb());
            else drawCapsule(
                    consumer,
                    matrix,
                    last,
                    capsule.a(),
                    capsule.b(),
                    capsule.radius()
            );
        }
        // Collision shapes of every track anchor, each drawn once even when shared by
        // several connections.
        Set<BlockPos> drawnAnchors = new HashSet<>();
        // Goes over every connection in the client graph, with no range check, unlike the capsules
        // and carts.
        for (TrackConnection conn : ClientTrackGraph.getAll()) {
            drawAnchorStub(level, conn.a(), drawnAnchors, consumer, matrix, last);
            drawAnchorStub(level, conn.b(), drawnAnchors, consumer, matrix, last);
        }
        // Hitbox wireframes of nearby carts.
        for (CoasterCarEntity cart : level.getEntitiesOfClass(
                CoasterCarEntity.class, nearby, e -> !e.isRemoved())) {
            drawCartObb(cart, consumer, matrix, last);
        }

        pose.popPose();
        // Flushes the queued lines after the pose is restored; without it the segments would wait
        // for a later batch flush.
        buffers.endBatch(RenderType.lines());
    }

    /** The 12 edges of the cart's oriented hitbox. */
    private static void drawCartObb(CoasterCarEntity cart,
                                    VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last) {
        Vec3[] corners = CartHitbox
                .corners(cart.position(), cart.renderOrientation(), cart.hitbox());
        // Expects corners 0..3 to go round one face and 4..7 round the opposite face in the same
        // order. Each pass draws three edges, so 4 passes give 12; at i = 3, next wraps to 0 and
        // closes both face loops.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            // Two opposite faces and the four edges joining them.
            drawLine(consumer, matrix, last, corners[i], corners[next]);
            drawLine(consumer, matrix, last, corners[4 + i], corners[4 + next]);
            drawLine(consumer, matrix, last, corners[i], corners[4 + i]);
        }
    }

    /** The collision shape boxes of the track anchor at {@code pos}, once per position. */
    private static void drawAnchorStub(ClientLevel level, BlockPos pos,
                                       Set<BlockPos> drawn,
                                       VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last) {
        // Set.add returns false for a position already seen, so an anchor shared by several
        // connections is drawn once. A position is marked even when it holds no anchor.
        if (!drawn.add(pos)) return;
        if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity)) return;
        // Collision boxes are block-local (0..1 for a full block), so the block position is added
        // to each bound.
        for (AABB b : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) drawAabbEdges(
                consumer,
                matrix,
                last,
                pos.getX() + b.minX,
                pos.getY() + b.minY,
                pos.getZ() + b.minZ,
                pos.getX() + b.maxX,
                pos.getY() + b.maxY,
                pos.getZ() + b.maxZ
        );
    }

    /** The 12 edges of an axis-aligned box, as vanilla lines. */
    private static void drawAabbEdges(
            VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last,
            double x0, double y0, double z0, double x1, double y1, double z1) {
        // Corner names give the bound used per axis in x, y, z order: 0 for the min value, 1 for
        // the max.
        Vec3 a000 = new Vec3(x0, y0, z0);
        Vec3 a100 = new Vec3(x1, y0, z0);
        Vec3 a010 = new Vec3(x0, y1, z0);
        Vec3 a110 = new Vec3(x1, y1, z0);
        Vec3 a001 = new Vec3(x0, y0, z1);
        Vec3 a101 = new Vec3(x1, y0, z1);
        Vec3 a011 = new Vec3(x0, y1, z1);
        Vec3 a111 = new Vec3(x1, y1, z1);
        // Four edges of the bottom face at y0.
        drawLine(consumer, matrix, last, a000, a100);
        drawLine(consumer, matrix, last, a100, a101);
        drawLine(consumer, matrix, last, a101, a001);
        drawLine(consumer, matrix, last, a001, a000);
        // Four edges of the top face at y1.
        drawLine(consumer, matrix, last, a010, a110);
        drawLine(consumer, matrix, last, a110, a111);
        drawLine(consumer, matrix, last, a111, a011);
        drawLine(consumer, matrix, last, a011, a010);
        // Four vertical edges joining the two faces.
        drawLine(consumer, matrix, last, a000, a010);
        drawLine(consumer, matrix, last, a100, a110);
        drawLine(consumer, matrix, last, a101, a111);
        drawLine(consumer, matrix, last, a001, a011);
    }

    private static void drawObb(
            VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last,
            StructureCapsuleProvider.StructureCapsule.Obb obb) {
        // hw, hh and hl are half extents, so every corner is c plus or minus r, up and t.
        Vec3 c = obb.center();
        Vec3 r = obb.right().scale(obb.hw());
        Vec3 up = obb.up().scale(obb.hh());
        Vec3 t = obb.tangent().scale(obb.hl());
        // Four edges along the tangent: one for each (sr, su) sign pair, running from st = -1 to
        // st = 1.
        for (int sr = -1; sr <= 1; sr += 2) for (int su = -1; su <= 1; su += 2) drawLine(
                consumer,
                matrix,
                last,
                corner(c, r, up, t, sr, su, -1),
                corner(c, r, up, t, sr, su, 1)
        );
        // Four edges along the right axis, one per (su, st) pair.
        for (int su = -1; su <= 1; su += 2) for (int st = -1; st <= 1; st += 2) drawLine(
                consumer,
                matrix,
                last,
                corner(c, r, up, t, -1, su, st),
                corner(c, r, up, t, 1, su, st)
        );
        // Four edges along the up axis, one per (sr, st) pair; 12 edges in all.
        for (int sr = -1; sr <= 1; sr += 2) for (int st = -1; st <= 1; st += 2) drawLine(
                consumer,
                matrix,
                last,
                corner(c, r, up, t, sr, -1, st),
                corner(c, r, up, t, sr, 1, st)
        );
    }

    /**
     * Each sign argument is -1 or 1 and picks which side of the centre the corner lies on along
     * that axis.
     */
    private static Vec3 corner(Vec3 c, Vec3 r, Vec3 u, Vec3 t, int sr, int su, int st) {
        return c.add(r.scale(sr)).add(u.scale(su)).add(t.scale(st));
    }

    /** Draws the axis line, the two end rings and four connecting spokes of one capsule. */
    private static void drawCapsule(
            VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last,
            Vec3 a, Vec3 b, double radius) {
        drawLine(consumer, matrix, last, a, b);

        Vec3 axis = b.subtract(a);
        double axisLen = axis.length();
        // A zero-length axis or zero radius stops after the axis line, which also avoids dividing
        // by a zero length just below.
        if (axisLen < 1.0e-6 || radius < 1.0e-6) return;
        Vec3 axisDir = axis.scale(1.0 / axisLen);
        // A perpendicular basis: any vector not parallel to the axis, crossed with it.
        Vec3 helper = Math.abs(axisDir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = axisDir.cross(helper).normalize();
        // u and v are unit vectors perpendicular to the axis and to each other, spanning the plane
        // of each end ring.
        Vec3 v = axisDir.cross(u).normalize();

        Vec3[] ringA = ringPoints(a, u, v, radius);
        Vec3[] ringB = ringPoints(b, u, v, radius);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            int next = (i + 1) % RING_SEGMENTS;
            drawLine(consumer, matrix, last, ringA[i], ringA[next]);
            drawLine(consumer, matrix, last, ringB[i], ringB[next]);
        }
        // Four spokes connecting the rings, so the capsule's volume reads at a glance.
        int step = RING_SEGMENTS / 4;
        for (int i = 0; i < 4; i++) {
            int idx = i * step;
            drawLine(consumer, matrix, last, ringA[idx], ringB[idx]);
        }
    }

    private static Vec3[] ringPoints(Vec3 centre, Vec3 u, Vec3 v, double radius) {
        Vec3[] out = new Vec3[RING_SEGMENTS];
        for (int i = 0; i < RING_SEGMENTS; i++) {
            // Point i sits at i times 360 / RING_SEGMENTS degrees; with 12 that is every 30
            // degrees.
            double angle = 2.0 * Math.PI * i / RING_SEGMENTS;
            double cu = Math.cos(angle) * radius;
            double cv = Math.sin(angle) * radius;
            // Same u and v for both rings, so point i on one ring lines up with point i on the
            // other, which the spokes rely on.
            out[i] = centre.add(u.scale(cu)).add(v.scale(cv));
        }
        return out;
    }

    /** One line segment in camera-relative coordinates (the pose stack holds the translation). */
    private static void drawLine(
            VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose last, Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment gets the fallback normal (1, 0, 0) instead of dividing by zero.
        float nx = len > 0 ? (float) (dx / len) : 1f;
        float ny = len > 0 ? (float) (dy / len) : 0f;
        float nz = len > 0 ? (float) (dz / len) : 0f;
        // Both vertices carry the segment direction as their normal, since the lines render type
        // uses the normal to widen the line on screen.
        consumer.addVertex(matrix, (float) a.x, (float) a.y, (float) a.z)
                .setColor(COLOR[0], COLOR[1], COLOR[2], COLOR[3])
                .setNormal(last, nx, ny, nz);
        consumer.addVertex(matrix, (float) b.x, (float) b.y, (float) b.z)
                .setColor(COLOR[0], COLOR[1], COLOR[2], COLOR[3])
                .setNormal(last, nx, ny, nz);
    }
}
