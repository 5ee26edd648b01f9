package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartLayout;
import com.privovo.mccoasters.entity.CartSpinPartition;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.math.RapidsWobble;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a coaster car via {@link CartDesignRenderer} (solid blocks + seats),
 * orienting it to the entity's interpolated orientation quaternion.
 *
 * <p>Spin partitions ({@link CartSpinPartition}): a design with bearings
 * renders its static shell unrotated and each detachable part in a pivot
 * push/pop about its bearing's axis at its own accumulated angle.
 */
public class CoasterCarEntityRenderer extends EntityRenderer<CoasterCarEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("mccoasters", "textures/entity/cart_design.png");

    public CoasterCarEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(CoasterCarEntity entity) {
        return TEXTURE;
    }

    /** Max sideways bend-lean offset. */
    private static final float BEND_LEAN_MAX = 0.14f;

    /** Lean per unit of horizontal heading change between the previous and current orientation. */
    private static final float BEND_LEAN_GAIN = 1.5f;

    /** Per-frame approach fraction toward the target bend-lean, so it never snaps. */
    private static final float BEND_LEAN_SMOOTH = 0.2f;

    /** Direction of the lean relative to the turn. */
    private static final float BEND_LEAN_SIGN = -1.0f;

    /**
     * Target lean for water tracks only. Computed on the horizontal projection of the
     * forward vector (model-local -Z, Y flattened) so a pure pitch change projects to a
     * zero turn instead of being misread as a lean.
     */
    private float bendLeanTarget(CoasterCarEntity entity) {
        if (entity.coasterType().style() != TrackStyle.WATER) return 0.0f;
        Vector3f fPrev = entity.prevRenderOrientation().transform(new Vector3f(0f, 0f, -1f));
        Vector3f fCur = entity.renderOrientation().transform(new Vector3f(0f, 0f, -1f));
        fPrev.y = 0f;
        fCur.y = 0f;
        // A forward vector that is nearly vertical has almost no horizontal projection and gives
        // no usable heading, so there is no lean.
        if (fPrev.lengthSquared() < 1e-6f || fCur.lengthSquared() < 1e-6f) return 0.0f;
        fPrev.normalize();
        fCur.normalize();
        // Both vectors are unit and horizontal, so the cross product's Y is the sine of the turn
        // angle. For example, a 0.05 rad turn gives about 0.05, times 1.5 is 0.075, which is under
        // the 0.14 cap.
        float cross = new Vector3f(fPrev).cross(fCur).y; // signed turn direction
        float mag = Math.min(Math.abs(cross) * BEND_LEAN_GAIN, BEND_LEAN_MAX);
        // No turn gives signum 0 and a zero target.
        return BEND_LEAN_SIGN * Math.signum(cross) * mag;
    }

    @Override
    public void render(CoasterCarEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // Returns before pushPose, so the pose stack stays balanced when nothing is drawn.
        if (!entity.hasRenderPose()) return;
        pose.pushPose();

        // While a platform animation carries this car, render it at the pose that lock provides.
        CoasterCarPath.Pose animatedPose = AnimatedPlatformLock.poseFor(entity, Minecraft.getInstance().level, partialTick);

        Quaternionf orientation;
        if (animatedPose != null) {
            // The stack is already at the entity's interpolated position, so only the difference
            // to the animated position is added.
            double interpX = Mth.lerp(partialTick, entity.xo, entity.getX());
            double interpY = Mth.lerp(partialTick, entity.yo, entity.getY());
            double interpZ = Mth.lerp(partialTick, entity.zo, entity.getZ());
            pose.translate(animatedPose.position().x - interpX,
                    animatedPose.position().y - interpY,
                    animatedPose.position().z - interpZ);
            // Copied so later steps never change the quaternion held by the lock.
            orientation = new Quaternionf(animatedPose.orientation());
        } else {
            applyDropTrackLift(entity, partialTick, pose);
            // The slerp runs on a copy, so the entity's stored orientation is left as it is.
            // Normalizing removes drift from the interpolation.
            orientation = new Quaternionf(entity.prevRenderOrientation())
                    .slerp(entity.renderOrientation(), partialTick)
                    .normalize();
        }

        // Sideways bend lean into turns (water tracks only), shifted horizontally along the
        // car's right vector. Skipped while a platform animation drives the pose.
        if (animatedPose == null) {
            float bendLeanTarget = bendLeanTarget(entity);
            // Exponential smoothing kept on the entity between frames; a zero target decays the
            // lean back to rest. From 0 toward 0.14 it goes 0.028, then 0.0504. The step is per
            // frame, so the approach speed follows the frame rate.
            entity.bendLeanSmoothed += (bendLeanTarget - entity.bendLeanSmoothed) * BEND_LEAN_SMOOTH;
            float bendLean = entity.bendLeanSmoothed;
            if (Math.abs(bendLean) > 0.0001f) {
                Vector3f right = orientation.transform(new Vector3f(1f, 0f, 0f));
                right.y = 0f;   // keep the lean horizontal
                // A car on its side has a near-vertical right vector, so no horizontal lean
                // direction exists.
                if (right.lengthSquared() > 1e-6f) {
                    right.normalize().mul(bendLean);
                    pose.translate(right.x, 0f, right.z);
                }
            }
        }

        // Rapids bob: a world-space wobble offset, only on a normal outgoing segment.
        if (animatedPose == null && entity.coasterType().gauge().equals(TrackGauge.RAPIDS)) {
            CoasterCarPath snapshot = entity.pathSnapshot();
            TrackConnection conn = snapshot != null ? snapshot.connection() : null;
            if (conn != null && CoasterCarPath.outgoingSegmentType(entity.level(), conn) == AnchorSegmentType.NORMAL) {
                // At 0.05 per tick, t advances by 1 every 20 ticks; adding partialTick keeps the
                // wobble smooth between ticks.
                double t = ((double) entity.level().getGameTime() + partialTick) * 0.05d;
                // The absolute velocity makes the bob the same in either travel direction.
                Vector3f bobOffset = RapidsWobble.offset(t, Math.abs(snapshot.velocity()));
                float bobScale = Mth.lerp(partialTick, entity.prevBobScale(), entity.bobScale());
                pose.translate(bobOffset.x * bobScale, bobOffset.y * bobScale, bobOffset.z * bobScale);
            }
        }

        // Raft spin: added on top of the interpolated orientation for rendering only.
        if (animatedPose == null && entity.coasterType().gauge().equals(TrackGauge.RAPIDS)) {
            // Extrapolated from the last tick's angle by rate times partialTick, not lerped
            // between two angles.
            float spinDegNow = entity.raftSpinDeg() + entity.raftSpinRate() * partialTick;
            if (spinDegNow != 0f) {
                // JOML's rotateY post-multiplies, so the spin turns about the car's own up axis,
                // not world Y.
                orientation.rotateY((float) Math.toRadians(spinDegNow));
            }
        }
        // Every translate above is in world axes; everything after this line is in car-local axes.
        pose.mulPose(orientation);

        // Layout raise minus the hang offset, as one translate.
        CartLayout layout = entity.cartLayout();
        float hang = entity.hangOffset();
        if (layout.raise() != 0f || hang != 0f) {
            // Applied after the orientation, so raise and hang act along the car's up axis.
            pose.translate(0f, layout.raise() - hang, 0f);
        }

        // Flips X and Y. All part and seat offsets below are given in this mirrored frame.
        pose.scale(-1f, -1f, 1f);

        CartDesign design = entity.effectiveDesign();

        // Both branches pop this level exactly once. Seats get the forward rotation as the voxels
        // do, since riders sit where CartDesign.seatPosCartLocal turns them. The outer stack stays
        // balanced for the pop at the end.
        pose.pushPose();
        if (design.forward() != 0) {
            // The design's forward direction is stored in quarter turns.
            pose.mulPose(Axis.YP.rotationDegrees(-design.forward() * 90f));
        }
        CartSpinPartition partition = entity.spinPartition();
        if (partition != null && !partition.seized()) {
            // The static shell (index -1) renders unrotated.
            CartDesignRenderer.renderPart(design, partition, -1, pose, buffers, packedLight);
            CartDesignRenderer.renderSeatsPart(design, partition, -1, pose, buffers, packedLight);
            // Each spinning part's blocks, rotated about its bearing centre.
            for (int i = 0; i < partition.parts().size(); i++) {
                CartDesign.Bearing bearing = partition.parts().get(i).bearing();
                float spinDeg = entity.bearingSpinDeg(i) + entity.bearingSpinRate(i) * partialTick;
                float eighthBlock = CartDesign.VOXEL_SIZE;
                // Design coordinates are in eighths of a block from the design origin; centreX 12
                // with originX 4 gives 1.0.
                float pivotCartX = (bearing.centreX() - design.originX()) * eighthBlock;
                float pivotCartY = CartDesign.FLOOR_Y - (bearing.centreY() - design.originY()) * eighthBlock;
                float pivotCartZ = (bearing.centreZ() - design.originZ()) * eighthBlock;
                // Translate, rotate, translate back rotates the part about the pivot instead of
                // the cart origin.
                pose.pushPose();
                pose.translate(pivotCartX, pivotCartY, pivotCartZ);
                pose.mulPose(spinModelRotation(bearing.axis(), spinDeg));
                pose.translate(-pivotCartX, -pivotCartY, -pivotCartZ);
                CartDesignRenderer.renderPart(design, partition, i, pose, buffers, packedLight);
                pose.popPose();
            }
            pose.popPose();
            // Each spinning part's seats, rotated about the entity's cart-local pivot.
            for (int i = 0; i < partition.parts().size(); i++) {
                CartDesign.Bearing bearing = partition.parts().get(i).bearing();
                float spinDeg = entity.bearingSpinDeg(i) + entity.bearingSpinRate(i) * partialTick;
                // Seats use the entity's cart-local pivot, not the design bearing centre, so it is
                // mapped into the flipped frame first.
                Vector3f pivot = entity.bearingSpinPivotCartLocal(i);
                pose.pushPose();
                // Pose-local coordinates under the scale(-1,-1,1): (-cart.x, -cart.y, cart.z).
                pose.translate(-pivot.x, -pivot.y, pivot.z);
                pose.mulPose(spinModelRotation(bearing.axis(), spinDeg));
                pose.translate(pivot.x, pivot.y, -pivot.z);
                // The pivot is already turned by the forward direction; the seats are turned here.
                pose.mulPose(Axis.YP.rotationDegrees(-design.forward() * 90f));
                CartDesignRenderer.renderSeatsPart(design, partition, i, pose, buffers, packedLight);
                pose.popPose();
            }
        } else {
            CartDesignRenderer.render(design, pose, buffers, packedLight);
            // A seized spinner still shows its bearing plates.
            if (partition != null) {
                CartDesignRenderer.renderBearingPlates(design, pose, buffers, packedLight);
            }
            CartDesignRenderer.renderSeats(design, pose, buffers, packedLight);
            pose.popPose();
        }
        pose.popPose();

        // Runs once the stack is back at the caller's base pose.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * While any drop-track platform is animating, moves a car on a drop-track branch
     * vertically to the animated spline point of that record's near platform.
     */
    private static void applyDropTrackLift(CoasterCarEntity entity, float partialTick, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        // Returns early when no platform animates, so a car on a drop-track branch is not moved
        // then.
        if (mc.level == null || !ClientDropTrackGraph.anyPlatformAnimating(mc.level)) return;
        CoasterCarPath.CarFrame cf = entity.effectiveCurrentFrame();
        if (cf == null) return;
        DropTrackRecord rec = ClientDropTrackGraph.byBranch(cf.connection());
        if (rec == null) return;
        // If the block entity is absent or of another type, no lift is applied.
        if (mc.level.getBlockEntity(rec.nearPlatform()) instanceof TrackAnchorBlockEntity be) {
            double desiredY = TrackAnchorBlockEntity.splinePointAnimated(
                    rec.nearPlatform(), be, partialTick).y;
            double basePosY = Mth.lerp(partialTick, entity.yo, entity.getY());
            // Only a vertical offset; X and Z follow the car's own interpolated position.
            pose.translate(0, desiredY - basePosY, 0);
        }
    }

    /** Rotation of a spinning part by {@code deg} about the given axis; the Y axis is negated. */
    private static Quaternionf spinModelRotation(CartDesign.Axis axis, float deg) {
        float rad = (float) Math.toRadians(deg);
        return switch (axis) {
            case X -> new Quaternionf().rotateX(rad);
            case Y -> new Quaternionf().rotateY(-rad);
            case Z -> new Quaternionf().rotateZ(rad);
        };
    }

}
