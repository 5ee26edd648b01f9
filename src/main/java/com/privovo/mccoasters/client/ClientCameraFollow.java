package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CoasterCarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Turns a riding player's look with the car each tick, so the mouse-look offset relative to the
 * car (which the ride camera applies) stays put through turns and pitch changes.
 */
public final class ClientCameraFollow {

    private static Entity lastCar;
    private static float lastYaw, lastPitch;

    private ClientCameraFollow() {}

    public static void onClientTickPost() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !(p.getVehicle() instanceof CoasterCarEntity car)) {
            lastCar = null;
            return;
        }
        // The first tick on a car only records its heading.
        if (car == lastCar) {
            p.setYRot(p.getYRot() + Mth.wrapDegrees(car.getYRot() - lastYaw));
            // Pitch stays within the player's own look range, as mouse turning keeps it.
            p.setXRot(Mth.clamp(p.getXRot() + car.getXRot() - lastPitch, -90f, 90f));
        }
        lastCar = car;
        lastYaw = car.getYRot();
        lastPitch = car.getXRot();
    }
}
