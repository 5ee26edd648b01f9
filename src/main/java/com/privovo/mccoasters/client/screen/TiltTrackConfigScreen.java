/*
 * Lets the player edit a tilt-track block's settings on the client and sends them to the server in
 * one SetTiltTrackConfigPacket. The constructor stores each incoming value twice, as a baseline
 * and as live state. Six slider inner classes and three buttons write the live fields, and
 * commitAndClose compares them with the baseline so that Done sends a packet only when something
 * differs. The gauge and style buttons both rewrite the single selectedGauge value, which is what
 * the packet carries. Cancel closes without sending, so the edits are dropped.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.SetTiltTrackConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TiltTrackRecord;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The track-config screen for the Tilt Track. Edits every authorable
 * knob (length, tilt angle, tilt speed, ride feel, default state, rail gauge and style).
 */
public class TiltTrackConfigScreen extends Screen {

    private final BlockPos targetPos;

    // Baseline snapshot — the combined packet is only sent on Done if any value
    // differs from it.
    private final int initialLength;
    private final float initialAngle;
    private final float initialTiltSpeed;
    private final float initialAccel;
    private final float initialCruiseSpeed;
    private final float initialBrakeZone;
    private final boolean initialDefaultTilted;
    private final CoasterType initialGauge;

    // Live edited state.
    private int length;
    private float tiltAngle;
    private float tiltSpeed;
    private float accel;
    private float cruiseSpeed;
    private float brakeZone;
    private boolean defaultTilted; // false = flat, true = tilted
    /**
     * Carries both gauge and style: cycleGauge and cycleStyle each replace it with a new
     * CoasterType, and this one value goes into the packet.
     */
    private CoasterType selectedGauge;

    /**
     * Kept as fields so the click handlers can relabel them; init reassigns them each time it
     * runs.
     */
    private Button defaultStateButton;
    private Button gaugeButton;
    private Button styleButton;

    public TiltTrackConfigScreen(BlockPos targetPos, int length, float tiltAngle, float tiltSpeed,
                                  float accel, float cruiseSpeed, float brakeZone,
                                  boolean defaultTilted, CoasterType gauge) {
        super(Component.translatable("mccoasters.tilt_track_config.title"));
        // Stores the position as an immutable BlockPos, so the packet sent on Done names the block
        // the screen was opened for.
        this.targetPos = targetPos.immutable();
        this.initialLength = length;
        this.initialAngle = tiltAngle;
        this.initialTiltSpeed = tiltSpeed;
        this.initialAccel = accel;
        this.initialCruiseSpeed = cruiseSpeed;
        this.initialBrakeZone = brakeZone;
        this.initialDefaultTilted = defaultTilted;
        this.initialGauge = gauge;

        this.length = length;
        this.tiltAngle = tiltAngle;
        this.tiltSpeed = tiltSpeed;
        this.accel = accel;
        this.cruiseSpeed = cruiseSpeed;
        this.brakeZone = brakeZone;
        this.defaultTilted = defaultTilted;
        this.selectedGauge = gauge;
    }

    @Override
    protected void init() {
        // Rows are 24 px apart and eight rows sit above the Done/Cancel pair. With a height of
        // 240, top is 18, the sliders occupy y 18 to 138, the default-state button is at 162,
        // gauge/style at 186 and Done/Cancel at 218.
        int cx = width / 2;
        int rowH = 24;
        int top = height / 2 - 102;

        // Each slider takes its start position from the live field, not the baseline. If init runs
        // again, for example after a resize, the sliders show the edited values.
        addRenderableWidget(new LengthSlider(cx - 100, top, 200, 20));
        addRenderableWidget(new AngleSlider(cx - 100, top + rowH, 200, 20));
        addRenderableWidget(new TiltSpeedSlider(cx - 100, top + rowH * 2, 200, 20));
        addRenderableWidget(new AccelSlider(cx - 100, top + rowH * 3, 200, 20));
        addRenderableWidget(new CruiseSpeedSlider(cx - 100, top + rowH * 4, 200, 20));
        addRenderableWidget(new BrakeZoneSlider(cx - 100, top + rowH * 5, 200, 20));

        defaultStateButton = Button.builder(defaultStateLabel(), b -> toggleDefaultState())
                .bounds(cx - 100, top + rowH * 6, 200, 20).build();
        addRenderableWidget(defaultStateButton);

        // The gauge and style buttons are 98 px wide each with a 4 px gap, so together they span
        // the same 200 px as the rows above.
        gaugeButton = Button.builder(StructureGauge.label(selectedGauge), b -> cycleGauge())
                .bounds(cx - 100, top + rowH * 7, 98, 20).build();
        addRenderableWidget(gaugeButton);
        styleButton = Button.builder(StructureStyle.label(selectedGauge), b -> cycleStyle())
                .bounds(cx + 2, top + rowH * 7, 98, 20).build();
        addRenderableWidget(styleButton);

        int bottom = top + rowH * 8 + 8;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        // Cancel only closes the screen; nothing is sent, and the live values are thrown away with
        // the screen.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    private Component defaultStateLabel() {
        // The inner translatable state name is passed as an argument to the outer label key.
        String key = defaultTilted ? "mccoasters.tilt_track.state.tilted" : "mccoasters.tilt_track.state.flat";
        return Component.translatable("mccoasters.tilt_track_config.default_state_label", Component.translatable(key));
    }

    private void toggleDefaultState() {
        defaultTilted = !defaultTilted;
        defaultStateButton.setMessage(defaultStateLabel());
    }

    private void cycleGauge() {
        selectedGauge = StructureGauge.next(selectedGauge);
        gaugeButton.setMessage(StructureGauge.label(selectedGauge));
    }

    private void cycleStyle() {
        // Style cycling rewrites the same selectedGauge as cycleGauge. Only this button's label is
        // refreshed here.
        selectedGauge = StructureStyle.next(selectedGauge);
        styleButton.setMessage(StructureStyle.label(selectedGauge));
    }

    private void commitAndClose() {
        // The angle counts as changed only when it moves more than 0.5 degrees, so dragging 45.2
        // to 45.6 alone sends nothing. Cruise speed and brake zone use a 1e-4 tolerance, and all
        // other values are compared exactly.
        boolean changed = length != initialLength
            || Math.abs(tiltAngle - initialAngle) > 0.5f
            || tiltSpeed != initialTiltSpeed
            || accel != initialAccel
            || Math.abs(cruiseSpeed - initialCruiseSpeed) > 1e-4f
            || Math.abs(brakeZone - initialBrakeZone) > 1e-4f
            || defaultTilted != initialDefaultTilted
            || selectedGauge != initialGauge;
        if (changed) {
            // Every field is sent together, not only the ones that changed. The empty array fills
            // the method's trailing varargs parameter.
            PacketDistributor.sendToServer(new SetTiltTrackConfigPacket(
                targetPos, length, tiltAngle, tiltSpeed, accel, cruiseSpeed, brakeZone,
                defaultTilted, selectedGauge), new CustomPacketPayload[0]);
        }
        onClose();
    }

    /** Track length: integer 2..12. */
    private final class LengthSlider extends AbstractSliderButton {
        private static final int RANGE = 10;

        LengthSlider(int x, int y, int w, int h) {
            // Maps the length onto the slider's 0..1 position: a length of 7 gives (7 - 2) / 10 =
            // 0.5.
            super(x, y, w, h, Component.empty(), (length - 2) / (double) RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.length_label", length));
        }

        @Override
        protected void applyValue() {
            // Rounds to whole steps. A position of 0.47 gives round(4.7) + 2 = 7, and the result
            // then passes through TiltTrackRecord.clampLength.
            length = TiltTrackRecord.clampLength((int) Math.round(value * RANGE) + 2);
        }
    }

    /** Fixed tilt angle: 15..90 degrees. */
    private final class AngleSlider extends AbstractSliderButton {
        private static final float RANGE = 75.0F;

        AngleSlider(int x, int y, int w, int h) {
            // A 45-degree angle starts at (45 - 15) / 75 = 0.4.
            super(x, y, w, h, Component.empty(), (tiltAngle - 15.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.angle_label", String.format("%.0f", tiltAngle)));
        }

        @Override
        protected void applyValue() {
            // The inverse map is 0.4 * 75 + 15 = 45. The value is not rounded, so tiltAngle can
            // hold fractions even though the label shows whole degrees.
            tiltAngle = TiltTrackRecord.clampTiltAngle((float) (value * RANGE) + 15.0F);
        }
    }

    /** Tilt speed: 10..180. */
    private final class TiltSpeedSlider extends AbstractSliderButton {
        private static final float RANGE = 170.0F;

        TiltSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), (tiltSpeed - 10.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.tilt_speed_label",
                String.format("%.0f", tiltSpeed)));
        }

        @Override
        protected void applyValue() {
            // A position of 0.5 gives 0.5 * 170 + 10 = 95 before clamping.
            tiltSpeed = TiltTrackRecord.clampTiltSpeed((float) (value * RANGE) + 10.0F);
        }
    }

    /** Acceleration: 0..1, shown as a percentage. */
    private final class AccelSlider extends AbstractSliderButton {
        AccelSlider(int x, int y, int w, int h) {
            // The stored acceleration is used directly as the slider position, so no offset or
            // scale is needed.
            super(x, y, w, h, Component.empty(), accel);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.accel_label",
                Math.round(accel * 100)));
        }

        @Override
        protected void applyValue() {
            // Clamps to 0..1 here, not through TiltTrackRecord. The label shows round(accel *
            // 100), so 0.35 displays as 35.
            accel = (float) Math.max(0, Math.min(1, value));
        }
    }

    /** Cruise speed cap: 0.5..8.0. */
    private final class CruiseSpeedSlider extends AbstractSliderButton {
        private static final float RANGE = 7.5F;

        CruiseSpeedSlider(int x, int y, int w, int h) {
            // A cruise speed of 2.0 starts at (2.0 - 0.5) / 7.5 = 0.2.
            super(x, y, w, h, Component.empty(), (cruiseSpeed - 0.5F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.cruise_speed_label",
                String.format("%.1f", cruiseSpeed)));
        }

        @Override
        protected void applyValue() {
            // A position of 0.2 maps back to 0.2 * 7.5 + 0.5 = 2.0. The label rounds this to one
            // decimal.
            cruiseSpeed = TiltTrackRecord.clampCruiseSpeed((float) (value * RANGE) + 0.5F);
        }
    }

    /** Brake-zone length: 0..8. */
    private final class BrakeZoneSlider extends AbstractSliderButton {
        private static final float RANGE = 8.0F;

        BrakeZoneSlider(int x, int y, int w, int h) {
            // The range starts at zero, so a brake zone of 2.0 sits at 2.0 / 8 = 0.25.
            super(x, y, w, h, Component.empty(), brakeZone / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.tilt_track_config.brake_zone_label",
                String.format("%.1f", brakeZone)));
        }

        @Override
        protected void applyValue() {
            brakeZone = TiltTrackRecord.clampBrakeZone((float) (value * RANGE) + 0f);
        }
    }
}
