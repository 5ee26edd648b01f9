// Stand-in for the host class net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The view point: a position and a rotation. With yaw 0 the camera looks along +Z and yaw 90 along -X
 * (the entities' convention); pitch 90 looks down. forwards/up/left are the rotated -Z, +Y and -X axes.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);
    private float xRot;
    private float yRot;
    private boolean detached;
    private Entity entity;

    /** Places the camera at the entity's eyes (interpolated), looking its way; detached moves it 4 blocks back. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getYRot() + (mirror ? 180f : 0f), mirror ? -entity.getXRot() : entity.getXRot());
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        if (detached) {
            setPosition(position.x - forwards.x * 4.0, position.y - forwards.y * 4.0, position.z - forwards.z * 4.0);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0f);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.toRadians(180f - yRot), (float) Math.toRadians(-xRot), (float) Math.toRadians(-roll));
        new Vector3f(0f, 0f, -1f).rotate(rotation, forwards);
        new Vector3f(0f, 1f, 0f).rotate(rotation, up);
        new Vector3f(-1f, 0f, 0f).rotate(rotation, left);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public Entity getEntity() {
        return entity;
    }
}
