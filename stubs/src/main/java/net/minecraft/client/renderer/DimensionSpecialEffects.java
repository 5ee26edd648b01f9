// Stand-in for the host class net.minecraft.client.renderer.DimensionSpecialEffects.
package net.minecraft.client.renderer;

/** How a dimension looks. */
public class DimensionSpecialEffects {
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(boolean constantAmbientLight) {
        this.constantAmbientLight = constantAmbientLight;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }
}
