package com.privovo.mccoasters.track;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class RunProfile {
    private RunProfile() {}

    /** level dim -> anchor pos -> recorded speed. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Float>> BY_LEVEL = new HashMap<>();

    /** Drop all cached profiles on server stop so no stale entries outlive the server. */
    public static void onServerStopping(ServerStoppingEvent event) {
        BY_LEVEL.clear();
    }

    public static void record(ServerLevel level, BlockPos anchor, float speed) {
        // Stores an immutable copy so a caller's mutable position cannot change the key after
        // insertion. A repeat record for the same anchor overwrites the earlier speed.
        BY_LEVEL.computeIfAbsent(level.dimension(), k -> new HashMap<>()).put(anchor.immutable(), speed);
    }

    /** Recorded speed for the anchor, or null if none. */
    public static Float speedAt(ServerLevel level, BlockPos anchor) {
        // Each dimension has its own map, so the same position in two levels never collides.
        Map<BlockPos, Float> m = BY_LEVEL.get(level.dimension());
        return m == null ? null : m.get(anchor);
    }
}
