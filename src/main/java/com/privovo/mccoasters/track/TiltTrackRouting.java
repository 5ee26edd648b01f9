package com.privovo.mccoasters.track;

import com.privovo.mccoasters.client.ClientTiltTrackGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Each lookup picks the persistent server graph for a ServerLevel and the client-side mirror
 * otherwise. Routing therefore runs the same on both sides.
 */
public final class TiltTrackRouting {
	private TiltTrackRouting() {}

	/**
	 * True if the release block receives a redstone signal from any side other than the one
	 * facing the controller.
	 */
	public static boolean isReleased(Level level, TiltTrackRecord rec) {
		BlockPos releasePos = rec.releasePos();
		BlockPos delta = rec.machinePos().subtract(releasePos);
		// fromDelta gives null unless the controller is exactly one block away on one axis. In
		// that case no side is skipped. This includes the load() fallback where releasePos equals
		// machinePos.
		Direction toController = Direction.fromDelta(delta.getX(), delta.getY(), delta.getZ());
		for (Direction d : Direction.values()) {
			if (d == toController) continue;
			// Reads the power that the neighbour on side d sends toward the release block.
			if (level.getSignal(releasePos.relative(d), d) > 0) return true;
		}
		return false;
	}

	public static @Nullable TiltTrackRecord recAtPort(Level level, BlockPos p) {
		return level instanceof ServerLevel sl
			? TiltTrackGraph.get(sl).byPort(p)
			: ClientTiltTrackGraph.byPort(p);
	}

	public static @Nullable TiltTrackRecord recAtBranch(Level level, TrackConnection c) {
		return level instanceof ServerLevel sl
			? TiltTrackGraph.get(sl).byBranch(c)
			: ClientTiltTrackGraph.byBranch(c);
	}

	/** The connections at a position, from the server or client track graph. */
	private static List<TrackConnection> connectionsAt(Level level, BlockPos p) {
		return level instanceof ServerLevel sl
			? TrackGraph.get(sl).findConnectionsAt(p)
			: ClientTrackGraph.findConnectionsAt(p);
	}

	/**
	 * The next connection after reaching a tilt-track {@code port}. Only the settled pose carries
	 * travel: from a platform end onto the lone connection at its paired dock, and from a dock onto
	 * the platform segment. During a transition, or at the dock of the other pose, there is no
	 * next connection. Null = none.
	 */
	public static @Nullable TrackConnection nextAtPort(Level level, TiltTrackRecord rec, BlockPos port, TrackConnection from) {
		// No travel at all while the platform is moving.
		if (rec.state() == TiltState.TRANSITIONING) return null;
		if (rec.isPlatformEnd(port)) {
			// Platform end → its paired dock, only when that dock matches the settled pose.
			BlockPos dock = rec.dockForPlatformEnd(port);
			if (rec.state() != rec.stateForDock(dock)) return null;
			// Leaving through the tilted dock also needs the release signal.
			if (rec.stateForDock(dock) == TiltState.TILTED && !isReleased(level, rec)) return null;
			// With no exclusion, the dock must have exactly one connection. Zero or several means
			// there is no next connection.
			return singleOtherThan(level, dock, null);
		}
		// Dock → platform segment, only when this dock matches the settled pose.
		if (rec.state() == rec.stateForDock(port)) return rec.platformConn();
		return null;
	}

	/** The single connection at {@code p} other than {@code exclude} — null if none or ambiguous. */
	private static @Nullable TrackConnection singleOtherThan(Level level, BlockPos p, @Nullable TrackConnection exclude) {
		// Compared canonically, so an excluded connection built from either end is still skipped.
		TrackConnection skip = exclude == null ? null : exclude.canonical();
		TrackConnection found = null;
		int n = 0;
		for (TrackConnection c : connectionsAt(level, p)) {
			if (skip != null && c.canonical().equals(skip)) continue;
			found = c;
			// Stops at the second match, since the result is already ambiguous.
			if (++n > 1) return null;
		}
		return n == 1 ? found : null;
	}
}
