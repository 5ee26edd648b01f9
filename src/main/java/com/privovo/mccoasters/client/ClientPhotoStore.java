package com.privovo.mccoasters.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.privovo.mccoasters.MCCoasters;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Client-side cache of {@link NativeImage}-backed dynamic textures — one
 * per camera position, registered under a {@link ResourceLocation} id
 * derived from that position.
 */
public final class ClientPhotoStore {
    private ClientPhotoStore() {}

    private static final Logger LOG = LogUtils.getLogger();

    private static ResourceLocation idFor(BlockPos camera) {
        // Each position gets one fixed id, so a new photo for the same camera registers under the
        // same id again.
        return MCCoasters.id("photo/" + Long.toUnsignedString(camera.asLong()));
    }

    /**
     * Decodes {@code png} and registers it with the texture manager
     * under the id for {@code camera}. Logs and returns if decoding
     * fails.
     */
    public static void addOrUpdate(BlockPos camera, byte[] png) {
        // Immutable key, so later changes to a mutable camera position cannot leave a stale map
        // entry.
        BlockPos key = camera.immutable();
        NativeImage img;
        try {
            img = NativeImage.read(png);
        } catch (Exception e) {
            LOG.warn("[mccoasters] failed to decode photo for {}", key, e);
            // On a decode failure, any texture already registered for this camera stays in place.
            return;
        }
        ResourceLocation id = idFor(key);
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(img));
        LOCATIONS.put(key, id);
    }

    /**
     * Returns the texture id bound to {@code camera}, or
     * {@code null} if no photo has been received for it yet (or the
     * texture has been released via {@link #remove}).
     */
    public static ResourceLocation getTextureLocation(BlockPos camera) {
        return LOCATIONS.get(camera);
    }

    /** True if a texture is currently registered for {@code camera}. */
    public static boolean has(BlockPos camera) {
        return LOCATIONS.containsKey(camera);
    }

    /**
     * Releases the texture bound to {@code camera} via the texture
     * manager. Idempotent.
     */
    public static void remove(BlockPos camera) {
        ResourceLocation id = LOCATIONS.remove(camera.immutable());
        if (id != null) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }

    /** Releases all registered photo textures. */
    public static void clear() {
        for (ResourceLocation id : LOCATIONS.values()) {
            // Every texture is released before the map is emptied, so none stays registered
            // without an entry to release it later.
            Minecraft.getInstance().getTextureManager().release(id);
        }
        LOCATIONS.clear();
    }

    /**
     * Keys are always immutable positions. Lookups with a mutable position still match through
     * BlockPos equality.
     */
    private static final Map<BlockPos, ResourceLocation> LOCATIONS = new HashMap<>();
}
