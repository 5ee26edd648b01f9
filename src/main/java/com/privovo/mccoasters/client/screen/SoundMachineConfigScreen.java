package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.block.SoundMachineMode;
import com.privovo.mccoasters.network.SetSoundMachineConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Simple modal for the Sound Machine: mode, sound id, volume, pitch, and play
 * radius. The sound field is a text box with an inline, filterable browser of
 * every registered sound (click, or type, to pick; selecting one plays the
 * sound once so you can hear it). On Done it sends a {@link
 * SetSoundMachineConfigPacket}.
 */
public class SoundMachineConfigScreen extends Screen {
    private final BlockPos targetPos;

    private SoundMachineMode selectedMode;
    private String currentSoundId;
    private float volume;
    private float pitch;
    private int radius;

    private boolean browseOpen = false;

    private Button modeButton;
    private EditBox soundBox;
    private SoundIdList soundList;

    /** Guards the {@link EditBox} responder while the field is reset by us
     * (pre-fill / preview) so replacing the text doesn't re-filter the list. */
    private boolean suppressFilter = false;

    /** The currently auditioned picker sound; stopped before each new preview. */
    private SimpleSoundInstance previewPlaying;

    /** Every registered sound id, sorted once on open. */
    private final List<String> allSoundIds;

    public SoundMachineConfigScreen(BlockPos targetPos, SoundMachineMode mode,
                                    String soundId, float volume, float pitch, int radius) {
        super(Component.translatable("mccoasters.sound_machine_config.title"));
        this.targetPos = targetPos.immutable();
        this.selectedMode = mode;
        this.currentSoundId = soundId;
        this.volume = volume;
        this.pitch = pitch;
        this.radius = radius;

        List<String> ids = new ArrayList<>();
        for (var rl : BuiltInRegistries.SOUND_EVENT.keySet()) {
            ids.add(rl.toString());
        }
        // Sorted by the full namespace:path string, so ids of one namespace group together. The
        // ids are taken once here, so refiltering only scans this list and not the registry.
        ids.sort(String::compareTo);
        this.allSoundIds = ids;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int top = this.height / 2 - 80;

        // Mode — cycles to the next mode.
        this.modeButton = Button.builder(modeLabel(), btn -> {
            this.selectedMode = this.selectedMode.next();
            // Auto-switch the sound to the mode's natural pick when the current one
            // is still the untouched default, so cycling to Music swaps the
            // explosion for the coaster's ride theme. This replaces the field text,
            // so guard the filter like any other reset.
            if (this.selectedMode == SoundMachineMode.MUSIC
                    && "minecraft:entity.generic.explode".equals(this.currentSoundId)) {
                // Without the guard, an open browser would filter down to the ride theme alone.
                // soundBox is always built by the time this runs, because clicks only arrive after
                // init.
                this.suppressFilter = true;
                this.currentSoundId = "mccoasters:coaster.ride_theme";
                this.soundBox.setValue(this.currentSoundId);
                this.suppressFilter = false;
            }
            this.modeButton.setMessage(modeLabel());
        }).bounds(cx - 100, top, 200, 20).build();
        this.addRenderableWidget(this.modeButton);

        // Sound id text box + a small dropdown toggle for the inline browser.
        int soundY = top + 36;
        this.soundBox = new EditBox(this.font, cx - 100, soundY, 176, 20,
                Component.translatable("mccoasters.sound_machine_config.sound_label"));
        this.soundBox.setMaxLength(128);
        // This is set before the responder is attached, so the pre-fill neither overwrites
        // currentSoundId nor filters the list.
        this.soundBox.setValue(this.currentSoundId);
        this.soundBox.setHint(Component.translatable("mccoasters.sound_machine_config.sound_hint"));
        // Every edit, typed or set by code, updates currentSoundId untrimmed. Filtering runs only
        // while the browser exists and no code-driven reset is in progress.
        this.soundBox.setResponder(text -> {
            this.currentSoundId = text;
            if (!this.suppressFilter && this.soundList != null) {
                this.soundList.refilter(text);
            }
        });
        this.addRenderableWidget(this.soundBox);

        this.addRenderableWidget(Button.builder(
                Component.literal(this.browseOpen ? "▲" : "▼"),
                btn -> {
                    this.browseOpen = !this.browseOpen;
                    stopPreview();
                    // Re-runs init from the screen's fields, so typed text and slider values
                    // survive the toggle, and the arrow face is redrawn for the new state.
                    this.rebuildWidgets();
                }).bounds(cx + 80, soundY, 20, 20).build());

        int bottom = top + 138;
        if (this.browseOpen) {
            // Inline filterable browser: takes the space the below-box controls occupy.
            int listTop = soundY + 26;
            // The list takes the slider area above Done. listTop is top + 62, so the height is 138
            // - 62 - 4 = 72 pixels, about five 14-pixel rows.
            int listHeight = bottom - listTop - 4;
            this.soundList = new SoundIdList(Minecraft.getInstance(), this.width, listHeight, listTop, 14);
            this.soundList.refilter("");
            // Put the cursor at the end and select the whole current id.
            this.soundBox.moveCursorToEnd(false);
            this.soundBox.setHighlightPos(0);
            this.addRenderableWidget(this.soundList);
            this.setInitialFocus(this.soundBox);
        } else {
            // Cleared so the responder stops filtering once the browser is closed.
            this.soundList = null;
            this.addRenderableWidget(new VolumeSlider(cx - 100, soundY + 26, 200, 20));
            this.addRenderableWidget(new PitchSlider(cx - 100, soundY + 50, 200, 20));
            this.addRenderableWidget(new RadiusSlider(cx - 100, soundY + 74, 200, 20));
            this.setInitialFocus(this.soundBox);
        }

        // Done / Cancel
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> commitAndClose())
                .bounds(cx - 102, bottom, 100, 20).build());
        // Cancel sends nothing; it only stops the preview.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, btn -> { stopPreview(); this.onClose(); })
                .bounds(cx + 2, bottom, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int top = this.height / 2 - 80;
        g.drawCenteredString(this.font, this.title, this.width / 2, top - 16, 0xFFFFFF);
        // This label fills the gap between the mode button, which ends at top + 20, and the sound
        // box at top + 36.
        g.drawString(this.font, Component.translatable("mccoasters.sound_machine_config.sound_label"),
                this.width / 2 - 100, top + 26, 0xA0A0A0, false);
    }

    private Component modeLabel() {
        return Component.translatable("mccoasters.sound_machine_config.mode_label",
                Component.translatable(this.selectedMode.translationKey()));
    }

    private void commitAndClose() {
        stopPreview();
        String id = this.currentSoundId.trim();
        // A blank or whitespace-only field falls back to the explosion id. The packet is sent even
        // when nothing changed.
        if (id.isEmpty()) id = "minecraft:entity.generic.explode";
        PacketDistributor.sendToServer(new SetSoundMachineConfigPacket(
                this.targetPos, this.selectedMode, id, this.volume, this.pitch, this.radius));
        this.onClose();
    }

    /** Picker choice: put the id in the box and audition it once. Both writes
     * are guarded so they don't re-filter the list under the mouse click. */
    private void pickSound(String id) {
        this.suppressFilter = true;
        this.currentSoundId = id;
        this.soundBox.setValue(id);
        this.suppressFilter = false;
        playPreview(id);
    }

    private void playPreview(String id) {
        stopPreview();
        // An unparsable or unregistered id plays nothing, but any earlier preview has already been
        // stopped.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return;
        SoundEvent ev = BuiltInRegistries.SOUND_EVENT.getOptional(rl).orElse(null);
        if (ev == null) return;
        // UI sound (doesn't need a world/emitter), fixed pitch so it's a faithful preview.
        this.previewPlaying = SimpleSoundInstance.forUI(ev, 1.0f);
        Minecraft.getInstance().getSoundManager().play(this.previewPlaying);
    }

    private void stopPreview() {
        if (this.previewPlaying != null) {
            Minecraft.getInstance().getSoundManager().stop(this.previewPlaying);
            this.previewPlaying = null;
        }
    }

    /** Filterable list of sound ids; clicking a row picks it. */
    private final class SoundIdList
            extends ObjectSelectionList<SoundIdList.IdEntry> {

        SoundIdList(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }

        /** Repopulate with ids matching the filter and reset the scroll. */
        void refilter(String text) {
            this.clearEntries();
            // Case-insensitive substring match; a blank or whitespace-only filter lists every id.
            String needle = text.trim().toLowerCase(Locale.ROOT);
            for (String id : SoundMachineConfigScreen.this.allSoundIds) {
                if (needle.isEmpty() || id.toLowerCase(Locale.ROOT).contains(needle)) {
                    this.addEntry(new IdEntry(id));
                }
            }
            // Scroll goes back to the top so the first match is visible.
            this.setScrollAmount(0.0);
        }

        @Override
        public int getRowWidth() {
            return 220;
        }

        @Override
        protected int getScrollbarPosition() {
            // A row width of 220 puts the row edge 110 pixels right of center, and the scrollbar
            // sits just beyond it.
            return SoundMachineConfigScreen.this.width / 2 + 112;
        }

        private final class IdEntry
                extends ObjectSelectionList.Entry<IdEntry> {
            private final String id;

            IdEntry(String id) {
                this.id = id;
            }

            @Override
            public Component getNarration() {
                return Component.literal(id);
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int rowWidth,
                               int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Exact string match, so a partially typed id, or one with surrounding spaces,
                // highlights no row.
                int color = id.equals(SoundMachineConfigScreen.this.currentSoundId)
                        ? 0xFFD080 : (hovered ? 0xFFFFFF : 0xC0C0C0);
                g.drawString(SoundMachineConfigScreen.this.font, id, left + 2, top + 2, color, false);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                SoundIdList.this.setSelected(this);
                SoundMachineConfigScreen.this.pickSound(id);
                // Consumes the click for any mouse button.
                return true;
            }
        }
    }

    /** 0.0–2.0. Display rounded to two places. */
    private final class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int w, int h) {
            // Maps 0..2 onto 0..1; a volume of 1.0 starts at 0.5.
            super(x, y, w, h, Component.empty(), (SoundMachineConfigScreen.this.volume - 0.0f) / 2.0f);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.sound_machine_config.volume_label",
                    String.format("%.2f", SoundMachineConfigScreen.this.volume)));
        }

        @Override
        protected void applyValue() {
            SoundMachineConfigScreen.this.volume = (float) (0.0 + this.value * 2.0);
        }
    }

    /** 0.5–2.0. Display rounded to two places. */
    private final class PitchSlider extends AbstractSliderButton {
        PitchSlider(int x, int y, int w, int h) {
            // Maps 0.5..2 onto 0..1; a pitch of 1.0 starts at about 0.333.
            super(x, y, w, h, Component.empty(), (SoundMachineConfigScreen.this.pitch - 0.5f) / 1.5f);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.sound_machine_config.pitch_label",
                    String.format("%.2f", SoundMachineConfigScreen.this.pitch)));
        }

        @Override
        protected void applyValue() {
            SoundMachineConfigScreen.this.pitch = (float) (0.5 + this.value * 1.5);
        }
    }

    /** 4–48 blocks. */
    private final class RadiusSlider extends AbstractSliderButton {
        private static final int MIN_R = 4;
        private static final int MAX_R = 48;

        RadiusSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(),
                    (SoundMachineConfigScreen.this.radius - MIN_R) / (double) (MAX_R - MIN_R));
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("mccoasters.sound_machine_config.radius_label",
                    SoundMachineConfigScreen.this.radius));
        }

        @Override
        protected void applyValue() {
            // Rounds to a whole block, then clamps; a value of 0.5 gives 22 + 4 = 26.
            SoundMachineConfigScreen.this.radius = Math.max(MIN_R, Math.min(MAX_R,
                    (int) Math.round(this.value * (MAX_R - MIN_R)) + MIN_R));
        }
    }
}
