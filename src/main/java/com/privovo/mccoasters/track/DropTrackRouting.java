package com.privovo.mccoasters.track;

import com.privovo.mccoasters.client.ClientDropTrackGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Drop-track helpers for track connection routing. Decides which way a cart may leave a drop-track port, reading the
 * {@link DropTrackGraph} records on the logical server and the client graphs otherwise.
 */
public final class DropTrackRouting {
    private DropTrackRouting() {}

    /**
     * The drop rec recorded at port {@code anchor}, or {@code null} for an ordinary connection. A {@link ServerLevel} reads the
     * server graph, any other level the client graph.
     */
    @Nullable
    public static DropTrackRecord recAtPort(Level level, BlockPos anchor) {
        // A client-side level is never a ServerLevel, so it falls through to the client graph; the
        // two graphs are never mixed in one call.
        if (level instanceof ServerLevel sl) return DropTrackGraph.get(sl).byPort(anchor);
        return ClientDropTrackGraph.byPort(anchor);
    }

    /** The drop rec recorded for branch {@code conn}, or {@code null} if there is none. */
    @Nullable
    public static DropTrackRecord recAtBranch(Level level, TrackConnection conn) {
        if (level instanceof ServerLevel sl) return DropTrackGraph.get(sl).byBranch(conn);
        return ClientDropTrackGraph.byBranch(conn);
    }

    /** Every connection anchored at {@code anchor}, from the server graph or the client graph depending on the level. */
    private static List<TrackConnection> connectionsAt(Level level, BlockPos anchor) {
        return level instanceof ServerLevel sl
                ? TrackGraph.get(sl).findConnectionsAt(anchor)
                : ClientTrackGraph.findConnectionsAt(anchor);
    }

    /**
     * The next connection for a cart leaving drop rec {@code rec} through port {@code port}, or {@code null} where the drop allows
     * no way through.
     *
     * <ul>
     *   <li>While the drop is transitioning, nothing passes.
     *   <li>At a platform end, the cart continues onto the single connection at the dock for the current dock state.
     *   <li>At any other port, the cart crosses onto the platform connection only if the drop is docked at that port.
     * </ul>
     */
    @Nullable
    public static TrackConnection nextAtPort(Level level, DropTrackRecord rec, BlockPos port, TrackConnection current) {
        // Whichever port is asked, a drop that is moving between docks yields no connection.
        if (rec.dock() == DockState.TRANSITIONING) return null;

        if (rec.isPlatformEnd(port)) {
            // The dock anchor for the current dock state; the cart goes onto whatever single
            // connection is anchored there.
            BlockPos dock = rec.dockFor(port, rec.dock());
            // Nothing is excluded, so the dock must carry exactly one connection; none, or two or
            // more, blocks the cart.
            return singleOtherThan(level, dock, null);
        }
        // Non-platform side: only the port the drop is currently docked at crosses, onto the platform connection.
        if (rec.dock() == rec.dockStateOf(port)) return rec.platformConn();
        return null;
    }

    /** The single connection anchored at {@code anchor} other than {@code exclude}; null if the count isn't exactly one. */
    @Nullable
    private static TrackConnection singleOtherThan(Level level, BlockPos anchor, @Nullable TrackConnection exclude) {
        // Exclusion compares canonical forms, so a match does not depend on which form of the
        // connection the caller passed.
        TrackConnection ex = exclude == null ? null : exclude.canonical();
        TrackConnection found = null;
        int matches = 0;
        for (TrackConnection c : connectionsAt(level, anchor)) {
            if (ex != null && c.canonical().equals(ex)) continue;
            found = c;
            // Stops at the second match, so an ambiguous anchor gives null rather than picking one
            // arbitrarily.
            if (++matches > 1) return null;
        }
        // No match also gives null.
        return matches == 1 ? found : null;
    }
}
