package com.privovo.mccoasters;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Test helper: a player's clicks and typing on the open screen. */
public final class Clicks {
    private Clicks() {}

    public static List<AbstractWidget> widgets() {
        return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList();
    }

    /**
     * Left-clicks a widget of the open screen near its right edge (sliders go to their top value). The click goes
     * to the widget itself, as the stand-in's untranslated labels make some checkboxes overlap their neighbours.
     */
    public static void click(AbstractWidget w) {
        Screen screen = Minecraft.getInstance().screen;
        if (w.mouseClicked(w.getX() + w.getWidth() - 1, w.getY() + w.getHeight() / 2.0, 0)
                && screen.children().contains(w)) screen.setFocused(w);
        PacketDistributor.handleServerbound();
    }

    /** Clicks the n-th visible widget whose text starts with {@code text}. */
    public static void click(String text, int n) {
        click(widgets().stream().filter(w -> w.visible && w.getMessage().getString().startsWith(text)).toList().get(n));
    }

    public static void click(String text) {
        click(text, 0);
    }

    /** Types {@code text} into the focused widget. */
    public static void typed(String text) {
        text.chars().forEach(c -> Minecraft.getInstance().keyboardHandler.charTyped(0L, c, 0));
    }

    /** Clicks the n-th text box and types {@code text} over what it held (up to 8 characters). */
    public static void type(int n, String text) {
        click(widgets().stream().filter(EditBox.class::isInstance).toList().get(n));
        for (int i = 0; i < 8; i++) Game.key(GLFW.GLFW_KEY_BACKSPACE);
        typed(text);
    }
}
