// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** The render state that the code reads back (matrices, shader, fog); no GPU calls. */
public final class RenderSystem {
    private static final Matrix4f projection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static ShaderInstance shader;
    private static float shaderFogEnd = 192f;

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        // This copies into one shared matrix, so an earlier getProjectionMatrix result changes
        // too; the real method stores a new copy each time.
        projection.set(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(ShaderInstance instance) {
        shader = instance;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }
}
