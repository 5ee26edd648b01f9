// Stand-in for the host class com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

/** Draws built meshes; with no GPU it only counts the vertices drawn, so the host can tell what was drawn. */
public final class BufferUploader {
    static long drawn;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        drawn += mesh.drawState().vertexCount();
    }

    /** Vertices drawn so far, by immediate batches and by vertex buffers. */
    public static long drawnVertices() {
        return drawn;
    }
}
