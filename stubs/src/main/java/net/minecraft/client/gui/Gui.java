// Stand-in for the host class net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The in-game HUD: its layers, drawn in order (the game's own layers draw nothing here). */
public class Gui {
    public final List<NamedLayer> layers = new ArrayList<>(List.of(new NamedLayer(VanillaGuiLayers.HOTBAR, (g, d) -> { })));

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (NamedLayer layer : layers) layer.layer().render(graphics, delta);
    }

    /** A HUD layer and its id. */
    public record NamedLayer(ResourceLocation id, LayeredDraw.Layer layer) {
    }
}
