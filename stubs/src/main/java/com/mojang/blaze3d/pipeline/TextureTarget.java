// Stand-in for the host class com.mojang.blaze3d.pipeline.TextureTarget.
package com.mojang.blaze3d.pipeline;

/** An off-screen render target. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
