// Stand-in for the host class net.minecraft.client.gui.LayeredDraw.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** HUD layers drawn in order (the stand-in keeps them in Gui). */
public class LayeredDraw {
    /** One HUD layer. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
