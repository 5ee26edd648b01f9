// Stand-in for the host class net.minecraft.client.renderer.RenderBuffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

/** The shared vertex buffers of a frame. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
