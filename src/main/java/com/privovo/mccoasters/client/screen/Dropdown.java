/*
 * Provides a generic pick-one widget whose field always shows labeller applied to the live current
 * value. A left click on the field toggles open, and renderWidget draws only the field, never the
 * list. The list is drawn by renderOverlay and clicked through overlayClicked, neither of which
 * the widget calls itself, so the owning screen must call both while isOpen is true. Choosing a
 * row closes the list and passes the option to onSelect. Any click that reaches overlayClicked
 * while the list is open is consumed.
 */
package com.privovo.mccoasters.client.screen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Dropdown widget that shows the current value in a field and opens its option
 * list as a separate overlay drawn above the other widgets. Selection fires
 * onSelect.
 */
public final class Dropdown<T> extends AbstractWidget {
    /**
     * Height of each option row; the list is options.size() × 14 pixels tall.
     */
    private static final int ROW_H = 14;
    private final List<T> options;
    private final Function<T, Component> labeller;
    /**
     * Read on every draw, so the field follows state held elsewhere instead of keeping its own
     * copy.
     */
    private final Supplier<T> current;
    private final Consumer<T> onSelect;
    private boolean open;
    /** How far the option list is lifted in Z so it draws on top. */
    private static final float OVERLAY_Z = 250f;

    public Dropdown(int x, int y, int w, int h, List<T> options,
                    Function<T, Component> labeller, Supplier<T> current, Consumer<T> onSelect) {
        super(x, y, w, h, Component.empty());
        this.options = options;
        this.labeller = labeller;
        this.current = current;
        this.onSelect = onSelect;
    }

    public boolean isOpen() { return open; }
    public void close() { open = false; }

    /** Top y of the option list (below the field while it fits, flipped above otherwise). */
    private int listTop() {
        // For a field at y 200 with height 20, 5 options (70 px) and a screen 240 tall, below + 70
        // = 290 overflows, so the list goes above at 130; if neither side fits it stays below.
        int listH = options.size() * ROW_H;
        int below = getY() + height;
        int screenH = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
        if (below + listH <= screenH) return below;
        int above = getY() - listH;
        return above >= 0 ? above : below;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Dark grey when inactive, lighter when hovered or focused, mid grey otherwise.
        int bg = !active ? 0xFF2A2A2A : (isHoveredOrFocused() ? 0xFF5A5A5A : 0xFF404040);
        g.fill(getX(), getY(), getX() + width, getY() + height, bg);
        g.renderOutline(getX(), getY(), width, height, 0xFF000000);
        int textColor = active ? 0xFFFFFFFF : 0xFF888888;
        Component label = labeller.apply(current.get());
        // Centres 8-pixel text in the field: a height of 20 gives a 6-pixel offset.
        int ty = getY() + (height - 8) / 2;
        g.drawString(mc.font, label, getX() + 5, ty, textColor, false);
        g.drawString(mc.font, Component.literal(open ? "▲" : "▼"), getX() + width - 11, ty, textColor, false);
    }

    /** Draws the open option list, lifted in Z above the other widgets. */
    public void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        if (!open) return;
        Minecraft mc = Minecraft.getInstance();
        // Uses the same listTop as overlayClicked, so the drawn rows and the click hit-test line
        // up.
        int x = getX(), w = width, y = listTop(), n = options.size();
        g.pose().pushPose();
        // The Z lift is pushed and popped, so drawing after the overlay is not raised as well.
        g.pose().translate(0f, 0f, OVERLAY_Z);
        g.fill(x, y, x + w, y + n * ROW_H, 0xF01A1A1A);
        g.renderOutline(x, y, w, n * ROW_H, 0xFF000000);
        for (int i = 0; i < n; i++) {
            int ry = y + i * ROW_H;
            // Hover is tested per row by hand, because the list lies outside the widget's own
            // bounds.
            boolean hov = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW_H;
            if (hov) g.fill(x + 1, ry, x + w - 1, ry + ROW_H, 0xFF3A5A8A);
            g.drawString(mc.font, labeller.apply(options.get(i)), x + 5, ry + 3, 0xFFFFFFFF, false);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on an active, visible field does anything; clicks elsewhere fall
        // through to other widgets.
        if (!active || !visible || button != 0) return false;
        if (isMouseOver(mouseX, mouseY)) {
            open = !open;
            playDownSound(Minecraft.getInstance().getSoundManager());
            return true;
        }
        return false;
    }

    /** Handles clicks while the option list is open. */
    public boolean overlayClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        int x = getX(), w = width, y = listTop(), n = options.size();
        if (button == 0 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + n * ROW_H) {
            // With the list at y 130, a click at y 160 gives (160 − 130) / 14 = 2, the third
            // option.
            int i = (int) ((mouseY - y) / ROW_H);
            // open is cleared before onSelect runs, so the callback already sees the list closed.
            open = false;
            if (i >= 0 && i < n) {
                playDownSound(Minecraft.getInstance().getSoundManager());
                onSelect.accept(options.get(i));
            }
            return true;
        }
        // clicking outside the open list closes it (and swallows the click)
        open = false;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // getMessage is overridden below, so narration reads the current value's label.
        out.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    @Override
    public Component getMessage() {
        // Rebuilt on every call from the live value; the empty message given to the superclass is
        // never returned.
        return labeller.apply(current.get());
    }
}
