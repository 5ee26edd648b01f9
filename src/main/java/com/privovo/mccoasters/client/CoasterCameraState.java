package com.privovo.mccoasters.client;

import com.privovo.mccoasters.ClientConfig;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;

/**
 * Shared client-side camera quaternion for a player riding a coaster car,
 * smoothed over time and kept as static state so every reader sees the same value.
 */
public final class CoasterCameraState {

    // Smoothing time constant in seconds at full smoothing; the configured
    // smoothing value scales it.
    private static final double TAU_MAX_SECONDS = 0.3;

    /**
     * Compared by identity to detect a vehicle swap.
     */
    private static net.minecraft.world.entity.Entity lastVehicle = null;
    private static final org.joml.Quaternionf smoothedQ = new org.joml.Quaternionf();
    private static boolean hasSmoothed = false;
    /**
     * Wall-clock nanoseconds rather than game ticks, so the smoothing rate does not depend on
     * frame rate.
     */
    private static long lastNanos = 0L;

    private CoasterCameraState() {}

    /**
     * @return the smoothed camera rotation for the car the local player rides, or
     *         {@code null} when the local player isn't riding a
     *         {@link com.privovo.mccoasters.entity.CoasterCarEntity}. Per-frame
     *         smoothing governed by {@link ClientConfig#rideCameraSmoothing}.
     */
    public static org.joml.Quaternionf getCurrentCameraQuaternion(float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null || !(player.getVehicle() instanceof CoasterCarEntity car)) {
            // Reset on mount-leave so the next ride starts with a fresh chain.
            hasSmoothed = false;
            lastVehicle = null;
            return null;
        }
        // Prefer the platform-lock pose when one applies; otherwise interpolate
        // the car's render orientation.
        CoasterCarPath.Pose livePose =
                AnimatedPlatformLock.poseFor(car, mc.level, partialTick);
        // Slerps from the previous to the current render orientation by partialTick, giving the
        // pose between two ticks.
        org.joml.Quaternionf target = livePose != null
                ? new org.joml.Quaternionf(livePose.orientation())
                : new org.joml.Quaternionf(car.prevRenderOrientation())
                        .slerp(car.renderOrientation(), partialTick)
                        .normalize();

        long now = System.nanoTime();
        // Vehicle swap or first frame: snap directly to target to avoid pulling
        // from a stale smoothedQ value left over from the previous vehicle.
        if (car != lastVehicle || !hasSmoothed) {
            lastVehicle = car;
            smoothedQ.set(target);
            hasSmoothed = true;
            lastNanos = now;
            return new org.joml.Quaternionf(smoothedQ);
        }

        double smoothing = ClientConfig.rideCameraSmoothing;
        // Non-positive smoothing also avoids a zero or negative tau in the exponent below.
        if (smoothing <= 0.0) {
            // No smoothing: follow the target directly.
            smoothedQ.set(target);
            lastNanos = now;
            return new org.joml.Quaternionf(smoothedQ);
        }

        double dtSec = (now - lastNanos) / 1.0e9;
        lastNanos = now;
        // Zero or negative elapsed time leaves the smoothed value unchanged.
        if (dtSec <= 0.0) return new org.joml.Quaternionf(smoothedQ);

        // Exponential convergence-to-target (first-order low-pass).
        double tau = smoothing * TAU_MAX_SECONDS;
        // Frame-rate-independent blend factor. With smoothing 1, tau = 0.3 s; at 60 fps dt ≈
        // 0.0167, so alpha = 1 - exp(-0.0556) ≈ 0.054. After 0.3 s the camera has closed about 63%
        // of the gap.
        float alpha = (float) (1.0 - Math.exp(-dtSec / tau));
        // Normalising each frame keeps float drift from de-normalising the stored quaternion.
        smoothedQ.slerp(target, alpha).normalize();
        return new org.joml.Quaternionf(smoothedQ);
    }

}
