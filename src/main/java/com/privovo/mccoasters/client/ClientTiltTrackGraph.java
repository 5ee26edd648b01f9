package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.track.TiltState;
import com.privovo.mccoasters.track.TiltTrackRecord;
import com.privovo.mccoasters.track.TrackConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the tilt track graph, keyed by tilt id and indexed by
 * each of its four port anchors.
 */
public final class ClientTiltTrackGraph {

	/**
	 * PORT_INDEX must stay in step with this map. Every write that can move a port goes through put,
	 * remove or clear; setState keeps the ports.
	 */
	private static final Map<UUID, TiltTrackRecord> TILTS = new LinkedHashMap<>();
	/** Tilt id by any of its four port anchor positions. */
	private static final Map<BlockPos, UUID> PORT_INDEX = new HashMap<>();

	private ClientTiltTrackGraph() {}

	@Nullable
	public static TiltTrackRecord byId(UUID id) { return TILTS.get(id); }

	@Nullable
	public static TiltTrackRecord byPort(BlockPos anchor) {
		UUID id = PORT_INDEX.get(anchor);
		return id == null ? null : TILTS.get(id);
	}

	public static Set<TiltTrackRecord> getAll() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(TILTS.values()));
	}

	/** True if the near or far platform anchor of any tilt is currently animating. */
	public static boolean anyPlatformAnimating(net.minecraft.world.level.Level level) {
		for (TiltTrackRecord r : TILTS.values()) {
			// Only the two platform anchors are checked, never the docks.
			if (animating(level, r.nearPlatform()) || animating(level, r.farPlatform())) return true;
		}
		return false;
	}

	private static boolean animating(net.minecraft.world.level.Level level, BlockPos pos) {
		// An unloaded position, or a block that is not a track anchor, counts as not animating.
		return level.getBlockEntity(pos) instanceof
				com.privovo.mccoasters.block.TrackAnchorBlockEntity be && be.isTiltAnimating();
	}

	/** The tilt whose machine is at this block, or null. */
	@Nullable
	public static TiltTrackRecord byMachine(net.minecraft.core.BlockPos machinePos) {
		for (TiltTrackRecord r : TILTS.values()) {
			if (r.machinePos().equals(machinePos)) return r;
		}
		return null;
	}

	/** The tilt this connection is a branch of, else null. */
	@Nullable
	public static TiltTrackRecord byBranch(TrackConnection c) {
		for (TiltTrackRecord r : TILTS.values()) {
			if (r.isBranch(c)) return r;
		}
		return null;
	}

	/** True if the connection is any tilt's branch. */
	public static boolean isSuppressed(TrackConnection c) {
		// Same scan as byBranch, so this is true exactly when byBranch would return non-null.
		for (TiltTrackRecord r : TILTS.values()) {
			if (r.isBranch(c)) return true;
		}
		return false;
	}

	public static void replaceAll(Collection<TiltTrackRecord> all) {
		TILTS.clear();
		PORT_INDEX.clear();
		// After the clear, put finds an old record only when the collection repeats an id, and it
		// unindexes that one first.
		for (TiltTrackRecord r : all) put(r);
	}

	public static void add(TiltTrackRecord r) { put(r); }

	private static void put(TiltTrackRecord r) {
		// Drop a stale port index if this tilt id existed with different anchors.
		TiltTrackRecord old = TILTS.get(r.id());
		// Unindex before writing the new ports. Doing it afterwards would delete anchors shared by
		// the old and new record.
		if (old != null) unindex(old);
		TILTS.put(r.id(), r);
		// Four anchors map to one id. If two tilts share an anchor, the last one put owns it.
		PORT_INDEX.put(r.nearPlatform(), r.id());
		PORT_INDEX.put(r.farPlatform(), r.id());
		PORT_INDEX.put(r.entryDock(), r.id());
		PORT_INDEX.put(r.tiltedExitDock(), r.id());
	}

	public static void remove(UUID id) {
		TiltTrackRecord r = TILTS.remove(id);
		// Only unindex when a record was actually removed.
		if (r != null) unindex(r);
	}

	private static void unindex(TiltTrackRecord r) {
		PORT_INDEX.remove(r.nearPlatform());
		PORT_INDEX.remove(r.farPlatform());
		PORT_INDEX.remove(r.entryDock());
		PORT_INDEX.remove(r.tiltedExitDock());
	}

	/** State-only update (state, transitionStartGameTime). Skipped when the id is unknown. */
	public static void setState(UUID id, TiltState state, long transitionStartGameTime) {
		TiltTrackRecord old = TILTS.get(id);
		if (old == null) return;
		// The record is replaced under the same id, and PORT_INDEX is not touched.
		TILTS.put(id, old.withState(state, transitionStartGameTime));
	}

	public static void clear() {
		TILTS.clear();
		PORT_INDEX.clear();
	}
}
