package com.privovo.mccoasters.track;

import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.client.ClientTurntableTrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Turntable-aware routing shared by server and client: the server reads its
 * track graphs, the client reads the mirrored client graphs.
 */
public final class TurntableTrackRouting {
    private TurntableTrackRouting() {}

    /// Whether a redstone signal is present at the record's release position.
    public static boolean isReleased(Level level, TurntableTrackRecord rec) {
        // True when any neighbouring block powers the release position, not only when that
        // position itself is powered.
        return level.hasNeighborSignal(rec.releasePos());
    }

    @Nullable
    public static TurntableTrackRecord recAtPort(Level level, BlockPos anchor) {
        // A server level reads the saved graph; any other level reads the client mirror. The
        // branch and connection lookups below follow the same split.
        return level instanceof ServerLevel sl
                ? TurntableTrackGraph.get(sl).byPort(anchor)
                : ClientTurntableTrackGraph.byPort(anchor);
    }

    @Nullable
    public static TurntableTrackRecord recAtBranch(Level level, TrackConnection conn) {
        return level instanceof ServerLevel sl
                ? TurntableTrackGraph.get(sl).byBranch(conn)
                : ClientTurntableTrackGraph.byBranch(conn);
    }

    private static List<TrackConnection> connectionsAt(Level level, BlockPos anchor) {
        return level instanceof ServerLevel sl
                ? TrackGraph.get(sl).findConnectionsAt(anchor)
                : ClientTrackGraph.findConnectionsAt(anchor);
    }

    /**
     * The next connection for a car arriving at a turntable port:
     * <ul>
     *   <li>while TRANSITIONING: none.</li>
     *   <li>at a platform end: the single connection at the dock that end
     *   currently meets, or none if there isn't exactly one.</li>
     *   <li>at a dock of the current configuration: the platform connection;
     *   any other dock: none.</li>
     * </ul>
     */
    @Nullable
    public static TrackConnection nextAtPort(Level level, TurntableTrackRecord rec,
                                             BlockPos port, TrackConnection current) {
        // A car gets no route at all while the platform is turning.
        if (rec.state() == TurntableState.TRANSITIONING) return null; // no route while turning

        if (rec.isPlatformEnd(port)) {
            BlockPos dock = rec.dockForPlatformEnd(port, rec.state());
            // Nothing is excluded here, so the dock must carry exactly one connection. Zero or
            // several connections return null.
            return singleOtherThan(level, dock, null);
        }

        TurntableState s = rec.state();
        // Only the two docks of the current configuration lead onto the platform. The docks of the
        // other configuration dead-end.
        if (!port.equals(rec.dockForPlatformEnd(rec.nearPlatform(), s))
                && !port.equals(rec.dockForPlatformEnd(rec.farPlatform(), s))) {
            return null;
        }
        return rec.platformConn();
    }

    @Nullable
    private static TrackConnection singleOtherThan(Level level, BlockPos anchor,
                                                   @Nullable TrackConnection exclude) {
        TrackConnection ex = exclude == null ? null : exclude.canonical();
        TrackConnection found = null;
        int matches = 0;
        for (TrackConnection c : connectionsAt(level, anchor)) {
            if (ex != null && c.canonical().equals(ex)) continue;
            found = c;
            // This stops at the second match, since the answer is already known to be null.
            if (++matches > 1) return null;
        }
        return matches == 1 ? found : null;
    }
}
