// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by id: register replaces (and closes) an old one, release closes and forgets it. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
