// Stand-in for the host class net.minecraft.client.renderer.LightTexture.
package net.minecraft.client.renderer;

/** The light-map texture; packs block and sky light into one int. */
public class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
