// Stand-in for the host class net.minecraft.client.Options.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** The client's settings and its key mappings (the game's own and the registered ones). */
public class Options {
    public boolean hideGui;
    public int renderDistance = 12;
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement");
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp, keyDown));

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
