/*
 * Overrides the first-person camera orientation while the player rides a wrecked car or a coaster
 * car, running after vanilla has applied the player's own yaw and pitch. The vehicle's orientation
 * is combined with the player's look angles measured relative to that vehicle. The result is
 * written into the shadowed rotation quaternion, and the forwards, up and left vectors are rebuilt
 * from it so the basis matches the new rotation.
 */
package com.privovo.mccoasters.mixin;

import com.privovo.mccoasters.client.CoasterCameraState;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.WreckedCarEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    // ===== Shadowed camera state =====
    // Overwritten directly to replace the camera's rotation and basis vectors.
    @Shadow private Quaternionf rotation;
    /**
     * These three vectors are derived from rotation, so each override below must recompute all of
     * them after setting it.
     */
    @Shadow private Vector3f forwards;
    @Shadow private Vector3f up;
    @Shadow private Vector3f left;
    
    /**
     * Detached is true for third-person views, which keep the vanilla orientation.
     */
    @Shadow private boolean detached;
    @Shadow private Entity entity;

    /**
     * At TAIL, vanilla has already set rotation and its basis vectors, so the assignments below
     * replace them rather than being overwritten.
     */
    @Inject(
            method = "setRotation(FFF)V",
            at = @At("TAIL")
    )
    private void mccoasters$overrideForRidingCart(
            float yRot,
            float xRot,
            float roll,
            CallbackInfo ci
    ) {

        // Only override FP camera
        if (this.detached) return;

        // Players riding a wrecked car or a coaster car get the vehicle's orientation.
        if (this.entity instanceof Player p) {
            if (p.getVehicle() instanceof WreckedCarEntity wreck) {
                float pt = Minecraft.getInstance()
                    .getTimer().getGameTimeDeltaPartialTick(false);
                // The yaw offset from the vehicle is wrapped to [-180, 180) degrees. For example,
                // player yaw 170 and ride yaw -170 give -20 rather than 340.
                float mYaw = Mth.wrapDegrees(p.getYRot() - wreck.rideYaw(pt));
                float mPitch = p.getXRot() - wreck.ridePitch(pt);
                // The yaw is applied first and then the pitch, both in the wreck body's local
                // frame. They are negated to match the rotation convention used for rider
                // orientation below.
                Quaternionf camQ = new Quaternionf(wreck.bodyOrientation(pt))
                    .mul(new Quaternionf()
                        .rotateY((float) Math.toRadians(-mYaw))
                        .rotateX((float) Math.toRadians(-mPitch)));
                this.rotation.set(camQ);
                // The basis is the local -Z, +Y and -X axes rotated by the new orientation,
                // written into the existing vectors in place.
                new Vector3f(0f, 0f, -1f).rotate(this.rotation, this.forwards);
                new Vector3f(0f, 1f, 0f).rotate(this.rotation, this.up);
                new Vector3f(-1f, 0f, 0f).rotate(this.rotation, this.left);
                return;
            }
            if (p.getVehicle() instanceof CoasterCarEntity car) {

                float partial = Minecraft.getInstance()
                    .getTimer().getGameTimeDeltaPartialTick(false);

                // Base camera quaternion from cart track basis
                Quaternionf cartQ = CoasterCameraState.getCurrentCameraQuaternion(partial);
                // With no cart quaternion available, the vanilla rotation from this call is left
                // as it is.
                if (cartQ == null) return;

                // Mouse-look delta relative to the cart
                float mouseYaw = Mth.wrapDegrees(p.getYRot() - car.getYRot());
                float mousePitch = p.getXRot() - car.getXRot();

                // Per-seat spin: compensate the mouse yaw by the seat's spin
                // rate and apply the seat's spin quaternion on top of the
                // cart orientation.
                int seatIdx = car.seatIndexOf(p.getUUID());
                float rate = car.seatSpinRate(seatIdx);
                // The yaw is reduced by the seat's spin rate scaled by the partial tick before the
                // seat spin quaternion is applied.
                mouseYaw -= rate * partial;
                Quaternionf seatSpin = car.seatSpinQuaternion(seatIdx, partial);
                Quaternionf rideQ = (seatSpin == null)
                    ? cartQ
                    : new Quaternionf(cartQ).mul(seatSpin);

                // Apply mouse-look in rider orientation (yaw = -rotY, pitch = -rotX).
                Quaternionf offset = new Quaternionf()
                    .rotateY((float) Math.toRadians(-mouseYaw))
                    .rotateX((float) Math.toRadians(-mousePitch));

                // Multiplying on the right applies the mouse-look offset in the rider's frame,
                // after the cart and seat rotations.
                Quaternionf cameraQ = new Quaternionf(rideQ).mul(offset);

                this.rotation.set(cameraQ);

                new Vector3f(0f, 0f, -1f).rotate(this.rotation, this.forwards);
                new Vector3f(0f, 1f, 0f).rotate(this.rotation, this.up);
                new Vector3f(-1f, 0f, 0f).rotate(this.rotation, this.left);
                return;
            }
        }
    }

}
