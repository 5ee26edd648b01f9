package com.privovo.mccoasters.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the final {@code mainRenderTarget} field of {@link Minecraft}.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {

    @Mutable
    @Accessor("mainRenderTarget")
    void mccoasters$setMainRenderTarget(RenderTarget target);
}
