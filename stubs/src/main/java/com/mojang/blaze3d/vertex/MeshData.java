// Stand-in for the host class com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Built vertices: in the stand-in each vertex is its position, three floats. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    /** Layout, count and primitive mode of the built vertices. */
    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
