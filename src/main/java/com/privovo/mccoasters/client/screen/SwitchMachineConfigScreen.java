package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.SetSwitchConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SwitchGeometry;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRoute;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Switch Machine setup modal: track route, throw speed, backing up, leg length,
 * each leg's bow, gauge and style. On Done it sends a {@link SetSwitchConfigPacket}
 * if anything changed.
 */
public class SwitchMachineConfigScreen extends Screen {
    /** Fast/slow throw speed, as a total transition duration in server ticks (the
     * carriage slides a fixed 3-block distance, so speed = distance / time). */
    private static final int MIN_DURATION = 2;
    private static final int MAX_DURATION = 60;
    private static final float SLIDE_BLOCKS = 3.0f;
    /** Slider endpoints in blocks/sec. */
    private static final float MIN_SPEED = 1.0f;   // 60 ticks
    /**
     * Duration = 3 × 20 / speed, so 1 block/sec is 60 ticks and 10 is 6 ticks. Durations of 2 to 5
     * ticks can be passed in, but the slider cannot produce them.
     */
    private static final float MAX_SPEED = 10.0f;  // 6 ticks

    private final BlockPos targetPos;
    private final SwitchRoute initialRoute;
    private final int initialDuration;
    private final boolean initialReversed;
    private final CoasterType initialGauge;
    private final int initialLength;
    private final int initialLatA;
    private final int initialLatB;

    private SwitchRoute selectedRoute;
    private int durationTicks;
    private boolean reversed;
    private CoasterType selectedGauge;
    private int length; // the diverging leg's unit span
    // Per-leg lateral offset: each diverging leg's end aim, -4..4. 0 = straight on
    // the oblique; ±n bows that leg right/left by n lanes.
    private int latA;
    private int latB;

    private Button routeButton;
    private Button reverseButton;
    private Button gaugeButton;
    private Button styleButton;
    private LengthSlider lengthSlider;
    private LegSlider legASlider;
    private LegSlider legBSlider;
    private Button doneButton;

    public SwitchMachineConfigScreen(BlockPos targetPos, SwitchRoute route, int durationTicks,
                                     boolean reversed, CoasterType gauge, int length, int latA, int latB) {
        super(Component.translatable("mccoasters.switch_config.title"));
        this.targetPos = targetPos.immutable();
        this.initialRoute = route;
        this.initialDuration = durationTicks;
        this.initialReversed = reversed;
        // Holds the whole CoasterType, gauge and style, so cycling either one counts as a change.
        this.initialGauge = gauge;
        // Clamped before being stored as the baseline, so a value the clamp alters does not by
        // itself count as a change on Done.
        this.initialLength = SwitchRecord.clampLength(length);
        this.selectedRoute = route;
        this.durationTicks = durationTicks;
        this.reversed = reversed;
        this.selectedGauge = gauge;
        this.length = this.initialLength;
        this.initialLatA = SwitchGeometry.clampLat(latA);
        this.initialLatB = SwitchGeometry.clampLat(latB);
        this.latA = this.initialLatA;
        this.latB = this.initialLatB;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int rowH = 24;
        int top = this.height / 2 - 86;

        this.routeButton = Button.builder(routeLabel(), b -> toggleRoute())
                .bounds(cx - 100, top, 200, 20).build();
        this.addRenderableWidget(this.routeButton);

        this.addRenderableWidget(new SpeedSlider(cx - 100, top + rowH, 200, 20));

        this.reverseButton = Button.builder(reverseLabel(), b -> toggleReverse())
                .bounds(cx - 100, top + rowH * 2, 200, 20).build();
        this.addRenderableWidget(this.reverseButton);

        // Diverging-leg length + each leg's bow.
        this.lengthSlider = new LengthSlider(cx - 100, top + rowH * 3, 200, 20);
        this.addRenderableWidget(this.lengthSlider);

        // Each leg slider is 98 wide with a 4-pixel gap, so the two fit the 200-pixel column.
        this.legASlider = new LegSlider(cx - 100, top + rowH * 4, 98, 20, true);
        this.addRenderableWidget(this.legASlider);
        this.legBSlider = new LegSlider(cx + 2, top + rowH * 4, 98, 20, false);
        this.addRenderableWidget(this.legBSlider);

        this.gaugeButton = Button.builder(StructureGauge.label(this.selectedGauge), b -> cycleGauge())
                .bounds(cx - 100, top + rowH * 5, 98, 20).build();
        this.addRenderableWidget(this.gaugeButton);
        // Style of the switch body, next to the gauge.
        this.styleButton = Button.builder(StructureStyle.label(this.selectedGauge), b -> cycleStyle())
                .bounds(cx + 2, top + rowH * 5, 98, 20).build();
        this.addRenderableWidget(this.styleButton);

        int bottom = top + rowH * 6 + 14;
        this.doneButton = Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build();
        this.addRenderableWidget(this.doneButton);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> this.onClose())
                .bounds(cx + 2, bottom, 100, 20).build());

        // Sets Done's enabled state for the legs passed in, which may already be equal.
        refreshLegs();
    }

    /** Guard: the two legs must not aim the same way; while they do, Done is
     * disabled and a warning is shown. Re-checked whenever a leg or the gauge changes. */
    private boolean legsEqual() {
        return latA == latB;
    }

    private void refreshLegs() {
        // The null checks let this run before init has built the widgets.
        if (this.legASlider != null) this.legASlider.refresh();
        if (this.legBSlider != null) this.legBSlider.refresh();
        if (this.doneButton != null) this.doneButton.active = !legsEqual();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (legsEqual()) {
            Component warn = Component.translatable("mccoasters.switch_config.legs_equal");
            g.drawCenteredString(this.font, warn, this.width / 2,
                    this.height / 2 - 86 + 24 * 6 + 2, 0xFFFF5555);
        }
    }

    private Component routeLabel() {
        String key = this.selectedRoute == SwitchRoute.A
                ? "mccoasters.switch.route.a" : "mccoasters.switch.route.b";
        return Component.translatable("mccoasters.switch_config.route_label",
                Component.translatable(key));
    }

    private Component reverseLabel() {
        return Component.translatable("mccoasters.switch_config.reverse_label",
                CommonComponents.optionStatus(this.reversed));
    }

    private void toggleRoute() {
        this.selectedRoute = this.selectedRoute.opposite();
        this.routeButton.setMessage(routeLabel());
    }

    private void toggleReverse() {
        this.reversed = !this.reversed;
        this.reverseButton.setMessage(reverseLabel());
    }

    /** Widen/narrow the gauge. The effective leg length and leg angles depend on
     * the gauge, so refresh the length and leg sliders' readouts. */
    private void cycleGauge() {
        this.selectedGauge = StructureGauge.next(this.selectedGauge);
        this.gaugeButton.setMessage(StructureGauge.label(this.selectedGauge));
        if (this.lengthSlider != null) this.lengthSlider.refresh();
        refreshLegs();
    }

    /** Swap the body's structural style. */
    private void cycleStyle() {
        // The style cycle also rewrites selectedGauge, since one CoasterType carries both gauge
        // and style.
        this.selectedGauge = StructureStyle.next(this.selectedGauge);
        this.styleButton.setMessage(StructureStyle.label(this.selectedGauge));
    }

    /** Send the config if anything changed, and close. */
    private void commitAndClose() {
        // Never send equal legs (the button is already gated).
        if (legsEqual()) return;
        boolean changed = this.selectedRoute != this.initialRoute
                || this.durationTicks != this.initialDuration
                || this.reversed != this.initialReversed
                || this.selectedGauge != this.initialGauge
                || this.length != this.initialLength
                || this.latA != this.initialLatA
                || this.latB != this.initialLatB;
        if (changed) {
            PacketDistributor.sendToServer(new SetSwitchConfigPacket(
                    this.targetPos, this.selectedRoute, this.durationTicks, this.reversed,
                    this.selectedGauge, this.length, this.latA, this.latB));
        }
        this.onClose();
    }

    /** blocks/sec for a duration (60 ticks = 3 sec for 3 blocks → 1 block/sec). */
    private static float speedFromDuration(int ticks) {
        // The floor of 1 tick avoids division by zero, so 0 or negative ticks read as 60
        // blocks/sec. 20 ticks give 3.0 blocks/sec.
        return SLIDE_BLOCKS * 20.0f / Math.max(1, ticks);
    }

    /** Duration for a blocks/sec speed, clamped to the valid range. */
    private static int durationFromSpeed(float speed) {
        // The 0.1 floor caps d at 600 before the clamp. A speed of 4.0 gives 15 ticks; 7.0 gives
        // round(8.57) = 9.
        int d = Math.round(SLIDE_BLOCKS * 20.0f / Math.max(0.1f, speed));
        return Math.max(MIN_DURATION, Math.min(MAX_DURATION, d));
    }

    /** Leg-length slider: the diverging leg's unit span (shared by both legs). */
    private final class LengthSlider extends AbstractSliderButton {
        private static final int RANGE = 10;
        LengthSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (SwitchMachineConfigScreen.this.length - 2) / (double) RANGE);
            this.updateMessage();
        }

        void refresh() { this.updateMessage(); }

        @Override
        protected void updateMessage() {
            // Show the effective length for the current gauge, not the raw setting.
            int effective = SwitchGeometry.legLen(
                    SwitchMachineConfigScreen.this.selectedGauge.gauge(),
                    SwitchMachineConfigScreen.this.length);
            setMessage(Component.translatable("mccoasters.switch_config.length_label", effective));
        }

        @Override
        protected void applyValue() {
            // The slider yields 2..12 in whole steps before clampLength.
            SwitchMachineConfigScreen.this.length =
                    SwitchRecord.clampLength(
                            (int) Math.round(this.value * RANGE) + 2);
            // The leg angles depend on the length, so refresh their readouts.
            SwitchMachineConfigScreen.this.refreshLegs();
        }
    }

    /** One diverging leg's bow slider: a lateral offset of -4..4 lanes. 0 is the
     * straight oblique; otherwise the label shows the side and the resulting angle
     * for the active gauge and length. */
    private final class LegSlider extends AbstractSliderButton {
        private static final int RANGE = 8;
        private final boolean isLegA;
        LegSlider(int x, int y, int w, int h, boolean isLegA) {
            // Subtracting -4 shifts -4..4 to 0..8, then dividing by 8 gives 0..1; a lat of 2
            // starts at 0.75.
            super(x, y, w, h, Component.empty(),
                    ((isLegA ? SwitchMachineConfigScreen.this.latA
                            : SwitchMachineConfigScreen.this.latB) - -4)
                            / (double) RANGE);
            this.isLegA = isLegA;
            this.updateMessage();
        }

        void refresh() { this.updateMessage(); }

        @Override
        protected void updateMessage() {
            int lat = isLegA ? SwitchMachineConfigScreen.this.latA : SwitchMachineConfigScreen.this.latB;
            Component leg = Component.translatable(
                    isLegA ? "mccoasters.switch.route.a" : "mccoasters.switch.route.b");
            if (lat == 0) {
                // Straight on the oblique.
                setMessage(Component.translatable("mccoasters.switch_config.leg_straight", leg));
                return;
            }
            // Rounded to a whole degree.
            float deg = SwitchGeometry.legAngleDeg(
                    SwitchMachineConfigScreen.this.selectedGauge.gauge(),
                    SwitchMachineConfigScreen.this.length, lat);
            Component side = Component.translatable(lat > 0
                    ? "mccoasters.switch_config.leg_right" : "mccoasters.switch_config.leg_left");
            setMessage(Component.translatable("mccoasters.switch_config.leg_label",
                    leg, side, String.format("%.0f", deg)));
        }

        @Override
        protected void applyValue() {
            // value 0→-4, 1→4 in whole-lane steps.
            int lat = SwitchGeometry.clampLat((int) Math.round(this.value * RANGE) - 4);
            if (isLegA) SwitchMachineConfigScreen.this.latA = lat;
            else SwitchMachineConfigScreen.this.latB = lat;
            // Refreshes both legs and Done, because equality depends on the pair.
            SwitchMachineConfigScreen.this.refreshLegs();
        }
    }

    /** Fast ↔ slow travel, as a blocks/sec speed (drives the transition duration). */
    private final class SpeedSlider extends AbstractSliderButton {
        SpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    Math.max(0.0, Math.min(1.0,
                            (speedFromDuration(SwitchMachineConfigScreen.this.durationTicks) - MIN_SPEED)
                                    / (MAX_SPEED - MIN_SPEED))));
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            float speed = speedFromDuration(SwitchMachineConfigScreen.this.durationTicks);
            setMessage(Component.translatable("mccoasters.switch_config.speed_label",
                    String.format("%.1f", speed)));
        }

        @Override
        protected void applyValue() {
            // Speed 1..10 maps to 60..6 ticks. A value of 0.5 gives 5.5 blocks/sec and round(10.9)
            // = 11 ticks, and the label then shows 60 / 11 = 5.5.
            SwitchMachineConfigScreen.this.durationTicks =
                    durationFromSpeed(MIN_SPEED + (float) this.value * (MAX_SPEED - MIN_SPEED));
        }
    }
}
