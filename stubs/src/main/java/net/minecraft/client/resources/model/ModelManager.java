// Stand-in for the host class net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** Holds the texture atlases, one per location. */
public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
