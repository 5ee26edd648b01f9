package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackGauge;

import net.minecraft.network.chat.Component;

/**
 * Gauge axis of the Structure Config: cycles the gauge while the current
 * <em>style</em> is kept; specials have no gauge and stay as they are.
 * A recycled button calls {@link #next} to advance and {@link #label} to redraw.
 */
public final class StructureGauge {
    /** The physical-width cycle. */
    private static final TrackGauge[] CYCLE = {TrackGauge.NARROW, TrackGauge.MEDIUM, TrackGauge.WIDE};

    private StructureGauge() {}

    /** The next {@code CoasterType} on the gauge cycle from {@code current}, keeping its style. */
    public static CoasterType next(CoasterType current) {
        // Specials have no gauge, so they come back unchanged.
        if (current.isSpecial()) return current;
        TrackGauge g = current.gauge();
        // Narrow goes to medium, medium to wide, and wide back to narrow.
        for (int i = 0; i < CYCLE.length; i++) {
            if (CYCLE[i].equals(g)) return current.withGauge(CYCLE[(i + 1) % CYCLE.length]);
        }
        // A gauge outside the cycle restarts at narrow.
        return current.withGauge(TrackGauge.NARROW);
    }

    /** Current gauge for the button face ("Gauge: Narrow", or "Gauge: —" for a special). */
    public static Component label(CoasterType type) {
        Component g = type.isSpecial()
                ? Component.literal("—")
                : Component.translatable("mccoasters.gauge." + shortName(type));
        return Component.translatable("mccoasters.structure_config.gauge_label", g);
    }

    private static String shortName(CoasterType type) {
        TrackGauge g = type.gauge();
        if (g.equals(TrackGauge.MEDIUM)) return "medium";
        if (g.equals(TrackGauge.WIDE)) return "wide";
        // Any gauge other than medium or wide is labelled narrow.
        return "narrow";
    }
}
