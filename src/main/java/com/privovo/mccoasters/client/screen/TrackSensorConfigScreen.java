/*
 * Lets the player edit a Track Sensor's output mode and window depth on the client. The
 * constructor copies both values into baseline and live fields. The mode button cycles the live
 * mode and the DepthSlider writes the live depth. Done compares live against baseline and, only
 * when either differs, sends a single SetSensorConfigPacket carrying both values. Cancel closes
 * without sending.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.block.OutputMode;
import com.privovo.mccoasters.network.SetSensorConfigPacket;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Edits a Track Sensor's {@code OutputMode} and trailing-window depth. Sends
 * exactly one {@link SetSensorConfigPacket} on Done carrying both values (no-op
 * if neither changed).
 */
public class TrackSensorConfigScreen extends Screen {

    private final BlockPos targetPos;
    private final OutputMode initialMode;
    private final int initialDepth;

    /**
     * Live values that the button and slider change. They are compared with the initial pair on
     * Done.
     */
    private OutputMode selectedMode;
    private int windowDepth;

    private Button modeButton;
    private DepthSlider depthSlider;

    public TrackSensorConfigScreen(BlockPos targetPos, OutputMode mode, int depth) {
        super(Component.translatable("mccoasters.sensor_config.title"));
        this.targetPos = targetPos.immutable();
        this.initialMode = mode;
        this.initialDepth = depth;
        this.selectedMode = mode;
        this.windowDepth = depth;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int rowH = 24;
        int top = this.height / 2 - 50;

        modeButton = Button.builder(modeLabel(), b -> cycleMode())
            .bounds(cx - 100, top, 200, 20)
            .build();
        this.addRenderableWidget(modeButton);

        // The slider reads windowDepth when it is built, so if init runs again the slider keeps
        // the edited depth.
        depthSlider = new DepthSlider(cx - 100, top + rowH + 6, 200, 20);
        this.addRenderableWidget(depthSlider);

        // The buttons sit at top + 72, leaving 22 px below the 20 px slider at top + 30.
        int bottom = top + rowH * 2 + 24;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
            .bounds(cx - 102, bottom, 100, 20)
            .build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
            .bounds(cx + 2, bottom, 100, 20)
            .build());
    }

    private Component modeLabel() {
        return Component.translatable(
            "mccoasters.sensor_config.mode_label",
            Component.translatable(selectedMode.translationKey())
        );
    }

    private void cycleMode() {
        selectedMode = selectedMode.next();
        modeButton.setMessage(modeLabel());
    }

    private void commitAndClose() {
        // Both values are compared exactly. If only one changed, the packet still carries both.
        if (selectedMode != initialMode || windowDepth != initialDepth) {
            PacketDistributor.sendToServer(
                new SetSensorConfigPacket(targetPos, selectedMode, windowDepth),
                new CustomPacketPayload[0]
            );
        }
        onClose();
    }

    /** Integer-stepped slider for the trailing-window depth (1..12). */
    private final class DepthSlider extends AbstractSliderButton {
        private static final int MIN_D = 1;
        private static final int MAX_D = 12;
        private static final int RANGE = MAX_D - MIN_D;

        DepthSlider(int x, int y, int w, int h) {
            // Spreads 1..12 over the slider's 0..1 range in steps of 1/11: a depth of 6 starts at
            // 5 / 11 ≈ 0.4545.
            super(x, y, w, h, Component.empty(), (windowDepth - MIN_D) / (double) RANGE);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.sensor_config.depth_label", windowDepth));
        }

        @Override
        protected void applyValue() {
            // Rounds to the nearest whole step. A position of 0.5 gives round(5.5) + 1 = 7, and
            // the next line clamps the result to 1..12.
            int d = (int) Math.round(value * RANGE) + MIN_D;
            windowDepth = Math.max(MIN_D, Math.min(MAX_D, d));
        }
    }
}
