/*
 * Client-side editor for the settings of one turntable track block. The constructor stores the
 * block's current values twice: once as a fixed baseline and once as working copies. The sliders
 * and buttons built in init write directly into the working copies and refresh their own labels.
 * On Done, commitAndClose compares the working copies with the baseline and sends one
 * SetTurntableTrackConfigPacket to the server only when something differs. Done and Cancel both
 * end in onClose, so edits that were not sent are simply dropped.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.SetTurntableTrackConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TurntableTrackRecord;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Editor screen for a turntable track.
 *
 * Settings:
 *
 * <ul>
 *   <li><b>Length</b> — slider over 2..12.</li>
 *   <li><b>Rotation angle</b> — slider over 15..180&deg;.</li>
 *   <li><b>Rotate speed</b> — slider over 10..90.</li>
 *   <li><b>Acceleration</b> — 0..100%.</li>
 *   <li><b>Cruise / launch speed</b> — sliders over 1..5.</li>
 *   <li><b>Drive</b> — entry or far track.</li>
 *   <li><b>Default state</b> — straight or rotated.</li>
 *   <li><b>Gauge / style</b> — see {@link StructureGauge} / {@link StructureStyle}.</li>
 *   <li><b>Entry / exit dock</b> — normal or flipped.</li>
 * </ul>
 *
 * All edits apply on Done; Cancel discards them.
 */
public class TurntableTrackConfigScreen extends Screen {
    /**
     * Baseline values, final and set only in the constructor; commitAndClose compares against them
     * to decide whether a packet is needed.
     */
    private final BlockPos targetPos;
    private final int initialLength;
    private final float initialAngle;
    private final float initialRotateSpeed;
    private final float initialAccel;
    private final float initialCruiseSpeed;
    private final float initialLaunchSpeed;
    private final boolean initialReverseDrive;
    private final boolean initialDefaultRotated;
    private final CoasterType initialGauge;
    private final boolean initialReverseA;
    private final boolean initialReverseB;

    /**
     * Working copies that the widgets edit; these, not the baseline fields, are what the packet
     * carries.
     */
    private int length;
    private float rotationAngle;
    private float rotateSpeed;
    private float accel;
    private float cruiseSpeed;
    private float launchSpeed;
    private boolean reverseDrive;
    private boolean defaultRotated;
    private CoasterType selectedGauge;
    private boolean reverseA;
    private boolean reverseB;

    /**
     * Kept so the click handlers can rewrite a button's label with setMessage after toggling.
     * Sliders are not kept because each one refreshes its own label through updateMessage.
     */
    private Button reverseButton;
    private Button defaultStateButton;
    private Button gaugeButton;
    private Button styleButton;
    private Button reverseAButton;
    private Button reverseBButton;

    public TurntableTrackConfigScreen(BlockPos targetPos, int length, float rotationAngle,
            float rotateSpeed, float accel, float cruiseSpeed, float launchSpeed, boolean reverseDrive,
            boolean defaultRotated, CoasterType gauge, boolean reverseA, boolean reverseB) {
        super(Component.translatable("mccoasters.turntable_track_config.title"));
        // immutable() means a mutable BlockPos passed in cannot move the target after the screen
        // opens.
        this.targetPos = targetPos.immutable();
        this.initialLength = length;
        this.initialAngle = rotationAngle;
        this.initialRotateSpeed = rotateSpeed;
        this.initialAccel = accel;
        this.initialCruiseSpeed = cruiseSpeed;
        this.initialLaunchSpeed = launchSpeed;
        this.initialReverseDrive = reverseDrive;
        this.initialDefaultRotated = defaultRotated;
        this.initialGauge = gauge;
        this.initialReverseA = reverseA;
        this.initialReverseB = reverseB;
        this.length = length;
        this.rotationAngle = rotationAngle;
        this.rotateSpeed = rotateSpeed;
        this.accel = accel;
        this.cruiseSpeed = cruiseSpeed;
        this.launchSpeed = launchSpeed;
        this.reverseDrive = reverseDrive;
        this.defaultRotated = defaultRotated;
        this.selectedGauge = gauge;
        this.reverseA = reverseA;
        this.reverseB = reverseB;
    }

    @Override
    protected void init() {
        // Rows are 24 px apart and start 120 px above the vertical centre. Full-width widgets span
        // 200 px from cx - 100. Paired buttons are 98 px wide at cx - 100 and cx + 2, leaving a 4
        // px gap. For example, with height 480, top is 120 and the last button pair sits at y 312.
        int cx = this.width / 2;
        int rowH = 24;
        int top = this.height / 2 - 120;

        addRenderableWidget(new LengthSlider(cx - 100, top, 200, 20));
        addRenderableWidget(new AngleSlider(cx - 100, top + rowH, 200, 20));
        addRenderableWidget(new RotateSpeedSlider(cx - 100, top + rowH * 2, 200, 20));
        addRenderableWidget(new AccelSlider(cx - 100, top + rowH * 3, 200, 20));
        addRenderableWidget(new CruiseSpeedSlider(cx - 100, top + rowH * 4, 200, 20));
        addRenderableWidget(new LaunchSpeedSlider(cx - 100, top + rowH * 5, 200, 20));

        this.reverseButton = Button.builder(driveLabel(),
                        b -> toggleReverse())
                .bounds(cx - 100, top + rowH * 6, 98, 20).build();
        addRenderableWidget(this.reverseButton);

        this.defaultStateButton = Button.builder(defaultStateLabel(),
                        b -> toggleDefaultState())
                .bounds(cx + 2, top + rowH * 6, 98, 20).build();
        addRenderableWidget(this.defaultStateButton);

        // The gauge and style buttons both read and replace the same selectedGauge value, so they
        // are two views of one stored CoasterType rather than separate settings.
        this.gaugeButton = Button.builder(StructureGauge.label(this.selectedGauge),
                        b -> cycleGauge())
                .bounds(cx - 100, top + rowH * 7, 98, 20).build();
        addRenderableWidget(this.gaugeButton);

        this.styleButton = Button.builder(StructureStyle.label(this.selectedGauge),
                        b -> cycleStyle())
                .bounds(cx + 2, top + rowH * 7, 98, 20).build();
        addRenderableWidget(this.styleButton);

        this.reverseAButton = Button.builder(reverseLabel("mccoasters.turntable_track_config.reverse_entry_label", this.reverseA),
                        b -> toggleReverseA())
                .bounds(cx - 100, top + rowH * 8, 98, 20).build();
        addRenderableWidget(this.reverseAButton);

        this.reverseBButton = Button.builder(reverseLabel("mccoasters.turntable_track_config.reverse_exit_label", this.reverseB),
                        b -> toggleReverseB())
                .bounds(cx + 2, top + rowH * 8, 98, 20).build();
        addRenderableWidget(this.reverseBButton);

        // An extra 8 px separates Done/Cancel from the ninth row; with top 120 they land at y 344.
        int bottom = top + rowH * 9 + 8;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                        b -> onClose())
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    private Component driveLabel() {
        // A true reverseDrive labels the entry track as driven; false labels the far track.
        String drivenKey = this.reverseDrive
                ? "mccoasters.turntable_track.drive.entry"
                : "mccoasters.turntable_track.drive.far";
        return Component.translatable("mccoasters.turntable_track_config.drive_label",
                Component.translatable(drivenKey));
    }

    private void toggleReverse() {
        this.reverseDrive = !this.reverseDrive;
        this.reverseButton.setMessage(driveLabel());
    }

    private Component defaultStateLabel() {
        String stateKey = this.defaultRotated
                ? "mccoasters.turntable_track.state.rotated"
                : "mccoasters.turntable_track.state.straight";
        return Component.translatable("mccoasters.turntable_track_config.default_state_label",
                Component.translatable(stateKey));
    }

    private void toggleDefaultState() {
        this.defaultRotated = !this.defaultRotated;
        this.defaultStateButton.setMessage(defaultStateLabel());
    }

    private void cycleGauge() {
        // StructureGauge.next returns a whole new CoasterType, which may also change what the
        // style button would show.
        this.selectedGauge = StructureGauge.next(this.selectedGauge);
        this.gaugeButton.setMessage(StructureGauge.label(this.selectedGauge));
    }

    private void cycleStyle() {
        // StructureStyle.next also replaces the whole CoasterType, so it can change what the gauge
        // label would show, but only the style label is refreshed here.
        this.selectedGauge = StructureStyle.next(this.selectedGauge);
        this.styleButton.setMessage(StructureStyle.label(this.selectedGauge));
    }

    /**
     * Shared by both dock buttons: key chooses the entry or exit wording, and flipped chooses the
     * state word inserted into it.
     */
    private Component reverseLabel(String key, boolean flipped) {
        String stateKey = flipped
                ? "mccoasters.turntable_track.dock.flipped"
                : "mccoasters.turntable_track.dock.normal";
        return Component.translatable(key, Component.translatable(stateKey));
    }

    private void toggleReverseA() {
        this.reverseA = !this.reverseA;
        this.reverseAButton.setMessage(reverseLabel("mccoasters.turntable_track_config.reverse_entry_label", this.reverseA));
    }

    private void toggleReverseB() {
        this.reverseB = !this.reverseB;
        this.reverseBButton.setMessage(reverseLabel("mccoasters.turntable_track_config.reverse_exit_label", this.reverseB));
    }

    /** Send all settings if any differs from its initial value, then close.
     *  If nothing changed, Done just closes the screen. */
    private void commitAndClose() {
        // Float fields use tolerances: angle changes count only above 0.5 degrees, and cruise and
        // launch speed only above 1e-4. rotateSpeed and accel are compared exactly, so any slider
        // drag that alters them counts. For example, moving the angle from 90 to 90.3 with nothing
        // else changed sends nothing.
        if (this.length != this.initialLength
                || Math.abs(this.rotationAngle - this.initialAngle) > 0.5f
                || this.rotateSpeed != this.initialRotateSpeed
                || this.accel != this.initialAccel
                || Math.abs(this.cruiseSpeed - this.initialCruiseSpeed) > 1.0e-4f
                || Math.abs(this.launchSpeed - this.initialLaunchSpeed) > 1.0e-4f
                || this.reverseDrive != this.initialReverseDrive
                || this.defaultRotated != this.initialDefaultRotated
                || this.selectedGauge != this.initialGauge
                || this.reverseA != this.initialReverseA
                || this.reverseB != this.initialReverseB) {
            // Every setting is sent, not just the changed ones, so the server receives one
            // complete snapshot.
            PacketDistributor.sendToServer(new SetTurntableTrackConfigPacket(
                    this.targetPos, this.length, this.rotationAngle,
                    this.rotateSpeed, this.accel, this.cruiseSpeed, this.launchSpeed,
                    this.reverseDrive, this.defaultRotated, this.selectedGauge,
                    this.reverseA, this.reverseB));
        }
        // Reached whether or not a packet was sent, so Done always closes the screen.
        onClose();
    }

    /**
     * Maps length 2..12 onto the slider's 0..1 value as (length - 2) / 10; for example, length 7
     * starts the slider at 0.5.
     */
    private final class LengthSlider extends AbstractSliderButton {
        private static final int RANGE = 10;

        LengthSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (TurntableTrackConfigScreen.this.length - 2)
                            / (double) RANGE);
            // Called once here so the label shows the starting length before any drag; the
            // superclass was given an empty message.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.length_label",
                    TurntableTrackConfigScreen.this.length));
        }

        @Override
        protected void applyValue() {
            // Rounding snaps the value to the 11 whole lengths. A slider value of 0.57 gives
            // round(5.7) = 6, so length 8, which then passes through clampLength.
            int v = 2
                    + (int) Math.round(this.value * RANGE);
            TurntableTrackConfigScreen.this.length = TurntableTrackRecord.clampLength(v);
        }
    }

    private final class AngleSlider extends AbstractSliderButton {
        /**
         * Maps angle 15..180 onto 0..1 as (angle - 15) / 165; 90 degrees starts the slider near
         * 0.4545.
         */
        private static final float RANGE = 165.0F;

        AngleSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (TurntableTrackConfigScreen.this.rotationAngle
                            - 15.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.angle_label",
                    String.format("%.0f", TurntableTrackConfigScreen.this.rotationAngle)));
        }

        @Override
        protected void applyValue() {
            // A continuous mapping: a value of 0.5 gives 15 + 82.5 = 97.5 degrees, before
            // clampRotationAngle.
            float v = 15.0F + (float) (this.value * RANGE);
            TurntableTrackConfigScreen.this.rotationAngle = TurntableTrackRecord.clampRotationAngle(v);
        }
    }

    /**
     * Maps rotate speed 10..90 onto 0..1 as (speed - 10) / 80; a speed of 50 starts the slider at
     * 0.5.
     */
    private final class RotateSpeedSlider extends AbstractSliderButton {
        private static final float RANGE = 80.0F;

        RotateSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (TurntableTrackConfigScreen.this.rotateSpeed
                            - 10.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.rotate_speed_label",
                    String.format("%.0f", TurntableTrackConfigScreen.this.rotateSpeed)));
        }

        @Override
        protected void applyValue() {
            // A value of 0.25 gives 10 + 20 = 30, then clampRotateSpeed applies; the label rounds
            // it to a whole number.
            float v = 10.0F + (float) (this.value * RANGE);
            TurntableTrackConfigScreen.this.rotateSpeed = TurntableTrackRecord.clampRotateSpeed(v);
        }
    }

    /**
     * accel is stored as a 0..1 fraction and used directly as the slider value, with no offset or
     * scale.
     */
    private final class AccelSlider extends AbstractSliderButton {
        AccelSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), TurntableTrackConfigScreen.this.accel);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shown as a percentage.
            int percent = Math.round(TurntableTrackConfigScreen.this.accel * 100);
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.accel_label", percent));
        }

        @Override
        protected void applyValue() {
            // Clamped here to 0..1 with Math.max and Math.min, not by a TurntableTrackRecord
            // helper as the other sliders are.
            TurntableTrackConfigScreen.this.accel = (float) Math.max(0.0, Math.min(1.0, this.value));
        }
    }

    /**
     * Maps cruise speed 1..5 onto 0..1 as (speed - 1) / 4; a speed of 3.0 starts the slider at
     * 0.5.
     */
    private final class CruiseSpeedSlider extends AbstractSliderButton {
        private static final float RANGE = 4.0F;

        CruiseSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (TurntableTrackConfigScreen.this.cruiseSpeed
                            - 1.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.cruise_speed_label",
                    String.format("%.1f", TurntableTrackConfigScreen.this.cruiseSpeed)));
        }

        @Override
        protected void applyValue() {
            // A value of 0.3 gives 1 + 1.2 = 2.2, then clampCruiseSpeed applies; the label shows
            // one decimal place.
            float v = 1.0F + (float) (this.value * RANGE);
            TurntableTrackConfigScreen.this.cruiseSpeed = TurntableTrackRecord.clampCruiseSpeed(v);
        }
    }

    /**
     * Uses the same 1..5 mapping as the cruise slider but writes launchSpeed, so the two speeds
     * are edited independently.
     */
    private final class LaunchSpeedSlider extends AbstractSliderButton {
        private static final float RANGE = 4.0F;

        LaunchSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (TurntableTrackConfigScreen.this.launchSpeed
                            - 1.0F) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "mccoasters.turntable_track_config.launch_speed_label",
                    String.format("%.1f", TurntableTrackConfigScreen.this.launchSpeed)));
        }

        @Override
        protected void applyValue() {
            // A value of 1.0 gives 5.0 at the top of the range, before clampLaunchSpeed.
            float v = 1.0F + (float) (this.value * RANGE);
            TurntableTrackConfigScreen.this.launchSpeed = TurntableTrackRecord.clampLaunchSpeed(v);
        }
    }
}
