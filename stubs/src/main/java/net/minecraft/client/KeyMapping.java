// Stand-in for the host class net.minecraft.client.KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named key binding: whether its key is held, and the presses not yet consumed. */
public class KeyMapping {
    private final int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.key = key;
    }

    boolean matches(int keyCode) {
        return key == keyCode;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /** Counts one press. */
    void click() {
        clickCount++;
    }

    /** Takes one pending press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
