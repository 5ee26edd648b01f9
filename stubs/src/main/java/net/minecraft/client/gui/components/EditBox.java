// Stand-in for the host class net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: value, cursor and selection, typing and editing keys while focused, a responder. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    /**
     * Ignored in this stub; Minecraft shows the hint while the box is empty and unfocused.
     */
    public void setHint(Component hint) {
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int pos) {
        highlight = Math.max(0, Math.min(value.length(), pos));
    }

    private void moveCursorTo(int pos, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlight = cursor;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    /** Replaces the selection (or inserts at the cursor) with {@code text}, within the length limit. */
    private void insertText(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        value = value.substring(0, from) + text + value.substring(to);
        moveCursorTo(from + text.length(), false);
        onValueChange();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // This stub lets the section sign through, unlike Minecraft, which rejects it as a
        // disallowed chat character.
        if (!isActive() || !isFocused() || c < ' ' || c == 127) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ctrl shortcuts such as select all, copy, paste and cut are not handled here, unlike
        // Minecraft.
        if (!isActive() || !isFocused()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (cursor == highlight) {
                    int to = keyCode == GLFW.GLFW_KEY_BACKSPACE ? cursor - 1 : cursor + 1;
                    if (to < 0 || to > value.length()) return true;
                    highlight = to;
                }
                insertText("");
            }
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursor - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursor + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }
}
