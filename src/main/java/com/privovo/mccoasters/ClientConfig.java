/*
 * Defines two client options, ride camera smoothing and the smoothing of server position
 * corrections, each limited to 0..1 with defaults 0.3 and 0.5. Both are built into one spec, and
 * their values are copied into public static fields when a config event for that spec arrives.
 * Readers use those fields, which hold 0.0 until the first matching event.
 */
package com.privovo.mccoasters;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.DoubleValue RIDE_CAMERA_SMOOTHING = BUILDER
            .comment(
                    "Ride camera smoothing (0..1). 0 = camera locked to the car (snappiest,",
                    "no lag). Higher values low-pass the ride camera so it eases toward the",
                    "car's orientation, trading a little lag for a smoother feel through banks",
                    "and inversions. Frame-rate independent; affects only the camera, never the",
                    "car body. Default 0.3."
            )
            .defineInRange("rideCameraSmoothing", 0.3, 0.0, 1.0);

    private static final ModConfigSpec.DoubleValue RECONCILE_SMOOTHING = BUILDER
            .comment(
                    "Smoothing applied when the server corrects a car's position (0..1).",
                    "0 = snap straight to the corrected position, the historical behaviour.",
                    "Higher values ease the last bit of the correction out over a few ticks, so",
                    "a dropped packet on a laggy connection shows as a slight drift instead of a",
                    "visible jerk backwards. Purely visual: it offsets only the RENDERED",
                    "position, never the physics, the rest of the train's spacing, or collision.",
                    "A large correction (a re-routed switch, a teleport) always snaps.",
                    "Irrelevant in single-player, which gets an update every tick. Default 0.5."
            )
            .defineInRange("reconcileSmoothing", 0.5, 0.0, 1.0);

    /**
     * Static initializers run top to bottom, so building here, after both defineInRange calls,
     * makes the spec include both values.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    public static double rideCameraSmoothing;
    public static double reconcileSmoothing;

    static void onLoad(ModConfigEvent event) {
        // Events for any other spec are ignored, so only this spec's events copy the values.
        if (event.getConfig().getSpec() != SPEC) return;
        rideCameraSmoothing = RIDE_CAMERA_SMOOTHING.get();
        reconcileSmoothing = RECONCILE_SMOOTHING.get();
    }
}
