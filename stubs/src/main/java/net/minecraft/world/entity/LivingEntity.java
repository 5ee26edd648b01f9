// Stand-in for the host class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity with health, hands and movement input (zza forward, xxa sideways). */
public abstract class LivingEntity extends Entity {
    public float xxa, yya, zza;
    public float yBodyRot, yHeadRot;
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && !isDeadOrDying(); }

    /** Takes the damage off the health (server only); a mob that dies is removed, a player stays dead. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        setHealth(getHealth() - amount);
        if (isDeadOrDying() && !(this instanceof Player)) remove(RemovalReason.KILLED);
        return true;
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);
    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public List<Pose> getDismountPoses() { return List.of(Pose.STANDING); }

    /** The entity's box in a pose, around the origin. */
    public AABB getLocalBoundsForPose(Pose pose) {
        double hw = getBbWidth() / 2.0;
        double h = pose == Pose.CROUCHING ? getBbHeight() * 0.83 : getBbHeight();
        return new AABB(-hw, 0, -hw, hw, h, hw);
    }

    /** Getting off puts the rider where the vehicle says. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide) {
            Vec3 spot = vehicle.getDismountLocationForPassenger(this);
            teleportTo(spot.x, spot.y, spot.z);
        }
    }
}
