package com.privovo.mccoasters.track;

import com.privovo.mccoasters.client.ClientSwitchGraph;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Looks up the switch registered at a given entry anchor, on either logical side.
 */
public final class SwitchRouting {
    private SwitchRouting() {
    }

    /**
     * Returns the switch registered at the entry anchor, or {@code null} if none.
     *
     * <p>Server: pulls from the per-level {@link SwitchGraph}.
     * Client: pulls from {@link ClientSwitchGraph}, keyed by entry anchor.
     */
    @Nullable
    public static SwitchRecord switchAt(Level level, BlockPos entryAnchor) {
        // Any level that is not a ServerLevel is treated as the client and answered from
        // ClientSwitchGraph.
        if (level instanceof ServerLevel sl) {
            return SwitchGraph.get(sl).byEntry(entryAnchor);
        }

        return ClientSwitchGraph.byEntry(entryAnchor);
    }
}
