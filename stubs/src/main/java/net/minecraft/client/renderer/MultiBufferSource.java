// Stand-in for the host interface net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        // The given buffer is ignored and each render type gets its own builder, where the host
        // shares the passed buffer between types.
        return new BufferSource();
    }

    /** Batches vertices per render type until endBatch, which "draws" (ends) them. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        protected BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type,
                    t -> new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY));
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        }

        public void endBatch() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) endBatch(type);
        }
    }
}
