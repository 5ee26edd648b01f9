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

    /** The car seen last tick, compared by identity to notice a new ride. */
    private static Entity lastCar;
    private static float lastYaw, lastPitch;

    private ClientCameraFollow() {}

    /** Called after each client tick (through ClientSetup). */
    public static void onClientTickPost() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Off a car the record is dropped, so the next ride starts fresh.
        if (p == null || !(p.getVehicle() instanceof CoasterCarEntity car)) {
            lastCar = null;
            return;
        }
        // The first tick on a car only records its heading.
        if (car == lastCar) {
            // Wrapped, so a car turning from 179 to -179 turns the player by 2 degrees, not -358.
            p.setYRot(p.getYRot() + Mth.wrapDegrees(car.getYRot() - lastYaw));
            // Pitch stays within the player's own look range, as mouse turning keeps it.
            p.setXRot(Mth.clamp(p.getXRot() + car.getXRot() - lastPitch, -90f, 90f));
        }
        lastCar = car;
        lastYaw = car.getYRot();
        lastPitch = car.getXRot();
    }
}
