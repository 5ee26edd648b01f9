// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

/** Collects vertices (their positions) into a ByteBufferBuilder; build() hands them out as MeshData. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only the position is written, 12 bytes per vertex whatever the format, and the setters
        // below drop their values; the real BufferBuilder writes every element the format names.
        buffer.reserve(12).putFloat(x).putFloat(y).putFloat(z);
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** The vertices written so far, or null when there are none. */
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData mesh = new MeshData(buffer.take(), new MeshData.DrawState(format, vertices, mode));
        vertices = 0;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
