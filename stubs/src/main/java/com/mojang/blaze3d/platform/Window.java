// Stand-in for the host class com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** The game window: its size and GUI scale (no window is opened). */
public final class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    /** The window handle (there is no real window). */
    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
