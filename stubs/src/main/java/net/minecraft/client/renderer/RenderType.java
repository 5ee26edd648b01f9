// Stand-in for the host class net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

/** A named render state (shader, texture, blending); one instance per name and texture. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final String name;
    private final ShaderInstance shader;

    private RenderType(String name) {
        this.name = name;
        this.shader = new ShaderInstance(name);
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture == null ? name : name + "[" + texture + "]", RenderType::new);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType lines() {
        return of("lines", null);
    }

    public static RenderType gui() {
        return of("gui", null);
    }

    public static RenderType cutout() {
        return of("cutout", null);
    }

    /** Selects this type's shader (the GPU state itself is not touched). */
    public void setupRenderState() {
        RenderSystem.setShader(shader);
    }

    /**
     * Empty here, while the host undoes the state that setupRenderState applied.
     */
    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
