package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.math.LightRamp;
import com.privovo.mccoasters.math.SplineArcLength;
import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.TrackConnection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Caches one {@link TrackMesh} per connection. On each request the stored inputs are
 * compared with the requested ones; if they match the cached mesh is reused, otherwise
 * the old mesh is closed and a new one is built and stored.
 */
public final class TrackMeshStore {
    private TrackMeshStore() {}

    /**
     * Keyed by the connection's equals and hashCode, holding at most one live mesh per connection.
     */
    private static final Map<TrackConnection, Entry> ENTRIES = new HashMap<>();

    private record Entry(
            Quaternionf qA, Quaternionf qB,
            float scaleA, float scaleB,
            Vector3f pA, Vector3f pB,
            float[] railColor,
            float[] tieTint,
            float[] lsmFinColor,
            int packedLight,
            int[] lightRamp,
            AnchorSegmentType outgoingSegmentType,
            CoasterType coasterType,
            boolean capStart, boolean capEnd,
            boolean flume, boolean flumeCapStart, boolean flumeCapEnd,
            TrackMesh mesh) {
    }

    /**
     * Returns the cached mesh for the connection, building/rebuilding it if the
     * orientation, scale, endpoint, colour, light, segment type, coaster type or
     * cap/flume inputs differ from the cached entry. The tangents, frame cache, arc
     * table and sample count are not compared, so changes to them alone reuse the
     * cached mesh.
     */
    public static TrackMesh get(TrackConnection conn, Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB,
                                 SplineFrame.Cache frameCache, SplineArcLength.LookupTable arc,
                                 Quaternionf qA, Quaternionf qB, float scaleA, float scaleB,
                                 int samples, float[] railColor, float[] tieTint,
                                 int packedLight, int[] lightRamp, AnchorSegmentType outgoingSegmentType,
                                 float[] lsmFinColor, CoasterType coasterType, boolean capStart, boolean capEnd,
                                 boolean flume, boolean flumeCapStart, boolean flumeCapEnd) {
        Entry existing = ENTRIES.get(conn);
        // Arrays.equals treats two null arrays as equal, so a null lightRamp can still reuse the
        // entry.
        if (existing != null
                && quaternionEq(existing.qA, qA)
                && quaternionEq(existing.qB, qB)
                && existing.scaleA == scaleA
                && existing.scaleB == scaleB
                && existing.pA.equals(pA)
                && existing.pB.equals(pB)
                && java.util.Arrays.equals(existing.railColor, railColor)
                && java.util.Arrays.equals(existing.tieTint, tieTint)
                && java.util.Arrays.equals(existing.lsmFinColor, lsmFinColor)
                && existing.packedLight == packedLight
                && java.util.Arrays.equals(existing.lightRamp, lightRamp)
                && existing.outgoingSegmentType == outgoingSegmentType
                && existing.coasterType == coasterType
                && existing.capStart == capStart && existing.capEnd == capEnd
                && existing.flume == flume
                && existing.flumeCapStart == flumeCapStart
                && existing.flumeCapEnd == flumeCapEnd) {
            return existing.mesh;
        }
        // The replaced mesh is closed here, so a mesh returned by an earlier call must not be used
        // once its inputs change.
        if (existing != null) existing.mesh.close();
        TrackMesh fresh = TrackMesh.build(pA, mA, pB, mB, frameCache, arc, samples,
                railColor, tieTint, packedLight, outgoingSegmentType, lsmFinColor,
                coasterType, capStart, capEnd, flume, flumeCapStart, flumeCapEnd,
                LightRamp.of(lightRamp));
        // Inputs are copied so later changes by the caller to its vectors, quaternions or arrays
        // cannot alter the stored key. lightRamp may be null, but the three colour arrays are
        // cloned unchecked and so must be non-null.
        ENTRIES.put(conn, new Entry(
                new Quaternionf(qA), new Quaternionf(qB), scaleA, scaleB,
                new Vector3f(pA), new Vector3f(pB),
                railColor.clone(), tieTint.clone(), lsmFinColor.clone(), packedLight,
                lightRamp == null ? null : lightRamp.clone(), outgoingSegmentType,
                coasterType, capStart, capEnd, flume, flumeCapStart, flumeCapEnd, fresh));
        return fresh;
    }

    /** Drops and closes the cached mesh for a connection. */
    public static void evict(TrackConnection conn) {
        Entry e = ENTRIES.remove(conn);
        if (e != null) e.mesh.close();
    }

    /**
     * Closes every cached mesh, so all meshes handed out earlier become unusable.
     */
    public static void clear() {
        for (Entry e : ENTRIES.values()) e.mesh.close();
        ENTRIES.clear();
    }

    /**
     * Components are compared exactly. q and -q give the same rotation but compare unequal and
     * force a rebuild, and a NaN component never matches, so it rebuilds on every call.
     */
    private static boolean quaternionEq(Quaternionf a, Quaternionf b) {
        return a.x == b.x && a.y == b.y && a.z == b.z && a.w == b.w;
    }
}
