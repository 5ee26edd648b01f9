// Stand-in for the host class com.mojang.blaze3d.vertex.VertexBuffer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** A GPU vertex buffer: keeps the uploaded mesh; drawing only counts its vertices (no GPU). */
public class VertexBuffer implements AutoCloseable {
    private MeshData mesh;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        this.mesh = mesh;
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (mesh != null) BufferUploader.drawn += mesh.drawState().vertexCount();
    }

    @Override
    public void close() {
        mesh = null;
    }

    /** Upload hint. */
    public enum Usage {
        STATIC, DYNAMIC
    }
}
