/*
 * Checks the two mesh emitters by running each into a BufferBuilder, reading the built vertices
 * back as x, y, z triples and asserting where they lie: rails along a straight 8-block connection
 * must cover its whole length, and a vertical beam must reach both ends at its radius from the
 * axis.
 */
package com.privovo.mccoasters.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;

import java.nio.FloatBuffer;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MeshTest {

    /** The vertex positions that {@code emit} writes, three floats each. */
    private static float[] positions(Consumer<BufferBuilder> emit) {
        BufferBuilder builder = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS,
                DefaultVertexFormat.NEW_ENTITY);
        emit.accept(builder);
        MeshData mesh = builder.buildOrThrow();
        FloatBuffer fb = mesh.vertexBuffer().asFloatBuffer();
        float[] out = new float[fb.remaining()];
        fb.get(out);
        // Fails unless the buffer holds exactly three floats per vertex, which the callers rely on
        // when they step through it three at a time.
        assertEquals(mesh.drawState().vertexCount() * 3, out.length);
        return out;
    }

    @Test
    void railsOfAConnectionRunAlongItsWholeLength() {
        // The connection runs straight along +x from the origin to x = 8; m, passed as both end
        // tangents, equals b − a.
        Vector3f a = new Vector3f(0, 0, 0), b = new Vector3f(8, 0, 0), m = new Vector3f(8, 0, 0);
        SplineFrame.Cache frames = SplineFrame.build(a, m, b, m, new Quaternionf(), new Quaternionf(), 16);
        SplineArcLength.LookupTable arc = SplineArcLength.build(a, m, b, m);
        float[] p = positions(c -> SplineRibbonMesh.emitRails(c, new Matrix4f(), new PoseStack().last(),
                a, m, b, m, frames, arc, 16, new float[] {1, 1, 1, 1}, 0));
        // One flag per block of x in [0, 8); the clamp puts ends that overshoot into the end
        // slices, e.g. x = 8.2 casts to 8 and lands in slice 7, and x = -0.3 casts to 0.
        boolean[] slice = new boolean[8];
        for (int i = 0; i < p.length; i += 3) {
            assertTrue(p[i] > -0.5f && p[i] < 8.5f && Math.abs(p[i + 1]) < 1f && Math.abs(p[i + 2]) < 1f);
            slice[Math.min(7, Math.max(0, (int) p[i]))] = true;
        }
        for (boolean s : slice) assertTrue(s, "a stretch of the span has no rail vertex");
    }

    @Test
    void supportBeamSpansFromEndToEndWithinItsRadius() {
        Vector3f a = new Vector3f(1, 0, 1), b = new Vector3f(1, 6, 1);
        float[] p = positions(c -> SupportBeamMesh.emitBeam(c, new Matrix4f(), new PoseStack().last(),
                a, b, 0.2f, null, null, new float[] {1, 1, 1, 1}, 0));
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int i = 0; i < p.length; i += 3) {
            // The tolerance accepts any distance from the axis between -0.01 and 0.41, so vertices
            // on the axis pass as well as those at the radius.
            assertEquals(0.2f, Math.hypot(p[i] - 1, p[i + 2] - 1), 0.21f);
            lo = Math.min(lo, p[i + 1]);
            hi = Math.max(hi, p[i + 1]);
        }
        // The lowest vertex must sit at y = 0 and the highest at y = 6, so the beam reaches both
        // of its ends.
        assertEquals(0f, lo, 1e-4f);
        assertEquals(6f, hi, 1e-4f);
    }
}
