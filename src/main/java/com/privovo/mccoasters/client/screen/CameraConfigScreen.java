/*
 * Lets the player adjust a camera block's pitch, yaw offset and field of view with three sliders,
 * take a test photo with those values, and see the stored photo for that position. Slider
 * callbacks write straight into the mutable pitch, yawOffset and fov fields. testShot reads those
 * fields for the capture, and commitAndClose compares them with the copies taken in the
 * constructor. A SetCameraConfigPacket is sent only when at least one value differs; Cancel calls
 * onClose without sending. The preview is read from ClientPhotoStore on every frame, so a stored
 * texture shows up as soon as the store holds one for this position.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.block.CameraBlock;
import com.privovo.mccoasters.client.ClientPhotoStore;
import com.privovo.mccoasters.client.PhotoCapture;
import com.privovo.mccoasters.network.SetCameraConfigPacket;
import com.privovo.mccoasters.network.UploadPhotoPacket;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Config screen for a camera block: sliders for pitch, yaw offset and FOV, a
 * test-shot button that captures a preview from the block's eye with the
 * current values, and a preview of the last stored photo. Changes are sent
 * to the server on Done only if any value differs from the initial one.
 */
public class CameraConfigScreen extends Screen {

    /**
     * Snapshot of the constructor arguments, kept only so commitAndClose can skip the send when
     * nothing changed.
     */
    private final BlockPos pos;
    private final float initialPitch;
    private final float initialYawOffset;
    private final float initialFov;

    /**
     * Live values, overwritten by the slider setters on each drag step.
     */
    private float pitch;
    private float yawOffset;
    private float fov;

    public CameraConfigScreen(BlockPos pos, float pitch, float yawOffset, float fov) {
        super(Component.translatable("mccoasters.camera_config.title"));
        // Immutable copy, so a mutable position passed by the caller cannot shift later.
        this.pos = pos.immutable();
        this.initialPitch = pitch; this.initialYawOffset = yawOffset; this.initialFov = fov;
        this.pitch = pitch; this.yawOffset = yawOffset; this.fov = fov;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int rowH = 24;
        // Layout offsets from this top: sliders at 0, 24 and 48, test button at 76, Done and
        // Cancel at 108.
        int top = height / 2 - 56;

        // Pitch runs from -90 to 90, yaw offset from -180 to 180, FOV from 30 to 110.
        addRenderableWidget(new FloatSlider(cx - 100, top, 200, 20, -90f, 90f, pitch,
                "mccoasters.camera_config.pitch_label", v -> pitch = v));
        addRenderableWidget(new FloatSlider(cx - 100, top + rowH, 200, 20, -180f, 180f, yawOffset,
                "mccoasters.camera_config.yaw_label", v -> yawOffset = v));
        addRenderableWidget(new FloatSlider(cx - 100, top + rowH * 2, 200, 20, 30f, 110f, fov,
                "mccoasters.camera_config.fov_label", v -> fov = v));

        addRenderableWidget(Button.builder(Component.translatable("mccoasters.camera_config.test_shot"),
                b -> testShot()).bounds(cx - 100, top + rowH * 3 + 4, 200, 20).build());

        int bottom = top + rowH * 4 + 12;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, this.title, width / 2, height / 2 - 78, 0xFFFFFF);

        ResourceLocation tex = ClientPhotoStore.getTextureLocation(pos);
        int size = 90;
        // Preview sits 108 pixels right of centre, 8 pixels past the 200-wide column that ends at
        // cx + 100, with its top level with the first slider.
        int x = width / 2 + 108, y = height / 2 - 56;
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF202020);
        g.drawCenteredString(font, Component.translatable("mccoasters.camera_config.preview"),
                x + size / 2, y - 11, 0xA0A0A0);
        if (tex != null) {
            int res = Config.photoResolution;
            // Draws the whole res-by-res texture, from u and v at 0, scaled into the 90-pixel
            // square.
            g.blit(tex, x, y, size, size, 0f, 0f, res, res, res, res);
        } else {
            g.drawCenteredString(font, Component.translatable("mccoasters.camera_config.no_shot"),
                    x + size / 2, y + size / 2 - 4, 0xA0A0A0);
        }
    }

    /** Capture a shot from the camera block's eye using the current slider values
     *  and upload it to the server. */
    private void testShot() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        BlockState st = mc.level.getBlockState(pos);
        // Returns silently if the block is no longer a camera, for example when it was broken
        // while the screen was open.
        if (!(st.getBlock() instanceof CameraBlock)) return;
        Direction facing = st.getValue(CameraBlock.FACING);
        Vec3 eye = CameraBlock.captureEye(pos, facing);
        float yaw = CameraBlock.captureYaw(facing, yawOffset);
        // The callback uploads the resulting PNG bytes tagged with this position.
        PhotoCapture.request(pos, eye, yaw, pitch, fov, Config.photoResolution,
                png -> PacketDistributor.sendToServer(
                        new UploadPhotoPacket(pos, png)));
    }

    private void commitAndClose() {
        // Exact float comparison: a slider that was moved away and back to the same value can
        // still count as changed.
        if (pitch != initialPitch || yawOffset != initialYawOffset || fov != initialFov) {
            PacketDistributor.sendToServer(
                    new SetCameraConfigPacket(pos, pitch, yawOffset, fov));
        }
        onClose();
    }

    private final class FloatSlider extends AbstractSliderButton {
        private final float min, max;
        private final String labelKey;
        private final Consumer<Float> setter;

        FloatSlider(int x, int y, int w, int h, float min, float max, float cur,
                    String labelKey, Consumer<Float> setter) {
            // Normalises the current value into the 0–1 slider range, e.g. fov 70 in 30..110 gives
            // (70 − 30) / 80 = 0.5.
            super(x, y, w, h, Component.empty(), (cur - min) / (max - min));
            this.min = min; this.max = max;
            this.labelKey = labelKey; this.setter = setter;
            // Sets the label now, so the value shows before the first drag.
            updateMessage();
        }
        /**
         * Inverse of the constructor mapping: 0.5 in 30..110 gives 70.
         */
        private float current() { return (float) (min + value * (max - min)); }
        @Override protected void updateMessage() {
            // The label rounds to whole degrees while the stored value keeps its fraction, so 12.6
            // displays as 13.
            setMessage(Component.translatable(labelKey, String.format("%.0f", current())));
        }
        @Override protected void applyValue() {
            setter.accept(current());
            updateMessage();
        }
    }
}
