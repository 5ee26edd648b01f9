// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget.
package com.mojang.blaze3d.pipeline;

/** A framebuffer of a given size; it holds its clear colour (nothing is drawn into it). */
public abstract class RenderTarget {
    public int width;
    public int height;
    private final float[] clearColor = {1f, 1f, 1f, 0f};

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** The clear colour as ABGR (NativeImage's pixel order). */
    public int clearColorAbgr() {
        return Math.round(clearColor[3] * 255f) << 24 | Math.round(clearColor[2] * 255f) << 16
                | Math.round(clearColor[1] * 255f) << 8 | Math.round(clearColor[0] * 255f);
    }

    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void destroyBuffers() {
    }
}
