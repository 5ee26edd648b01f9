package com.privovo.mccoasters.client;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * A {@link Camera} that can be placed at an arbitrary position and rotation instead of following
 * the focus entity's view.
 */
public final class PhotoCamera extends Camera {

    /** Runs the camera setup against {@code level} / {@code focus}, then places the camera at {@code pos}
     *  facing {@code yaw}/{@code pitch}. */
    public void aim(BlockGetter level, Entity focus, Vec3 pos, float yaw, float pitch, float partialTick) {
        // Detached (third-person style) setup, not mirrored.
        setup(level, focus, true, false, partialTick);
        setPosition(pos);                  // after setup(), which would otherwise overwrite it
        // setup() also sets the rotation from the focus entity, so this too must come after it.
        setRotation(yaw, pitch);
    }
}
