/*
 * Edits one drop track's settings on the client and sends them to the server. The constructor
 * keeps both a snapshot of the starting values and working copies. The sliders and toggle buttons
 * change only the working copies. Each slider maps its 0 to 1 position onto a value range and
 * clamps through DropTrackRecord. Done compares the working copies with the snapshot and sends
 * SetDropTrackConfigPacket only when something differs, then closes; Cancel closes without
 * sending.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.SetDropTrackConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.LaunchDir;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DropTrackConfigScreen extends Screen {
    /**
     * Target of the packet; stored immutable so a mutable position passed in by the caller cannot
     * move it later.
     */
    private final BlockPos targetPos;
    /**
     * Starting values, kept only so commitAndClose can tell whether anything was changed.
     */
    private final int initialHeight, initialLength;
    private final float initialLiftSpeed, initialAccel, initialLaunchSpeed, initialBrakeStrength;
    private final LaunchDir initialLaunchDir;
    private final boolean initialDefaultUp;
    private final CoasterType initialGauge;
    /**
     * Working values written by the sliders and buttons and sent on Done.
     */
    private int maxHeight, length;
    private float liftSpeed, accel, launchSpeed, brakeStrength;
    private LaunchDir launchDir;
    private boolean defaultUp;
    private CoasterType selectedGauge;
    /**
     * Kept so the toggle handlers can relabel their own button after changing the value.
     */
    private Button launchDirButton, defaultDockButton, gaugeButton, styleButton;

    public DropTrackConfigScreen(BlockPos targetPos, int maxHeight, int length, float liftSpeed,
                                 float accel, float launchSpeed, LaunchDir launchDir, boolean defaultUp,
                                 float brakeStrength, CoasterType gauge) {
        super(Component.translatable("mccoasters.drop_track_config.title"));
        this.targetPos = targetPos.immutable();
        this.initialHeight = maxHeight; this.initialLength = length;
        this.initialLiftSpeed = liftSpeed; this.initialAccel = accel;
        this.initialLaunchSpeed = launchSpeed; this.initialLaunchDir = launchDir;
        this.initialDefaultUp = defaultUp; this.initialBrakeStrength = brakeStrength;
        this.initialGauge = gauge;
        this.maxHeight = maxHeight; this.length = length;
        this.liftSpeed = liftSpeed; this.accel = accel;
        this.launchSpeed = launchSpeed; this.launchDir = launchDir;
        this.defaultUp = defaultUp; this.brakeStrength = brakeStrength;
        this.selectedGauge = gauge;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int rowH = 24;
        // Rows are 24 apart and the Done/Cancel row starts at top + 9 × 24 + 8 = top + 224, so the
        // whole block ends at top + 244 = height / 2 + 122, centred vertically.
        int top = height / 2 - 122;

        addRenderableWidget(new LengthSlider(cx - 100, top, 200, 20));
        addRenderableWidget(new HeightSlider(cx - 100, top + rowH, 200, 20));
        addRenderableWidget(new LiftSpeedSlider(cx - 100, top + rowH * 2, 200, 20));
        addRenderableWidget(new AccelSlider(cx - 100, top + rowH * 3, 200, 20));
        addRenderableWidget(new LaunchSpeedSlider(cx - 100, top + rowH * 4, 200, 20));
        addRenderableWidget(new BrakeStrengthSlider(cx - 100, top + rowH * 5, 200, 20));
        launchDirButton = Button.builder(launchDirLabel(), b -> toggleLaunchDir())
                .bounds(cx - 100, top + rowH * 6, 200, 20).build();
        addRenderableWidget(launchDirButton);
        defaultDockButton = Button.builder(defaultDockLabel(), b -> toggleDefaultDock())
                .bounds(cx - 100, top + rowH * 7, 200, 20).build();
        addRenderableWidget(defaultDockButton);
        // The gauge and style buttons share one row and both read and write selectedGauge, through
        // StructureGauge and StructureStyle.
        gaugeButton = Button.builder(StructureGauge.label(selectedGauge), b -> cycleGauge())
                .bounds(cx - 100, top + rowH * 8, 98, 20).build();
        addRenderableWidget(gaugeButton);
        styleButton = Button.builder(StructureStyle.label(selectedGauge), b -> cycleStyle())
                .bounds(cx + 2, top + rowH * 8, 98, 20).build();
        addRenderableWidget(styleButton);

        int bottom = top + rowH * 9 + 8;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    private Component launchDirLabel() {
        // Every direction other than TOWARD_B is labelled as back.
        String key = launchDir == LaunchDir.TOWARD_B
                ? "mccoasters.drop_track.launch_dir.forward" : "mccoasters.drop_track.launch_dir.back";
        return Component.translatable("mccoasters.drop_track_config.launch_dir_label", Component.translatable(key));
    }

    private Component defaultDockLabel() {
        String key = defaultUp ? "mccoasters.drop_track.dock.up" : "mccoasters.drop_track.dock.down";
        return Component.translatable("mccoasters.drop_track_config.default_dock_label", Component.translatable(key));
    }

    private void toggleLaunchDir() {
        launchDir = launchDir.opposite();
        launchDirButton.setMessage(launchDirLabel());
    }

    private void toggleDefaultDock() {
        defaultUp = !defaultUp;
        defaultDockButton.setMessage(defaultDockLabel());
    }

    private void cycleGauge() {
        selectedGauge = StructureGauge.next(selectedGauge);
        gaugeButton.setMessage(StructureGauge.label(selectedGauge));
    }

    private void cycleStyle() {
        selectedGauge = StructureStyle.next(selectedGauge);
        styleButton.setMessage(StructureStyle.label(selectedGauge));
    }

    private void commitAndClose() {
        // The other floats are compared exactly, while brakeStrength only counts as changed if it
        // moves by more than 0.0001.
        boolean changed = maxHeight != initialHeight || length != initialLength
                || liftSpeed != initialLiftSpeed
                || accel != initialAccel || launchSpeed != initialLaunchSpeed
                || launchDir != initialLaunchDir || defaultUp != initialDefaultUp
                || Math.abs(brakeStrength - initialBrakeStrength) > 0.0001f
                || selectedGauge != initialGauge;
        if (changed) {
            PacketDistributor.sendToServer(new SetDropTrackConfigPacket(targetPos, maxHeight, length,
                    liftSpeed, accel, launchSpeed, launchDir, defaultUp, brakeStrength, selectedGauge));
        }
        // Runs whether or not a packet was sent, so Done with no edits behaves like Cancel.
        onClose();
    }

    private final class LengthSlider extends AbstractSliderButton {
        /**
         * The slider spans lengths 2 to 12 before clamping: position 0.5 gives round(5) + 2 = 7,
         * and a starting length of 7 puts the knob at (7 − 2) / 10 = 0.5.
         */
        private static final int RANGE = 10;

        LengthSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (length - 2) / (double) RANGE);
            // Called here because the slider's own constructor sets only the position and does not
            // build the label.
            updateMessage();
        }

        @Override protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.drop_track_config.length_label", length));
        }

        @Override protected void applyValue() {
            // The computed length still passes through DropTrackRecord.clampLength, so the stored
            // value may be narrower than 2 to 12.
            length = DropTrackRecord.clampLength(
                    (int) Math.round(value * RANGE) + 2);
        }
    }

    private final class HeightSlider extends AbstractSliderButton {
        /**
         * Heights run from 2 to 16 before clamping; position 1.0 gives 14 + 2 = 16.
         */
        private static final int RANGE = 14;

        HeightSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (maxHeight - 2) / (double) RANGE);
            updateMessage();
        }

        @Override protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.drop_track_config.height_label", maxHeight));
        }

        @Override protected void applyValue() {
            maxHeight = DropTrackRecord.clampHeight(
                    (int) Math.round(value * RANGE) + 2);
        }
    }

    private final class LiftSpeedSlider extends AbstractSliderButton {
        /**
         * Lift speed runs from 0.5 to 8.0; position 0.2 gives 0.2 × 7.5 + 0.5 = 2.0.
         */
        private static final float RANGE = 7.5f;

        LiftSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (liftSpeed - 0.5f) / RANGE);
            updateMessage();
        }

        @Override protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.drop_track_config.lift_speed_label",
                    String.format("%.1f", liftSpeed)));
        }

        @Override protected void applyValue() {
            liftSpeed = DropTrackRecord.clampLiftSpeed(
                    (float) (value * RANGE) + 0.5f);
        }
    }

    private final class AccelSlider extends AbstractSliderButton {
        AccelSlider(int x, int y, int w, int h) {
            // accel is stored as a 0 to 1 fraction, so it is used as the slider position directly
            // with no offset or range.
            super(x, y, w, h, Component.empty(), accel);
            updateMessage();
        }

        @Override protected void updateMessage() {
            // Shown as a whole percentage: an accel of 0.35 displays 35.
            setMessage(Component.translatable("mccoasters.drop_track_config.accel_label",
                    Math.round(accel * 100)));
        }

        @Override protected void applyValue() {
            // Clamped locally to 0 to 1 instead of through DropTrackRecord like the other sliders.
            accel = (float) Math.max(0.0, Math.min(1.0, value));
        }
    }

    private final class LaunchSpeedSlider extends AbstractSliderButton {
        /**
         * Launch speed runs from 2 to 40; position 0.5 gives 19 + 2 = 21.
         */
        private static final float RANGE = 38.0f;

        LaunchSpeedSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (launchSpeed - 2.0f) / RANGE);
            updateMessage();
        }

        @Override protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.drop_track_config.launch_speed_label",
                    String.format("%.0f", launchSpeed)));
        }

        @Override protected void applyValue() {
            launchSpeed = DropTrackRecord.clampLaunchSpeed(
                    (float) (value * RANGE) + 2.0f);
        }
    }

    private final class BrakeStrengthSlider extends AbstractSliderButton {
        BrakeStrengthSlider(int x, int y, int w, int h) {
            // The brake strength is itself the slider position, so it is clamped into 0 to 1
            // first.
            super(x, y, w, h, Component.empty(), Math.max(0.0, Math.min(1.0, brakeStrength)));
            updateMessage();
        }

        @Override protected void updateMessage() {
            // Shown as a rounded percentage with a literal percent sign: 0.25 displays "25%".
            setMessage(Component.translatable("mccoasters.drop_track_config.brake_strength_label",
                    String.format("%.0f%%", brakeStrength * 100)));
        }

        @Override protected void applyValue() {
            // The raw 0 to 1 position goes straight to DropTrackRecord.clampBrakeStrength.
            brakeStrength = DropTrackRecord.clampBrakeStrength((float) value);
        }
    }
}
