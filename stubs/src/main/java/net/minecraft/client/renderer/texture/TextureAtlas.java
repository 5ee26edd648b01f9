// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Sprites packed into one texture: each sprite asked for gets its own cell of a fixed grid (the stand-in
 * loads no images, so every sprite is one cell).
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int GRID = 64;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int cell = sprites.size();
            float u0 = (cell % GRID) / (float) GRID, v0 = (cell / GRID) / (float) GRID;
            return new TextureAtlasSprite(n, u0, v0, u0 + 1f / GRID, v0 + 1f / GRID);
        });
    }
}
