// Stand-in for the host class com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/** Key codes and the keyboard's held keys (set by the host's KeyboardHandler). */
public final class InputConstants {
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Records a key as held or released (what the window system would report). */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    /** Kind of input a key mapping listens to. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
