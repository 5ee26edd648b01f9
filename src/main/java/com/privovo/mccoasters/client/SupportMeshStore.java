package com.privovo.mccoasters.client;

import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SupportBeamGeometry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Client-side {@link SupportMesh} cache, rebuilt when a beam's endpoints, plate normals,
 * thickness, ladder flag, mounts or lighting change.
 */
public final class SupportMeshStore {

  private SupportMeshStore() {
  }

  private record Entry(Vector3f a, @Nullable Vector3f aPlate, Vector3f b,
      @Nullable Vector3f bPlate, BeamThickness thickness, boolean hasLadder,
      @Nullable SupportBeamGeometry.IBoxMount mountA,
      @Nullable SupportBeamGeometry.IBoxMount mountB,
      float[] rgba, int packedLight, int[] lightRamp,
      SupportMesh mesh) {
  }

  private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

  /** The cached mesh for {@code key}, rebuilt when any cached input changed. */
  public static SupportMesh get(UUID key, Vector3f a, @Nullable Vector3f aPlate, Vector3f b,
      @Nullable Vector3f bPlate,
      BeamThickness thickness, boolean hasLadder,
      @Nullable SupportBeamGeometry.IBoxMount mountA,
      @Nullable SupportBeamGeometry.IBoxMount mountB,
      float[] rgba, int packedLight, int[] lightRamp) {
    Entry existing = ENTRIES.get(key);
    // Vector3f.equals compares floats exactly, so any endpoint movement, however small, rebuilds
    // the mesh.
    if (existing != null
        && existing.a.equals(a) && Objects.equals(existing.aPlate, aPlate)
        && existing.b.equals(b) && Objects.equals(existing.bPlate, bPlate)
        && existing.thickness == thickness && existing.hasLadder == hasLadder
        && Objects.equals(existing.mountA, mountA)
        && Objects.equals(existing.mountB, mountB)
        && Arrays.equals(existing.rgba, rgba)
        && existing.packedLight == packedLight
        && Arrays.equals(existing.lightRamp, lightRamp)) {
      return existing.mesh;
    }
    // The replaced mesh is closed first so its GPU buffer is freed, not leaked.
    if (existing != null) existing.mesh.close();
    SupportMesh fresh = SupportMesh.build(
        a, aPlate, b, bPlate, thickness, hasLadder,
        mountA, mountB, rgba, packedLight, LightRamp.of(lightRamp));
    // Store copies so later changes to the caller's vectors or array can't alter the cache key.
    ENTRIES.put(key, new Entry(new Vector3f(a), copy(aPlate),
        new Vector3f(b), copy(bPlate), thickness, hasLadder,
        mountA, mountB, rgba == null ? null : rgba.clone(), packedLight,
        lightRamp == null ? null : lightRamp.clone(), fresh));
    return fresh;
  }

  private static @Nullable Vector3f copy(@Nullable Vector3f v) {
    return v == null ? null : new Vector3f(v);
  }

  /** Drop the cached beam mesh for {@code key}. */
  public static void evict(UUID key) {
    // The mesh is closed as it leaves the map, so nothing can draw a freed buffer.
    Entry e = ENTRIES.remove(key);
    if (e != null) e.mesh.close();
  }

  /** Drop every cached beam mesh. */
  public static void clear() {
    // Every GPU buffer is closed before the map forgets it.
    for (Entry e : ENTRIES.values()) e.mesh.close();
    ENTRIES.clear();
  }

}
