// Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
