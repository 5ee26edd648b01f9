/*
 * After vanilla collide has clipped an entity's movement against blocks, the result is clipped
 * again against capsules through StructureCollisionHandler. The returned motion is replaced only
 * when the handler gives back a different Vec3 instance.
 */
package com.privovo.mccoasters.mixin;

import com.privovo.mccoasters.collision.StructureCollisionHandler;
import com.privovo.mccoasters.entity.CoasterCarEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCollideMixin {

    @Inject(
        method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
        at = @At("RETURN"),
        cancellable = true
    )
    private void mccoasters$clipMotionAgainstCapsules(Vec3 movement,
                                                       CallbackInfoReturnable<Vec3> cir) {
        // The cast goes through Object because the mixin class is not a subtype of Entity at
        // compile time.
        Entity self = (Entity)(Object)this;
        // Coaster cars are skipped here.
        if (self instanceof CoasterCarEntity) return;
        // Entities without physics pass through unobstructed.
        if (self.noPhysics) return;
        Vec3 vanillaClipped = cir.getReturnValue();
        // A null or practically zero motion (squared length below 1e-12) has nothing to clip, so
        // the capsule check is skipped.
        if (vanillaClipped == null || vanillaClipped.lengthSqr() < 1e-12) return;
        Vec3 furtherClipped = StructureCollisionHandler.clipMotionAgainstCapsules(self, vanillaClipped);
        // This is a reference comparison: returning the same instance means the capsules did not
        // change the motion.
        if (furtherClipped != vanillaClipped) {
            cir.setReturnValue(furtherClipped);
        }
    }
}
