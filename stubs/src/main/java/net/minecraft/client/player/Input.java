// Stand-in for the host class net.minecraft.client.player.Input.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The player's movement input, read each tick from the forward and back keys. */
public class Input {
    private final Options options;
    public boolean up;
    public boolean down;
    public float forwardImpulse;

    public Input(Options options) {
        this.options = options;
    }

    public void tick() {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        forwardImpulse = up == down ? 0f : up ? 1f : -1f;
    }
}
