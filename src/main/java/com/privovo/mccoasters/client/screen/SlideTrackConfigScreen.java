/*
 * Edits a Slide Track's settings on the client and sends them in one packet. The constructor
 * stores every value twice: the initial copies stay fixed for comparison, while the working fields
 * are what the sliders and toggle buttons change. Each slider takes its starting position from its
 * working field and writes back through applyValue, and each button flips or cycles its field and
 * relabels itself. commitAndClose compares working against initial values and sends
 * SetSlideTrackConfigPacket only when something differs, so Done with no edits sends nothing.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.network.SetSlideTrackConfigPacket;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SlideTrackRecord;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Slide Track block's configuration screen: sliders for length, slide
 * distance, slide speed, acceleration, cruise speed and move-off speed, plus
 * buttons for the drive edge, the default state, the structure gauge and the
 * structure style.
 * Done sends SetSlideTrackConfigPacket if anything changed; Cancel closes untouched.
 */
public class SlideTrackConfigScreen extends Screen {
    /**
     * Fixed snapshot of the values the screen opened with, compared in commitAndClose to decide
     * whether to send.
     */
    private final BlockPos targetPos;
    private final int initialLength;
    private final int initialSlideDistance;
    private final float initialSlideSpeed;
    private final float initialAccel;
    private final float initialCruiseSpeed;
    private final float initialMoveOffSpeed;
    private final boolean initialReverseDrive;
    private final boolean initialDefaultSlid;
    private final CoasterType initialGauge;

    /**
     * Working copies edited by the widgets; these are the values the packet carries.
     */
    private int length;
    private int slideDistance;
    private float slideSpeed;
    private float accel;
    private float cruiseSpeed;
    private float moveOffSpeed;
    private boolean reverseDrive;
    private boolean defaultSlid;
    private CoasterType selectedGauge;

    /**
     * Kept as fields so each toggle can replace its own label after its value changes.
     */
    private Button reverseButton;
    private Button defaultStateButton;
    private Button gaugeButton;
    private Button styleButton;

    public SlideTrackConfigScreen(BlockPos targetPos, int length, int slideDistance,
            float slideSpeed, float accel, float cruiseSpeed, float moveOffSpeed,
            boolean reverseDrive, boolean defaultSlid, CoasterType gauge) {
        super(Component.translatable("mccoasters.slide_track_config.title"));
        this.targetPos = targetPos.immutable();
        this.initialLength = length;
        this.initialSlideDistance = slideDistance;
        this.initialSlideSpeed = slideSpeed;
        this.initialAccel = accel;
        this.initialCruiseSpeed = cruiseSpeed;
        this.initialMoveOffSpeed = moveOffSpeed;
        this.initialReverseDrive = reverseDrive;
        this.initialDefaultSlid = defaultSlid;
        this.initialGauge = gauge;
        this.length = length;
        this.slideDistance = slideDistance;
        this.slideSpeed = slideSpeed;
        this.accel = accel;
        this.cruiseSpeed = cruiseSpeed;
        this.moveOffSpeed = moveOffSpeed;
        this.reverseDrive = reverseDrive;
        this.defaultSlid = defaultSlid;
        this.selectedGauge = gauge;
    }

    @Override
    protected void init() {
        // Runs again on resize, and because sliders and labels read the working fields, edits made
        // before a resize survive the rebuild.
        int cx = width / 2;
        int rowH = 24;
        // Rows start 120 pixels above centre, and eight 24-pixel rows plus an 8-pixel gap put Done
        // and Cancel at top + 200.
        int top = height / 2 - 120;

        addRenderableWidget(new LengthSlider(cx - 100, top, 200, 20));
        addRenderableWidget(new DistanceSlider(cx - 100, top + rowH, 200, 20));
        addRenderableWidget(new SlideSpeedSlider(cx - 100, top + rowH * 2, 200, 20));
        addRenderableWidget(new AccelSlider(cx - 100, top + rowH * 3, 200, 20));
        addRenderableWidget(new CruiseSpeedSlider(cx - 100, top + rowH * 4, 200, 20));
        addRenderableWidget(new MoveOffSpeedSlider(cx - 100, top + rowH * 5, 200, 20));
        // Rows 6 and 7 each hold two 98-wide buttons either side of centre with a 4-pixel gap,
        // spanning the same 200 pixels as the sliders.
        reverseButton = Button.builder(driveLabel(), b -> toggleReverse())
                .bounds(cx - 100, top + rowH * 6, 98, 20).build();
        addRenderableWidget(reverseButton);
        defaultStateButton = Button.builder(defaultStateLabel(), b -> toggleDefaultState())
                .bounds(cx + 2, top + rowH * 6, 98, 20).build();
        addRenderableWidget(defaultStateButton);
        gaugeButton = Button.builder(StructureGauge.label(selectedGauge), b -> cycleGauge())
                .bounds(cx - 100, top + rowH * 7, 98, 20).build();
        addRenderableWidget(gaugeButton);
        styleButton = Button.builder(StructureStyle.label(selectedGauge), b -> cycleStyle())
                .bounds(cx + 2, top + rowH * 7, 98, 20).build();
        addRenderableWidget(styleButton);

        int bottom = top + rowH * 8 + 8;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    private Component driveLabel() {
        // true selects the drive.entry key and false selects drive.far, passed as an argument into
        // the outer drive label.
        String key = reverseDrive ? "mccoasters.slide_track.drive.entry"
                : "mccoasters.slide_track.drive.far";
        return Component.translatable("mccoasters.slide_track_config.drive_label",
                Component.translatable(key));
    }

    /**
     * Only the working value flips, and nothing is sent until Done.
     */
    private void toggleReverse() {
        reverseDrive = !reverseDrive;
        reverseButton.setMessage(driveLabel());
    }

    private Component defaultStateLabel() {
        String key = defaultSlid ? "mccoasters.slide_track.state.slid"
                : "mccoasters.slide_track.state.default";
        return Component.translatable("mccoasters.slide_track_config.default_state_label",
                Component.translatable(key));
    }

    private void toggleDefaultState() {
        defaultSlid = !defaultSlid;
        defaultStateButton.setMessage(defaultStateLabel());
    }

    /**
     * StructureGauge.next yields the following CoasterType, and the button is relabelled from that
     * value.
     */
    private void cycleGauge() {
        selectedGauge = StructureGauge.next(selectedGauge);
        gaugeButton.setMessage(StructureGauge.label(selectedGauge));
    }

    /**
     * Writes the same selectedGauge field as cycleGauge, so both the gauge and style choices end
     * up in the single CoasterType sent on Done.
     */
    private void cycleStyle() {
        selectedGauge = StructureStyle.next(selectedGauge);
        styleButton.setMessage(StructureStyle.label(selectedGauge));
    }

    private void commitAndClose() {
        // Ints, booleans and the gauge compare exactly, slideSpeed and accel also compare as exact
        // floats, and the two target speeds use a 1e-4 tolerance, so a smaller drift in those
        // alone sends nothing.
        if (length != initialLength
                || slideDistance != initialSlideDistance
                || slideSpeed != initialSlideSpeed
                || accel != initialAccel
                || Math.abs(cruiseSpeed - initialCruiseSpeed) > 1e-4f
                || Math.abs(moveOffSpeed - initialMoveOffSpeed) > 1e-4f
                || reverseDrive != initialReverseDrive
                || defaultSlid != initialDefaultSlid
                || selectedGauge != initialGauge) {
            PacketDistributor.sendToServer(new SetSlideTrackConfigPacket(
                    targetPos, length, slideDistance, slideSpeed, accel, cruiseSpeed,
                    moveOffSpeed, reverseDrive, defaultSlid, selectedGauge));
        }
        // Closes whether or not a packet was sent.
        onClose();
    }

    /** 2..12 static length mapped onto [0,1]. */
    private final class LengthSlider extends AbstractSliderButton {
        private static final int RANGE = 10;

        LengthSlider(int x, int y, int w, int h) {
            // Starting position is (length - 2) / 10, so length 7 opens at 0.5, and updateMessage
            // runs at once so the label is filled before any drag.
            super(x, y, w, h, Component.empty(), (length - 2) / (double) RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.slide_track_config.length_label", length));
        }

        @Override
        protected void applyValue() {
            // Maps back to a whole number: 0.5 * 10 rounds to 5, plus 2 gives 7, then clampLength
            // decides the stored value.
            length = SlideTrackRecord.clampLength((int) Math.round(value * RANGE) + 2);
        }
    }

    /** 1..12 pull-out distance mapped onto [0,1]. */
    private final class DistanceSlider extends AbstractSliderButton {
        private static final int RANGE = 11;

        DistanceSlider(int x, int y, int w, int h) {
            // A distance of 1 sits at the left end and 12 at the right.
            super(x, y, w, h, Component.empty(),
                    (slideDistance - 1) / (double) RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.slide_track_config.distance_label",
                    slideDistance));
        }

        @Override
        protected void applyValue() {
            // Example: value 0.5 gives 5.5, which Math.round takes to 6, plus 1 gives 7 before
            // clampSlideDistance.
            slideDistance = SlideTrackRecord.clampSlideDistance(
                    (int) Math.round(value * RANGE) + 1);
        }
    }

    /** 0.5..8 slide speed, one decimal. */
    private final class SlideSpeedSlider extends AbstractSliderButton {
        private static final float MIN = 0.5f;
        private static final float RANGE = 7.5f;

        SlideSpeedSlider(int x, int y, int w, int h) {
            // A slide speed of 2.0 opens at (2.0 - 0.5) / 7.5 = 0.2.
            super(x, y, w, h, Component.empty(),
                    (slideSpeed - MIN) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.slide_track_config.slide_speed_label",
                    String.format("%.1f", slideSpeed)));
        }

        @Override
        protected void applyValue() {
            // Not snapped: value 0.4 gives 3.0 + 0.5 = 3.5, but positions in between store
            // fractions that the label only rounds for display.
            slideSpeed = SlideTrackRecord.clampSlideSpeed(
                    (float) (value * RANGE) + MIN);
        }
    }

    /**
     * Slider position is the accel value itself in [0,1], with no offset or scale.
     */
    private final class AccelSlider extends AbstractSliderButton {
        AccelSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), accel);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shown as a whole percentage, so 0.375 displays as 38.
            setMessage(Component.translatable("mccoasters.slide_track_config.accel_label",
                    Math.round(accel * 100.0f)));
        }

        @Override
        protected void applyValue() {
            // Bounded to [0,1] here rather than by a SlideTrackRecord clamp.
            accel = (float) Math.max(0.0, Math.min(1.0, value));
        }
    }

    /** 1..5 cruise target, one decimal. */
    private final class CruiseSpeedSlider extends AbstractSliderButton {
        private static final float MIN = 1.0f;
        private static final float RANGE = 4.0f;

        CruiseSpeedSlider(int x, int y, int w, int h) {
            // A cruise speed of 3.0 opens at (3.0 - 1) / 4 = 0.5.
            super(x, y, w, h, Component.empty(), (cruiseSpeed - MIN) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.slide_track_config.cruise_speed_label",
                    String.format("%.1f", cruiseSpeed)));
        }

        @Override
        protected void applyValue() {
            // Value 0.3 gives 1.2 + 1 = 2.2 before clampCruiseSpeed, and the field keeps full
            // float precision while the label shows one decimal.
            cruiseSpeed = SlideTrackRecord.clampCruiseSpeed(
                    (float) (value * RANGE) + MIN);
        }
    }

    /** 1..5 move-off target, one decimal. */
    private final class MoveOffSpeedSlider extends AbstractSliderButton {
        private static final float MIN = 1.0f;
        private static final float RANGE = 4.0f;

        MoveOffSpeedSlider(int x, int y, int w, int h) {
            // Same 1 to 5 mapping as the cruise slider, so a move-off speed of 2.0 opens at 0.25.
            super(x, y, w, h, Component.empty(), (moveOffSpeed - MIN) / RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.slide_track_config.moveoff_speed_label",
                    String.format("%.1f", moveOffSpeed)));
        }

        @Override
        protected void applyValue() {
            // Value 0.75 gives 3.0 + 1 = 4.0, then clampMoveOffSpeed; like cruiseSpeed, this field
            // is compared with a tolerance in commitAndClose.
            moveOffSpeed = SlideTrackRecord.clampMoveOffSpeed(
                    (float) (value * RANGE) + MIN);
        }
    }
}
