// Stand-in for the host class net.minecraft.client.KeyboardHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard input as the window reports it: with a screen open, keys and characters go to the screen;
 * otherwise a key sets the registered key mappings bound to it (a press counts as a click).
 */
public class KeyboardHandler {
    private final Minecraft minecraft;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** {@code action} is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        boolean down = action != GLFW.GLFW_RELEASE;
        InputConstants.setKeyDown(key, down);
        if (minecraft.screen != null) {
            if (down) minecraft.screen.keyPressed(key, scanCode, modifiers);
            return;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (!mapping.matches(key)) continue;
            mapping.setDown(down);
            if (action == GLFW.GLFW_PRESS) mapping.click();
        }
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null && Character.isBmpCodePoint(codePoint)) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        }
    }
}
