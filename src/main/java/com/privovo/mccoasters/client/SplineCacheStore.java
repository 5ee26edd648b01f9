package com.privovo.mccoasters.client;

import com.privovo.mccoasters.math.SplineFrame;
import com.privovo.mccoasters.track.TrackConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Client-side lazy cache for `SplineFrame.Cache` LUTs, keyed by
/// `TrackConnection`. A LUT is rebuilt whenever the cached spline inputs
/// change (any of scaleA/scaleB/qA/qB or p0/p1 differ from the cached record).
///
/// ConcurrentHashMap keeps concurrent get/put from several threads
/// structurally safe; when two threads rebuild the same key, the last
/// writer wins.
public final class SplineCacheStore {

    // Unbounded; entries leave only through evict/clear.
    private record Entry(
        Quaternionf qA, Quaternionf qB,
        float scaleA, float scaleB,
        Vector3f p0, Vector3f p1,
        SplineFrame.Cache cache
    ) {}

    /**
     * ConcurrentHashMap rejects null keys, so a null connection throws here.
     */
    private static final Map<TrackConnection, Entry> ENTRIES = new ConcurrentHashMap<>();

    private SplineCacheStore() {}

    /// Get-or-rebuild lookup. Caller passes the live spline inputs; if any
    /// of the compared ones have changed since the last call with this
    /// connection, the LUT is rebuilt. The change check compares exact
    /// floats - quaternion equality is componentwise, p0/p1 by value.
    public static SplineFrame.Cache get(
        TrackConnection conn,
        Vector3f p0, Vector3f m0,
        Vector3f p1, Vector3f m1,
        Quaternionf qA, Quaternionf qB,
        float scaleA, float scaleB,
        int samples
    ) {
        Entry entry = ENTRIES.get(conn);
        // Exact == on floats means even a one-ulp change rebuilds. A NaN component never equals
        // itself, so that input rebuilds on every call.
        if (entry != null
            && quaternionEq(entry.qA, qA) && quaternionEq(entry.qB, qB)
            && entry.scaleA == scaleA && entry.scaleB == scaleB
            && entry.p0.equals(p0) && entry.p1.equals(p1)
        ) {
            return entry.cache;
        }
        SplineFrame.Cache fresh = SplineFrame.build(p0, m0, p1, m1, qA, qB, samples);
        // JOML vectors and quaternions are mutable. Storing copies stops later changes to the
        // caller's objects from altering the cached inputs and hiding a real change.
        ENTRIES.put(conn, new Entry(
            new Quaternionf(qA), new Quaternionf(qB),
            scaleA, scaleB,
            new Vector3f(p0), new Vector3f(p1),
            fresh
        ));
        return fresh;
    }

    /// Drop a single connection. Safe to call from any thread.
    public static void evict(TrackConnection conn) {
        ENTRIES.remove(conn);
    }

    /// Invalidate every entry.
    public static void clear() {
        ENTRIES.clear();
    }

    private static boolean quaternionEq(Quaternionf a, Quaternionf b) {
        return a.x == b.x && a.y == b.y && a.z == b.z && a.w == b.w;
    }
}
