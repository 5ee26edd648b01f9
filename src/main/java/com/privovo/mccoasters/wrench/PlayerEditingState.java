package com.privovo.mccoasters.wrench;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Per-player lingering tool state that doesn't fit on a stack. */
public final class PlayerEditingState {

    /**
     * Concurrent map, so it can be read and written from more than one thread.
     */
    private static final Map<UUID, Quaternionf> LAST_PLACEMENT_ORIENT = new ConcurrentHashMap<>();

    private PlayerEditingState() {}

    public static Quaternionf getLastPlacementOrientation(UUID playerUuid) {
        Quaternionf q = LAST_PLACEMENT_ORIENT.get(playerUuid);
        // Returns a copy, so callers cannot change the stored value. Returns null if nothing was
        // stored for this player.
        return q == null ? null : new Quaternionf(q);
    }

    public static void setLastPlacementOrientation(UUID playerUuid, Quaternionf orientation) {
        // Stores a normalized copy, so later changes to the argument do not leak in.
        LAST_PLACEMENT_ORIENT.put(playerUuid, new Quaternionf(orientation).normalize());
    }

    /**
     * Extracts the heading angle (yaw in radians) from an orientation
     * quaternion. Yaw is recovered from the local-tangent vector projected onto
     * the world-XZ plane. Returns 0 for degenerate cases (tangent ~vertical).
     */
    public static float extractYaw(Quaternionf q) {
        // Copy, because JOML transform writes into its argument and would otherwise overwrite the
        // shared constant.
        Vector3f forward = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        float fx = forward.x;
        float fz = forward.z;
        // Squared length below 1e-8 means the horizontal part is under 1e-4, and atan2 of it would
        // be noise.
        if (fx * fx + fz * fz < 1.0e-8f) return 0f;
        // Forward along -Z yields 0, the same heading convention as eulerFromQuaternion.
        return (float) Math.atan2(-fx, -fz);
    }
}
