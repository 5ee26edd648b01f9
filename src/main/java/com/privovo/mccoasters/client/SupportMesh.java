package com.privovo.mccoasters.client;

import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The geometry of one support beam baked into a client-side {@link VertexBuffer}, drawn via
 * {@code drawWithShader}.
 *
 * <p><b>Origin-relative:</b> vertices are emitted relative to the beam's first endpoint
 * ({@link #origin}); the model-view matrix supplies the translation when drawing.
 */
public final class SupportMesh implements AutoCloseable {

  private final Vector3f origin;
  private final VertexBuffer beam;

  private SupportMesh(Vector3f origin, VertexBuffer beam) {
    // Copied here and again in origin(), so no caller can move the mesh origin.
    this.origin = new Vector3f(origin);
    this.beam = beam;
  }

  public Vector3f origin() {
    return new Vector3f(origin);
  }

  /** Bakes the beam mesh for {@code a→b} into a freshly-uploaded vertex buffer. */
  public static SupportMesh build(Vector3f a, @Nullable Vector3f aPlateNormal,
      Vector3f b, @Nullable Vector3f bPlateNormal,
      BeamThickness thickness, boolean hasLadder,
      @Nullable SupportBeamGeometry.IBoxMount mountA,
      @Nullable SupportBeamGeometry.IBoxMount mountB, float[] rgba,
          int packedLight, LightRamp lightRamp) {
    Vector3f origin = new Vector3f(a);
    Vector3f aLocal = new Vector3f(0, 0, 0);
    // Keeping vertices local to the first endpoint keeps float values small far from the world
    // origin. For a = (100,64,200) and b = (103,68,200), bLocal is (3,4,0).
    Vector3f bLocal = new Vector3f(b).sub(a);
    // Vertices emit relative to the mesh origin with an identity pose. The light ramp is laid
    // along the same relative segment `aLocal..bLocal`.
    Matrix4f identity = new Matrix4f();
    PoseStack.Pose identityPose = new PoseStack().last();
    // The scope must be open while vertices are emitted. It is ended in the finally block even if
    // emitting throws.
    BakedLightScope.begin(BakedLightScope.alongSegment(aLocal, bLocal, lightRamp));
    ByteBufferBuilder byteBuffer = null;
    try {
      byteBuffer = new ByteBufferBuilder(2048);
      BufferBuilder builder = new BufferBuilder(byteBuffer, VertexFormat.Mode.QUADS,
          DefaultVertexFormat.NEW_ENTITY);
      SupportBeamMesh.emitBeam(builder, identity, identityPose, aLocal, bLocal,
          thickness.radius, aPlateNormal, bPlateNormal, rgba, packedLight);
      if (hasLadder) {
        SupportBeamMesh.emitLadderRungs(builder, identity, identityPose, aLocal, bLocal,
            thickness.radius, rgba, packedLight);
      }
      // Mounted endpoints get a slat centered half its height above the endpoint along the
      // mount's up axis, oriented by the mount's right/up/tan axes.
      if (mountA != null) {
        Vector3f cA = new Vector3f(aLocal).fma(mountA.halfH(), mountA.up());
        SupportBeamMesh.emitSlat(builder, identity, identityPose, cA,
            mountA.right(), mountA.up(), mountA.tan(),
            mountA.halfW(), mountA.halfH(), mountA.halfLen(), rgba, packedLight);
      }
      if (mountB != null) {
        Vector3f cB = new Vector3f(bLocal).fma(mountB.halfH(), mountB.up());
        SupportBeamMesh.emitSlat(builder, identity, identityPose, cB,
            mountB.right(), mountB.up(), mountB.tan(),
            mountB.halfW(), mountB.halfH(), mountB.halfLen(), rgba, packedLight);
      }
      // buildOrThrow throws when no vertices were emitted. The finally block still releases the
      // buffer and the light scope.
      MeshData mesh = builder.buildOrThrow();
      // STATIC usage because the store uploads a mesh once and draws it on many frames until a
      // rebuild.
      VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
      try {
        vbo.bind();
        vbo.upload(mesh);
      } finally {
        // Unbinding in finally keeps a failed upload from leaving this buffer bound.
        VertexBuffer.unbind();
      }
      return new SupportMesh(origin, vbo);
    } finally {
      // Closed only after the upload, since the built mesh data lives in this buffer's memory.
      if (byteBuffer != null) byteBuffer.close();
      BakedLightScope.end();
    }
  }

  /** Draws the beam under {@code modelView} (the per-mesh matrix). */
  public void draw(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    beam.bind();
    beam.drawWithShader(modelView, projection, shader);
    VertexBuffer.unbind();
  }

  @Override
  public void close() {
    // Frees the GPU buffer. The mesh must not be drawn afterwards.
    beam.close();
  }
}
