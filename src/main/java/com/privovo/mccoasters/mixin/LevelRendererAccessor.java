/*
 * Mixin generates the bodies of these accessor methods at runtime. Each one reads or writes the
 * named private field of LevelRenderer directly. There are six render targets and one transparency
 * post chain, and each has a getter and setter pair.
 */
package com.privovo.mccoasters.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.PostChain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Getters and setters for the {@code LevelRenderer} render targets and
 * the transparency post chain.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {

    /**
     * Getter and setter pairs use the same field name, so a caller can save a target, swap in
     * another and later restore the saved one.
     */
    @Accessor("entityTarget")
    RenderTarget mccoasters$getEntityTarget();

    @Accessor("entityTarget")
    void mccoasters$setEntityTarget(RenderTarget target);

    @Accessor("translucentTarget")
    RenderTarget mccoasters$getTranslucentTarget();

    @Accessor("translucentTarget")
    void mccoasters$setTranslucentTarget(RenderTarget target);

    @Accessor("itemEntityTarget")
    RenderTarget mccoasters$getItemEntityTarget();

    @Accessor("itemEntityTarget")
    void mccoasters$setItemEntityTarget(RenderTarget target);

    @Accessor("particlesTarget")
    RenderTarget mccoasters$getParticlesTarget();

    @Accessor("particlesTarget")
    void mccoasters$setParticlesTarget(RenderTarget target);

    @Accessor("weatherTarget")
    RenderTarget mccoasters$getWeatherTarget();

    @Accessor("weatherTarget")
    void mccoasters$setWeatherTarget(RenderTarget target);

    @Accessor("cloudsTarget")
    RenderTarget mccoasters$getCloudsTarget();

    @Accessor("cloudsTarget")
    void mccoasters$setCloudsTarget(RenderTarget target);

    /**
     * The transparency chain is a PostChain rather than a RenderTarget, but it is accessed in the
     * same way as the targets above.
     */
    @Accessor("transparencyChain")
    PostChain mccoasters$getTransparencyChain();

    @Accessor("transparencyChain")
    void mccoasters$setTransparencyChain(PostChain chain);
}
