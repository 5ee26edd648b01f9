package com.privovo.mccoasters.track;

import com.privovo.mccoasters.client.ClientSlideTrackGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Level-dispatched slide-track routing helpers. A static utility with no fields, so server and client read the
 * same rules over their respective graphs — {@link SlideTrackGraph} / {@link ClientSlideTrackGraph}.
 */
public final class SlideTrackRouting {

    private SlideTrackRouting() {}

    // ===== lookups ==================================================================

    /** True while the record's release block receives a redstone signal. */
    public static boolean isReleased(Level level, SlideTrackRecord rec) {
        // The signal is read at releasePos, which load sets to the machine anchor when none was
        // saved.
        return level.hasNeighborSignal(rec.releasePos());
    }

    /** The slide track whose dock/platform end sits at {@code anchor}, or null. */
    @Nullable
    public static SlideTrackRecord recAtPort(Level level, BlockPos anchor) {
        // A ServerLevel uses its own per-level graph; any other level reads the shared client
        // graph.
        if (level instanceof ServerLevel sl) return SlideTrackGraph.get(sl).byPort(anchor);
        return ClientSlideTrackGraph.byPort(anchor);
    }

    /** The slide track owning the given branch connection, or null. */
    @Nullable
    public static SlideTrackRecord recAtBranch(Level level, TrackConnection conn) {
        if (level instanceof ServerLevel sl) return SlideTrackGraph.get(sl).byBranch(conn);
        return ClientSlideTrackGraph.byBranch(conn);
    }

    private static List<TrackConnection> connectionsAt(Level level, BlockPos anchor) {
        return level instanceof ServerLevel sl
                ? TrackGraph.get(sl).findConnectionsAt(anchor)
                : ClientTrackGraph.findConnectionsAt(anchor);
    }

    // ===== navigation ===============================================================

    /**
     * The next connection past the slide track's port {@code port}: a platform end resolves to the single
     * connection off its dock for the current state; a dock of the current state returns the platform branch.
     * Null mid-transition, for a dock of the other state, or when the dock has no single connection.
     */
    @Nullable
    public static TrackConnection nextAtPort(Level level, SlideTrackRecord rec, BlockPos port, TrackConnection current) {
        if (rec.state() == com.privovo.mccoasters.track.SlideTrackState.TRANSITIONING) return null; // not drivable mid-transition
        if (rec.isPlatformEnd(port)) {
            // No exclusion is passed, so the dock must carry exactly one connection; none or
            // several give null.
            BlockPos dock = rec.dockForPlatformEnd(port, rec.state());
            return singleOtherThan(level, dock, null);
        }
        // A dock of the current state leads onto the platform branch.
        SlideTrackState s = rec.state();
        // A dock of the other state matches neither call and falls through to null.
        if (port.equals(rec.dockForPlatformEnd(rec.nearPlatform(), s))
                || port.equals(rec.dockForPlatformEnd(rec.farPlatform(), s))) {
            return rec.platformConn();
        }
        return null;
    }

    @Nullable
    private static TrackConnection singleOtherThan(Level level, BlockPos anchor, @Nullable TrackConnection exclude) {
        // Compared in canonical form, the same way isBranch matches connections.
        TrackConnection ex = exclude == null ? null : exclude.canonical();
        TrackConnection found = null;
        int matches = 0;
        for (TrackConnection c : connectionsAt(level, anchor)) {
            if (ex != null && c.canonical().equals(ex)) continue;
            found = c;
            // Returns early at a second candidate, because an ambiguous junction has no single
            // next connection.
            if (++matches > 1) return null;
        }
        // No candidate at all also yields null.
        return matches == 1 ? found : null;
    }
}
