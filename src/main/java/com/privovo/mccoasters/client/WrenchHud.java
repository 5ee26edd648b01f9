package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.item.ElementPlacerItem;
import com.privovo.mccoasters.item.PlankSawItem;
import com.privovo.mccoasters.item.TrackSupportItem;
import com.privovo.mccoasters.item.TrackWrenchItem;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.element.TrackElements;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.privovo.mccoasters.wrench.WrenchToolMode;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Quaternionf;

/**
 * Top-left readout for the wrench: the held rotation mode, the active tool, the snap
 * step (marked when fine snap is on), a cycling hint and the targeted anchor's
 * current orientation. When no wrench is held, the support, plank-saw or element
 * placer panel is shown instead for whichever of those tools is held.
 */
public final class WrenchHud {

    private WrenchHud() {}

    public static final LayeredDraw.Layer LAYER = WrenchHud::render;

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Skips drawing when there is no player yet or the HUD is hidden, so nothing here touches
        // a null player.
        if (player == null || mc.options.hideGui) return;
        // Wrench wins when held in either hand; otherwise dispatch to whichever
        // specialised tool is held, checking support, then saw, then placer.
        boolean wrench = player.getMainHandItem().getItem() instanceof TrackWrenchItem
                || player.getOffhandItem().getItem()  instanceof TrackWrenchItem;
        // The wrench takes priority in either hand. Otherwise only one panel is drawn, checked in
        // the order support, saw, placer, so holding two of them shows the first match.
        if (!wrench) {
            boolean support = player.getMainHandItem().getItem() instanceof TrackSupportItem
                    || player.getOffhandItem().getItem()  instanceof TrackSupportItem;
            if (support) { renderSupportPanel(g, mc); return; }
            boolean saw = player.getMainHandItem().getItem() instanceof PlankSawItem
                    || player.getOffhandItem().getItem()  instanceof PlankSawItem;
            if (saw)     { renderPlankSawPanel(g, mc); return; }
            boolean placer = player.getMainHandItem().getItem() instanceof ElementPlacerItem
                    || player.getOffhandItem().getItem()  instanceof ElementPlacerItem;
            if (placer)  { renderElementPlacerPanel(g, mc); return; }
            // None of the tools is held, so nothing is drawn.
            return;
        }

        Font font = mc.font;
        // The capacity is only a starting size. Five base lines plus up to five anchor lines can
        // exceed it, and the list grows as needed.
        List<Line> lines = new ArrayList<>(8);

        // Mode readout.
        lines.add(new Line(Component.translatable("mccoasters.wrench.mode_label"), 0xFFAAAAAA));
        lines.add(new Line(Component.translatable(ClientWrenchState.getMode().translationKey()), 0xFFFFFFFF));

        // Tool readout — shows which input axis the next click adjusts.
        lines.add(new Line(
                Component.translatable("mccoasters.wrench.tool_changed", Component.translatable(
                        ClientWrenchToolState.getTool().translationKey())),
                0xFFFFFFFF));

        // Snap state. While the fine-snap key is down, drop the step to snap/3
        // (rounded down, but never below 1) and tag the readout with an asterisk
        // so the user has visible feedback that fine-mode is on.
        boolean fine = isFineSnapHeld(mc);
        // Fine snap divides with integer division and clamps at 1. For example, 15 gives 5, 10
        // gives 3, and 2 gives 0, which is raised to 1 so the step never becomes zero.
        int snap = fine ? Math.max(1, Config.rotationSnapDegrees / 3) : Config.rotationSnapDegrees;
        String marker = fine ? " *" : "";
        lines.add(new Line(
                Component.translatable("mccoasters.wrench.snap_label", snap + "°" + marker),
                fine ? 0xFF66AAFF : 0xFFFFFFFF));

        // Casual cycling hint.
        lines.add(new Line(Component.translatable("mccoasters.wrench.hud_cycle_hint"), 0xFF66AAFF));

        // Targeted-block readout (if the player is looking at an anchor).
        HitResult hr = mc.hitResult;
        // Checking for a null level guards the block-entity lookup. A miss or an entity hit fails
        // the pattern, so no anchor lines are added.
        if (hr instanceof BlockHitResult bhr && mc.level != null) {
            BlockPos pos = bhr.getBlockPos();
            // A null block entity fails the instanceof test, so empty positions are skipped.
            if (mc.level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be) {
                appendAnchorReadout(lines, be, pos);
            }
        }

        drawPanel(g, font, lines);
    }

    /** Build the readout for the track support tool: its mode and beam thickness. */
    private static void renderSupportPanel(GuiGraphics g, Minecraft mc) {
        java.util.List<Line> lines = new java.util.ArrayList<>(5);
        lines.add(new Line(Component.translatable("mccoasters.support.hud_label"), 0xFFAAAAAA));
        lines.add(new Line(Component.translatable(
                ClientSupportToolModeState.getMode().translationKey()), 0xFFFFFFFF));
        BeamThickness t = ClientSupportWrenchThickness.get();
        lines.add(new Line(Component.translatable("mccoasters.support.thickness_label"),
                0xFFAAAAAA));
        lines.add(new Line(Component.translatable(
                "mccoasters.beam_thickness." + t.name().toLowerCase(Locale.ROOT)), 0xFFFFFFFF));
        lines.add(new Line(Component.translatable("mccoasters.support.hud_cycle_hint"),
                0xFF66AAFF));
        drawPanel(g, mc.font, lines);
    }

    /** Build the plank-saw sub-mode readout — same shape as
     *  {@link #renderSupportPanel}, parameterised by {@link ClientPlankSawModeState}. */
    private static void renderPlankSawPanel(GuiGraphics g, Minecraft mc) {
        java.util.List<Line> lines = new java.util.ArrayList<>(5);
        lines.add(new Line(Component.translatable("mccoasters.plank_saw.hud_label"), 0xFFAAAAAA));
        lines.add(new Line(Component.translatable(
                ClientPlankSawModeState.getMode().translationKey()), 0xFFFFFFFF));
        // Thickness is read from the same ClientSupportWrenchThickness as the support panel, so
        // both tools show one shared setting. The cycle hint key is also the support one.
        BeamThickness t = ClientSupportWrenchThickness.get();
        lines.add(new Line(Component.translatable("mccoasters.support.thickness_label"),
                0xFFAAAAAA));
        lines.add(new Line(Component.translatable(
                "mccoasters.beam_thickness." + t.name().toLowerCase(Locale.ROOT)), 0xFFFFFFFF));
        lines.add(new Line(Component.translatable("mccoasters.support.hud_cycle_hint"),
                0xFF66AAFF));
        drawPanel(g, mc.font, lines);
    }

    /** Build the readout for the track element placer. Two states: an active
     *  capture (shows corner progress) and the normal session (shows the
     *  selected element, the pre-flight cost and the key hints). */
    private static void renderElementPlacerPanel(GuiGraphics g, Minecraft mc) {
        java.util.List<Line> lines = new java.util.ArrayList<>(4);
        lines.add(new Line(Component.translatable("mccoasters.element.hud_label"), 0xFFAAAAAA));

        if (ClientElementPlacerState.isCapturing()) {
            lines.add(new Line(
                    Component.translatable("mccoasters.element.hud_capture",
                            ClientElementPlacerState.captureName()), 0xFFFFFFFF));
            BlockPos cs = ClientElementPlacerState.captureStart();
            lines.add(new Line(cs == null
                    ? Component.translatable("mccoasters.element.hud_capture_start")
                    : Component.translatable("mccoasters.element.hud_capture_end",
                            cs.getX() + ", " + cs.getY() + ", " + cs.getZ()), 0xFFFFFFFF));
            lines.add(new Line(Component.translatable("mccoasters.element.hud_capture_cancel"), 0xFF66AAFF));
        } else {
            lines.add(new Line(elementLabel(), 0xFFFFFFFF));
            int anchors = ClientElementPlacerState.previewAnchors();
            int pieces  = ClientElementPlacerState.previewPieces();
            // The cost line appears only when the preview has anchors and the player is not in
            // instant-build mode. A negative piece count selects the anchors-only wording.
            if (anchors > 0 && mc.player != null && !mc.player.getAbilities().instabuild) {
                lines.add(new Line(pieces >= 0
                        ? Component.translatable("mccoasters.element.hud_cost", anchors, pieces)
                        : Component.translatable("mccoasters.element.hud_cost_anchors", anchors),
                        0xFFFFFFFF));
            }
            lines.add(new Line(Component.translatable("mccoasters.element.hud_open_hint"), 0xFF66AAFF));
        }
        drawPanel(g, mc.font, lines);
    }

    /** Display name of the session's current element or blueprint. */
    private static Component elementLabel() {
        String id = ClientElementPlacerState.elementId();
        if (id == null) return Component.translatable("mccoasters.element.hud_none");
        // Ids with the "bp:" prefix are blueprints. substring(3) drops exactly that prefix, so
        // "bp:x" is shown as "x".
        if (id.startsWith("bp:")) {
            return Component.translatable("mccoasters.element.hud_blueprint", id.substring(3));
        }
        // Ids unknown to TrackElements fall back to the raw id as literal text rather than a
        // missing translation.
        return TrackElements.byId(id)
                .map(el -> (Component) Component.translatable(el.translationKey()))
                .orElse(Component.literal(id));
    }

    /** Lines + colors paired so we can compute the panel width before drawing. */
    private record Line(Component text, int color) {}

    /** Draws a translucent panel with one text line per entry, top-left anchored at
     *  (8, 8). Width grows to fit the longest line. */
    private static void drawPanel(GuiGraphics g, Font font, List<Line> lines) {
        int boxWidth = 0;
        for (Line l : lines) boxWidth = Math.max(boxWidth, font.width(l.text()));
        // This adds 4 px of padding on each side of the widest line.
        boxWidth += 8;
        // With a line height of 9, three lines give a panel 3 * 9 + 8 = 35 px tall.
        int boxHeight = lines.size() * font.lineHeight + 8;
        int x = 8, y = 8;
        // ARGB black with alpha 0xA0 gives a translucent backing.
        g.fill(x, y, x + boxWidth, y + boxHeight, 0xA0000000);
        for (int i = 0; i < lines.size(); i++) {
            // Text starts at the 4 px inset, one line height per row, and is drawn without a drop
            // shadow.
            g.drawString(font, lines.get(i).text(), x + 4, y + 4 + i * font.lineHeight,
                    lines.get(i).color(), false);
        }
    }

    /**
     * Appends a divider, the anchor position (labelled when a non-empty label exists), its bank,
     * pitch and heading, and optional tangent-scale and segment lines.
     */
    private static void appendAnchorReadout(List<Line> lines, TrackAnchorBlockEntity be, BlockPos pos) {
        Quaternionf q = be.getOrientation();
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(q);

        lines.add(new Line(Component.literal("───"), 0xFFAAAAAA));

        String label = be.getLabel();
        if (label != null && !label.isEmpty()) {
            lines.add(new Line(Component.translatable("mccoasters.wrench.anchor_at_labelled",
                    label, pos.getX(), pos.getY(), pos.getZ()), 0xFFFFFFFF));
        } else {
            lines.add(new Line(Component.translatable("mccoasters.wrench.anchor_at",
                    pos.getX(), pos.getY(), pos.getZ()), 0xFFFFFFFF));
        }
        lines.add(new Line(Component.translatable("mccoasters.wrench.bank_pitch_heading",
                fmt(e.bank()), fmt(e.pitch()), fmt(e.heading())), 0xFFFFFFFF));

        // Tangent scale readout — shown when it's not the 1.0 default or the
        // magnitude tool is active.
        float scale = be.getTangentMagnitudeScale();
        // Scale is also shown at exactly 1.0 while the magnitude tool is active, so the value
        // being edited is always visible.
        if (scale != 1.0f || ClientWrenchToolState.getTool() == WrenchToolMode.MAGNITUDE) {
            lines.add(new Line(Component.translatable("mccoasters.wrench.tangent_scale",
                    String.format("%.2fx", scale)), 0xFFFFFFFF));
        }

        // Segment readout — only non-NORMAL anchors get a dedicated line so the
        // standard case stays quiet.
        if (be.getSegmentType() != AnchorSegmentType.NORMAL) {
            // hasNeighborSignal on the block entity's level is the live read.
            boolean active = be.getLevel() != null && be.getLevel().hasNeighborSignal(pos);
            lines.add(new Line(Component.translatable("mccoasters.wrench.segment",
                    Component.translatable(be.getSegmentType().translationKey()),
                    String.format("%.1f m/s", be.getTargetSpeed()),
                    Component.translatable(active
                            ? "mccoasters.anchor_config.power_on"
                            : "mccoasters.anchor_config.power_off")), 0xFFFFFFFF));
        }
    }

    /** Format degrees with up to 1 decimal, dropping the trailing ".0" for clean
     *  cardinals (e.g. 0° / 90° / 180°). */
    private static String fmt(float deg) {
        // Values within 0.05 of a whole number print without a decimal. For example, 89.97 shows
        // "90°", while 89.94 shows "89.9°".
        if (Math.abs(deg - Math.round(deg)) < 0.05f) return String.format("%d°", Math.round(deg));
        return String.format("%.1f°", deg);
    }

    /** True while left Ctrl is down, which switches the wrench to finer steps.
     *  Used here for HUD feedback. */
    public static boolean isFineSnapHeld(Minecraft mc) {
        // This reads the physical left Ctrl key directly, not a key mapping, so rebinding keys
        // does not change it and right Ctrl does not count.
        long w = mc.getWindow().getWindow();
        return InputConstants.isKeyDown(w, InputConstants.KEY_LCONTROL);
    }

    public static ResourceLocation id() {
        return MCCoasters.id("wrench_hud");
    }
}
