// Stand-in for the host class net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

/** A shader program, by name (nothing is compiled). */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
