package com.privovo.mccoasters.client;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.item.PlankSawItem;
import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.track.PlankGeometry;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws player-placed {@link SupportBeam}s on the client. Metal beams are cached per beam in
 * {@link SupportMeshStore} and drawn as baked vertex buffers at {@link
 * RenderLevelStageEvent.Stage#AFTER_CUTOUT_BLOCKS} with the {@code entityCutout(rail.png)} render
 * type. Wooden beams are drawn as plank-sprite quads through the block atlas at {@code
 * AFTER_TRANSLUCENT_BLOCKS}, together with direction arrows while a Plank Saw is held.
 *
 * <p>Light is sampled along each beam by {@link #lightSamplesFor}, spread-clamped and cached per
 * beam for a few ticks.
 */
public final class SupportBeamRenderer {

  private static final ResourceLocation BEAM_TEXTURE =
      MCCoasters.id("textures/track/rail.png");
  private static final float[] BEAM_TINT = {0.55f, 0.55f, 0.60f, 1.0f};

  /** Padding added on each axis around a beam's bounding box. */
  private static final double AABB_PAD = 0.5;

  /** Target spacing between light samples along a beam, in blocks. */
  private static final float LIGHT_RAMP_TILE_M = 1.5f;
  /** Upper bound on light samples along a beam's full length. */
  private static final int LIGHT_RAMP_MAX_SAMPLES = 33;

  /** Adjacent beam light samples may differ at most this much. */
  private static final int LIGHT_RAMP_MAX_SPREAD = 5;

  /** Base number of ticks a cached light ramp is reused before being re-sampled. */
  private static final int LIGHT_RAMP_REFRESH_TICKS = 5;

  private SupportBeamRenderer() {}

  public static void onRenderLevel(RenderLevelStageEvent event) {
    RenderLevelStageEvent.Stage stage = event.getStage();
    // Metal beams draw after cutout blocks; wooden planks and their arrows after translucent blocks.
    boolean cutout = stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS;
    boolean translucent = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
    // The event fires once per render stage, and only these two stages draw anything here.
    if (!cutout && !translucent) return;
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null) return;
    if (ClientSupportGraph.getAll().isEmpty()) return;

    WorldStageLighting.setupLevel(level);

    Camera camera = event.getCamera();
    // Culling, light sampling and every camera-relative offset below use this one position, so
    // they stay consistent with each other.
    Vec3 camPos = PhotoCapture.cameraPosOr(camera.getPosition());
    // Distance-cull against the game's fog so distant beams are skipped.
    Frustum frustum = event.getFrustum();
    // A beam is skipped once even its nearest possible point lies past 90% of the fog end. With a
    // fog end of 192, that cut-off is 172.8 blocks.
    double fogCull = RenderSystem.getShaderFogEnd() * SplineRibbonRenderer.FOG_CULL_FACTOR;

    // Resolve, frustum/fog-cull and sample light for every visible beam.
    List<VisibleBeam> visible = new ArrayList<>();
    for (SupportBeam beam : ClientSupportGraph.getAll()) {
      Resolved r = resolve(level, beam);
      if (r == null) continue;
      AABB aabb = beamAabb(r.a, r.b);
      // With no frustum, only the fog distance culls.
      if (frustum != null && !frustum.isVisible(aabb)) continue;
      // Half the box diagonal is the radius of a sphere around the box. Subtracting it from the
      // centre distance gives a lower bound on how close any part of the beam can be. For a beam
      // from (0,0,0) to (4,0,0), the padded box is 5×1×1 and halfDiag is about 2.6.
      double halfDiag = 0.5 * Math.sqrt(
          aabb.getXsize() * aabb.getXsize()
              + aabb.getYsize() * aabb.getYsize()
              + aabb.getZsize() * aabb.getZsize());
      if (aabb.getCenter().distanceTo(camPos) - halfDiag > fogCull) continue;
      // This single midpoint value lights the plank quads. It is also part of the metal mesh cache
      // key.
      int packedLight = sampleMidLight(level, r.a, r.b);
      // The ramp is sampled for wooden beams too, which keeps every beam's light cache entry
      // fresh.
      visible.add(new VisibleBeam(beam, r, packedLight, lightSamplesFor(level, beam, r)));
    }
    if (visible.isEmpty()) return;

    if (translucent) {
      renderWoodenPlanks(visible, event.getPoseStack(), camPos);
      // While a Plank Saw is held, show an up arrow on each wooden beam.
      if (plankSawHeld()) renderUpArrows(visible, event.getPoseStack(), camPos);
      // The translucent pass ends here, so the cached metal meshes are only drawn in the cutout
      // pass.
      return;
    }

    // Wooden beams are drawn in the translucent stage; only metal beams use the cached meshes.
    List<SupportMesh> meshes = new ArrayList<>(visible.size());
    for (VisibleBeam v : visible) {
      if (v.beam.isWooden()) continue;
      float[] beamTint = DyeColorTints.metallicFor(v.beam.color());
      // The light ramp passed here is the cached array from lightSamplesFor, so it stays the same
      // between refreshes. A change in midpoint light or in ramp contents rebuilds the mesh.
      meshes.add(SupportMeshStore.get(v.beam.id(), v.resolved.a, v.resolved.aPlate, v.resolved.b,
          v.resolved.bPlate, v.beam.thickness(), v.beam.hasLadder(), v.resolved.mountA, v.resolved.mountB, beamTint,
              v.packedLight, v.lightRamp));
    }
    if (meshes.isEmpty()) return;

    Matrix4f camRot = event.getModelViewMatrix();
    Matrix4f projection = RenderSystem.getProjectionMatrix();
    RenderType beamType = RenderType.entityCutout(BEAM_TEXTURE);
    beamType.setupRenderState();
    // Read after setupRenderState so it returns the shader that render type installed.
    ShaderInstance shader = RenderSystem.getShader();
    for (SupportMesh mesh : meshes) {
      // Mesh vertices are relative to the mesh origin, so each mesh gets its own model-view
      // translated to that origin.
      mesh.draw(meshModelView(camRot, mesh.origin(), camPos), projection, shader);
    }
    // Restores the state set up above once every mesh is drawn.
    beamType.clearRenderState();
  }

  /**
   * Wooden beams as plank-sprite quads through the block-atlas {@code entityCutout} path. Vertices
   * are emitted in world space, so the pose is shifted by the camera position.
   */
  private static void renderWoodenPlanks(List<VisibleBeam> visible, PoseStack poseStack, Vec3 camPos) {
    // Returning early avoids opening and flushing a buffer when no visible beam is wooden.
    boolean any = false;
    for (VisibleBeam v : visible) {
      if (v.beam.isWooden()) {
        any = true;
        break;
      }
    }
    if (!any) return;
    Minecraft mc = Minecraft.getInstance();
    TextureAtlas atlas = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    RenderType type = RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    VertexConsumer base = buffers.getBuffer(type);
    float[] white = {1f, 1f, 1f, 1f};
    poseStack.pushPose();
    // Plank vertices are emitted in world coordinates, so shifting by minus the camera position
    // makes them camera-relative.
    poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
    Matrix4f mat = poseStack.last().pose();
    PoseStack.Pose last = poseStack.last();
    for (VisibleBeam v : visible) {
      if (!v.beam.isWooden()) continue;
      float[] he = PlankGeometry.halfExtents(v.beam.thickness());
      TextureAtlasSprite sprite =
          atlas.getSprite(v.beam.wood().plankSprite());
      // Wrapping remaps the plank's 0..1 UVs into this sprite's region of the block atlas.
      VertexConsumer cons = sprite.wrap(base);
      SupportBeamMesh.emitPlank(cons, mat, last, v.resolved.a, v.resolved.b, he[0], he[1],
          v.beam.roll(), white, v.packedLight, v.beam.hasLadder());
    }
    poseStack.popPose();
    // Flushes this render type now, within the translucent stage.
    buffers.endBatch(type);
  }

  /** True when the player holds a Plank Saw in either hand. */
  private static boolean plankSawHeld() {
    LocalPlayer p = Minecraft.getInstance().player;
    return p != null && (p.getMainHandItem().getItem() instanceof PlankSawItem
        || p.getOffhandItem().getItem() instanceof PlankSawItem);
  }

  /**
   * Gold line arrows pointing along each wooden beam's plank up axis, drawn from the middle of the
   * plank's top face.
   */
  private static void renderUpArrows(List<VisibleBeam> visible, PoseStack poseStack, Vec3 camPos) {
    Minecraft mc = Minecraft.getInstance();
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    VertexConsumer cons = buffers.getBuffer(RenderType.lines());
    float[] rgba = {1f, 0.85f, 0.1f, 1f};
    poseStack.pushPose();
    poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
    Matrix4f mat = poseStack.last().pose();
    PoseStack.Pose last = poseStack.last();
    for (VisibleBeam v : visible) {
      if (!v.beam.isWooden()) continue;
      Vec3 a = new Vec3(v.resolved.a.x, v.resolved.a.y, v.resolved.a.z);
      Vec3 b = new Vec3(v.resolved.b.x, v.resolved.b.y, v.resolved.b.z);
      Vec3[] basis = PlankGeometry.basis(a, b, v.beam.roll());
      // Without a basis there is no orientation for the arrow, so that beam gets none.
      if (basis == null) continue;
      Vec3 u = basis[0], w = basis[1], axis = basis[2];
      float[] he = PlankGeometry.halfExtents(v.beam.thickness());
      // One arrow at the center of the plank's top face.
      Vec3 mid = a.add(b).scale(0.5);
      // he[1] is the half-thickness along w, so the arrow starts on the top face, not inside the
      // plank.
      Vec3 base = mid.add(w.scale(he[1]));
      // Lengths are in blocks. The tip is 0.35 above the face, and each barb ends 0.12 back along
      // w and 0.12 to the side.
      float stem = 0.35f, head = 0.12f;
      Vec3 tip = base.add(w.scale(stem));
      drawLine(cons, mat, last, base, tip, rgba);
      Vec3 backIn = tip.subtract(w.scale(head));
      // Four barbs along ±u and ±axis make the head readable from any viewing angle.
      for (Vec3 side : new Vec3[] {u.scale(head), u.scale(-head), axis.scale(head),
          axis.scale(-head)}) {
        drawLine(cons, mat, last, tip, backIn.add(side), rgba);
      }
    }
    poseStack.popPose();
    buffers.endBatch(RenderType.lines());
  }

  private static void drawLine(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
      Vec3 p1, Vec3 p2, float[] rgba) {
    // The lines render type takes a per-vertex normal, which here is the unit direction of the
    // line.
    float dx = (float) (p2.x - p1.x), dy = (float) (p2.y - p1.y), dz = (float) (p2.z - p1.z);
    float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // A zero-length line would divide by zero, so its normal stays (0,0,0).
    if (len > 0) {
      dx /= len;
      dy /= len;
      dz /= len;
    }
    cons.addVertex(mat, (float) p1.x, (float) p1.y, (float) p1.z)
        .setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setNormal(pose, dx, dy, dz);
    cons.addVertex(mat, (float) p2.x, (float) p2.y, (float) p2.z)
        .setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setNormal(pose, dx, dy, dz);
  }

  /** The camera model-view matrix translated to the mesh origin, relative to the camera. */
  private static Matrix4f meshModelView(Matrix4f camRot, Vector3f origin, Vec3 camPos) {
    // The event's matrix is copied first, because JOML's translate changes the matrix it is called
    // on.
    return new Matrix4f(camRot).translate(
        origin.x - (float) camPos.x,
        origin.y - (float) camPos.y,
        origin.z - (float) camPos.z);
  }

  private record VisibleBeam(SupportBeam beam, Resolved resolved, int packedLight, int[] lightRamp) {}

  /** Endpoints resolved to world float vecs, their optional plate normals and mounts. */
  private record Resolved(Vector3f a, @Nullable Vector3f aPlate,
      Vector3f b, @Nullable Vector3f bPlate, @Nullable SupportBeamGeometry.IBoxMount mountA,
      @Nullable SupportBeamGeometry.IBoxMount mountB) {
  }

  private static Resolved resolve(ClientLevel level, SupportBeam beam) {
    SupportBeamGeometry.Segment seg =
        SupportBeamGeometry.segment(level, ClientSupportGraph.VIEW, beam);
    // A beam with no segment is left out of this frame.
    if (seg == null) return null;
    Vector3f a = toVec3f(seg.a());
    Vector3f b = toVec3f(seg.b());
    Vector3f aPlate = plateNormal(level, beam.a());
    Vector3f bPlate = plateNormal(level, beam.b());
    SupportBeamGeometry.IBoxMount mountA = SupportBeamGeometry.iboxMountAt(
        level, beam.a());
    SupportBeamGeometry.IBoxMount mountB = SupportBeamGeometry.iboxMountAt(
        level, beam.b());
    return new Resolved(a, aPlate, b, bPlate, mountA, mountB);
  }

  /**
   * The block's face normal when the endpoint is a block that isn't a track anchor (so the renderer
   * emits a plate), or {@code null} otherwise.
   */
  @Nullable
  private static Vector3f plateNormal(ClientLevel level, SupportEndpoint ep) {
    if (ep instanceof SupportEndpoint.BlockEndpoint be
        && !(level.getBlockEntity(be.pos()) instanceof TrackAnchorBlockEntity)) {
      Direction f = be.face();
      return new Vector3f(f.getStepX(), f.getStepY(), f.getStepZ());
    }
    return null;
  }

  private static Vector3f toVec3f(Vec3 v) {
    return new Vector3f((float) v.x, (float) v.y, (float) v.z);
  }

  /** Packed light at the block containing the beam's midpoint. */
  private static int sampleMidLight(ClientLevel level, Vector3f a, Vector3f b) {
    float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f, mz = (a.z + b.z) * 0.5f;
    // containing() floors each coordinate, so a midpoint of y=64.9 samples block y=64.
    return LevelRenderer.getLightColor(level, BlockPos.containing(mx, my, mz));
  }

  private record BeamLightEntry(long nextTick, int[] samples) {}

  /** Per-beam light cache: id → {next resample tick, ramp}. Pruned by {@link #evictBeamLight}. */
  private static final Map<UUID, BeamLightEntry> BEAM_LIGHT =
      new HashMap<>();

  /** Drop a beam's cached light ramp. */
  public static void evictBeamLight(UUID id) {
    BEAM_LIGHT.remove(id);
  }

  /** Drop every cached beam light ramp so each beam is re-sampled on its next frame. */
  public static void clearLightRamps() {
    BEAM_LIGHT.clear();
  }

  /**
   * Light samples evenly spaced along the beam, clamped so adjacent samples differ at most {@link
   * #LIGHT_RAMP_MAX_SPREAD}. The result is cached per beam and re-sampled after a refresh window
   * staggered by the beam's id.
   */
  private static int[] lightSamplesFor(ClientLevel level, SupportBeam beam, Resolved r) {
    long now = level.getGameTime();
    BeamLightEntry cached = BEAM_LIGHT.get(beam.id());
    // The cached ramp is reused until its next tick, even if the beam has moved since.
    if (cached != null && now < cached.nextTick()) return cached.samples();
    float len = new Vector3f(r.b).sub(r.a).length();
    // One sample per 1.5 blocks plus one, kept between 2 and 33. A 6-block beam gets 5 samples, a
    // 0.2-block beam gets 2 and a 60-block beam gets 33. Because n is at least 2, n - 1 below is
    // never zero.
    int n = Math.max(2, Math.min(LIGHT_RAMP_MAX_SAMPLES,
        Math.round(len / LIGHT_RAMP_TILE_M) + 1));
    int[] out = new int[n];
    BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
    for (int i = 0; i < n; i++) {
      // f runs from 0 to 1 inclusive, so the first sample sits at a and the last at b.
      float f = (float) i / (n - 1);
      float x = r.a.x + (r.b.x - r.a.x) * f;
      float y = r.a.y + (r.b.y - r.a.y) * f;
      float z = r.a.z + (r.b.z - r.a.z) * f;
      // Sample the block and the one above it, keeping the brighter sky and block light.
      bp.set(Math.floor(x), Math.floor(y), Math.floor(z));
      int here = LevelRenderer.getLightColor(level, bp);
      bp.setY(bp.getY() + 1);
      int above = LevelRenderer.getLightColor(level, bp);
      // Sky and block light are maxed separately, so each channel comes from whichever block is
      // brighter in it.
      out[i] = LightRamp.pack(
          Math.max(LightRamp.sky(here), LightRamp.sky(above)),
          Math.max(LightRamp.block(here), LightRamp.block(above)));
    }
    // Clamping limits adjacent samples to a difference of 5, so no sharp light step appears along
    // the beam.
    int[] clamped = LightRamp.of(out).clampSpread(LIGHT_RAMP_MAX_SPREAD).samples();
    // The refresh lands 5 to 9 ticks ahead, offset by the id hash so beams don't all re-sample on
    // the same tick. floorMod keeps the offset non-negative: a hash of -3 gives 2, so 7 ticks.
    long next = now + LIGHT_RAMP_REFRESH_TICKS + Math.floorMod(beam.id().hashCode(),
        LIGHT_RAMP_REFRESH_TICKS);
    BEAM_LIGHT.put(beam.id(), new BeamLightEntry(next, clamped));
    return clamped;
  }

  /** Padded bounding box around the whole beam. */
  private static AABB beamAabb(Vector3f a, Vector3f b) {
    // Padding keeps a perfectly vertical or axis-aligned beam from having a zero-width box.
    return new AABB(
        Math.min(a.x, b.x) - AABB_PAD, Math.min(a.y, b.y) - AABB_PAD,
        Math.min(a.z, b.z) - AABB_PAD, Math.max(a.x, b.x) + AABB_PAD,
        Math.max(a.y, b.y) + AABB_PAD, Math.max(a.z, b.z) + AABB_PAD);
  }
}
