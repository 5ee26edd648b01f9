/*
 * Shows one ride's stats from a RideStatsDto and keeps them current while the screen is open. Each
 * tick counts toward a poll, and every fifth tick sends a RequestRideStatsPacket for the anchor.
 * update swaps in a new DTO, which the next render draws. render lays out two fixed columns
 * measured from the screen centre, and each line is drawn by row, which returns the next y so rows
 * stack without separate offset bookkeeping.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.RequestRideStatsPacket;
import com.privovo.mccoasters.network.RideStatsDto;
import com.privovo.mccoasters.track.MeasuredStats;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Display of {@link RideStatsDto} in two columns: layout and element counts
 * on the left, measured performance values (ride time, top speed, g, airtime)
 * on the right. Display only; the stats are re-requested while open.
 */
public class RideTrackerScreen extends Screen {
    private static final int POLL_INTERVAL_TICKS = 5;          // re-request stats every 5 ticks

    /**
     * Opaque ARGB colours, used for stat labels, stat values and section headers in turn.
     */
    private static final int LABEL = 0xFFB8B8B8;
    private static final int VALUE = 0xFFFFFFFF;
    private static final int HEADER = 0xFFFFE08A;
    /**
     * Horizontal gap from a row's label to its value, so the left column's values start at cx - 70
     * and the right column's at cx + 84.
     */
    private static final int VALUE_DX = 88;

    /**
     * Stored immutable, so a mutable position passed in cannot later move the anchor that tick
     * polls.
     */
    private final BlockPos anchor;
    private RideStatsDto dto;
    /**
     * Ticks since the last request, reset to 0 each time one is sent.
     */
    private int pollTimer;

    public RideTrackerScreen(BlockPos anchor, RideStatsDto dto) {
        super(Component.translatable("mccoasters.ride_tracker.title"));
        this.anchor = anchor.immutable();
        this.dto = dto;
    }

    public BlockPos anchor() {
        return anchor;
    }

    /** Replaces the displayed stats. */
    public void update(RideStatsDto fresh) {
        // Takes effect on the next frame, because render reads dto every time and no widget holds
        // stat text.
        this.dto = fresh;
    }

    @Override
    protected void init() {
        // The only widget, re-added on every init and centred 28 pixels above the bottom edge.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    @Override
    public void tick() {
        // Pre-increment means the first request goes out on the fifth tick after opening: counts
        // 1, 2, 3, 4, then 5 sends and resets to 0.
        if (++pollTimer >= POLL_INTERVAL_TICKS) {
            pollTimer = 0;
            PacketDistributor.sendToServer(new RequestRideStatsPacket(anchor));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player game running, so the ride can move and the polled stats can change
        // while the screen is open.
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Inherited background and the Done button are drawn first, so all text below lands on top
        // of them.
        super.render(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        g.drawCenteredString(font, title, cx, 18, 0xFFFFFFFF);

        int top = 44;
        int step = 13;
        // Columns start 158 and 4 pixels left of centre, giving each column 154 pixels for a label
        // and its value.
        int leftX = cx - 158;
        int rightX = cx - 4;

        // LAYOUT column
        int y = top;
        g.drawString(font, Component.translatable("mccoasters.ride_tracker.section.layout"), leftX, y, HEADER, false);
        y += step + 3;
        y = row(g, leftX, y, step, "anchors", Integer.toString(dto.anchors()));
        y = row(g, leftX, y, step, "length", String.format("%.1f m", dto.lengthMeters()));
        y = row(g, leftX, y, step, "lift_hills", Integer.toString(dto.liftAnchors()));
        y = row(g, leftX, y, step, "launches", Integer.toString(dto.launchAnchors()));
        y = row(g, leftX, y, step, "brakes", Integer.toString(dto.brakeAnchors()));
        y = row(g, leftX, y, step, "switches", Integer.toString(dto.switches()));
        y = row(g, leftX, y, step, "drop_tracks", Integer.toString(dto.dropTracks()));
        y = row(g, leftX, y, step, "tilt_tracks", Integer.toString(dto.tiltTracks()));
        // Four extra pixels separate the layout rows from the elements header, and each header
        // gets step + 3 below it.
        y += 4;
        g.drawString(font, Component.translatable("mccoasters.ride_tracker.section.elements"), leftX, y, HEADER, false);
        y += step + 3;
        // Drops show the tallest drop height next to the count.
        String dropsVal = dto.drops() > 0
                ? String.format("%d  (tallest %.1f m)", dto.drops(), dto.tallestDropMeters())
                : "0";
        // Example: 3 drops with a tallest drop of 12.46 m reads "3  (tallest 12.5 m)", and with no
        // drops only "0" is shown.
        y = row(g, leftX, y, step, "drops", dropsVal);
        y = row(g, leftX, y, step, "airtime_hills", Integer.toString(dto.airtimeHills()));
        y = row(g, leftX, y, step, "helices", Integer.toString(dto.helices()));
        y = row(g, leftX, y, step, "inversions", Integer.toString(dto.inversions()));

        // PERFORMANCE column
        int py = top;
        g.drawString(font, Component.translatable("mccoasters.ride_tracker.section.performance"), rightX, py, HEADER, false);
        py += step + 3;
        // Until the ride is measured, only a placeholder line appears and dyn() is never read.
        if (!dto.measured()) {
            g.drawString(font, Component.translatable("mccoasters.ride_tracker.unmeasured"), rightX, py, LABEL, false);
        } else {
            MeasuredStats m = dto.dyn();
            // Converts m/s to km/h: 12.5 m/s shows as "12.5 m/s (45 km/h)".
            float topKmh = m.topSpeed() * 3.6f;
            // Lateral g is reduced to one magnitude, the larger side: a max of 0.8 and a min of
            // -1.2 show 1.20 g.
            float latPeak = Math.max(Math.abs(m.gLatMax()), Math.abs(m.gLatMin()));
            py = row(g, rightX, py, step, "ride_time", formatRideTime(m.rideTimeSeconds(), dto.rideTiming()));
            py = row(g, rightX, py, step, "top_speed", String.format("%.1f m/s (%.0f km/h)", m.topSpeed(), topKmh));
            py = row(g, rightX, py, step, "g_vertical_max", String.format("+%.2f g", m.gVertMax()));
            py = row(g, rightX, py, step, "g_airtime", String.format("%.2f g", m.gVertMin()));
            py = row(g, rightX, py, step, "g_lateral", String.format("%.2f g", latPeak));
            // Clamped so acceleration never shows below zero and braking never above it: a
            // gLongMax of -0.2 shows +0.00 g, and a gLongMin of 0.3 shows 0.00 g.
            py = row(g, rightX, py, step, "g_accel", String.format("+%.2f g", Math.max(0, m.gLongMax())));
            py = row(g, rightX, py, step, "g_brake", String.format("%.2f g", Math.min(0, m.gLongMin())));
            py = row(g, rightX, py, step, "total_airtime", String.format("%.1f s", m.totalAirtimeSeconds()));
        }
    }

    /**
     * Ride-time text as {@code m:ss}, or "—" when the ride is not timing and
     * no time has been recorded.
     */
    private static String formatRideTime(float seconds, boolean timing) {
        // A dash appears only when the ride is not timing and has no positive time, so a ride that
        // is timing at 0 s shows 0:00.
        if (!timing && seconds <= 0.0f) {
            return "—";
        }
        // Negative input counts as 0 and the fraction is dropped: 125.7 s becomes 125, shown as
        // 2:05.
        int total = (int) Math.floor(Math.max(0.0f, seconds));
        return String.format("%d:%02d", total / 60, total % 60);
    }

    /**
     * Label key is built from the stat key, so each key passed here needs a matching
     * mccoasters.ride_tracker.stat.* translation, and the returned y + step positions the next
     * row.
     */
    private int row(GuiGraphics g, int x, int y, int step, String key, String value) {
        g.drawString(font, Component.translatable("mccoasters.ride_tracker.stat." + key), x, y, LABEL, false);
        g.drawString(font, value, x + VALUE_DX, y, VALUE, false);
        return y + step;
    }
}
