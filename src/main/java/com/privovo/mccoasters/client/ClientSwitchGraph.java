package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRoute;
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

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the switch graph, keyed by switch id and indexed by
 * entry anchor.
 */
public final class ClientSwitchGraph {

	/**
	 * ENTRY_INDEX must stay in step with this map. replaceAll, add, remove and clear update both.
	 */
	private static final Map<UUID, SwitchRecord> SWITCHES = new LinkedHashMap<>();
	/** Switch id by entry anchor position. */
	private static final Map<BlockPos, UUID> ENTRY_INDEX = new HashMap<>();

	private ClientSwitchGraph() {}

	@Nullable
	public static SwitchRecord byId(UUID id) { return SWITCHES.get(id); }

	@Nullable
	public static SwitchRecord byEntry(BlockPos anchor) {
		UUID id = ENTRY_INDEX.get(anchor);
		// Returns null if the index entry has no matching record in SWITCHES.
		return id == null ? null : SWITCHES.get(id);
	}

	public static Set<SwitchRecord> getAll() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(SWITCHES.values()));
	}

	/** Linear scan for the switch whose machine is at {@code machinePos}, or null. */
	@Nullable
	public static SwitchRecord byMachine(net.minecraft.core.BlockPos machinePos) {
		// Linear scan in insertion order. The first match wins.
		for (SwitchRecord r : SWITCHES.values()) {
			if (r.machinePos().equals(machinePos)) return r;
		}
		return null;
	}

	/** True if the connection is any switch's branch. */
	public static boolean isBranch(TrackConnection c) {
		for (SwitchRecord r : SWITCHES.values()) {
			if (r.isBranch(c)) return true;
		}
		return false;
	}

	/** The switch a branch belongs to, or null. */
	public static SwitchRecord byBranch(TrackConnection c) {
		// If several switches claim the same branch, the earliest inserted one is returned.
		for (SwitchRecord r : SWITCHES.values()) {
			if (r.isBranch(c)) return r;
		}
		return null;
	}

	public static void replaceAll(Collection<SwitchRecord> all) {
		SWITCHES.clear();
		ENTRY_INDEX.clear();
		for (SwitchRecord r : all) {
			SWITCHES.put(r.id(), r);
			// If two records share an entry anchor, the later one takes the index slot.
			ENTRY_INDEX.put(r.entry(), r.id());
		}
	}

	public static void add(SwitchRecord r) {
		SwitchRecord old = SWITCHES.put(r.id(), r);
		if (old != null) ENTRY_INDEX.remove(old.entry(), r.id());
		ENTRY_INDEX.put(r.entry(), r.id());
	}

	public static void remove(UUID id) {
		SwitchRecord r = SWITCHES.remove(id);
		// The index is touched only when a record was actually removed.
		if (r != null) ENTRY_INDEX.remove(r.entry());
	}

	/** State-only update (active, target, transitioning, throwStartGameTime). Skipped when the id is unknown. */
	public static void setState(UUID id, SwitchRoute active, SwitchRoute target,
								boolean transitioning, long throwStartGameTime) {
		SwitchRecord old = SWITCHES.get(id);
		if (old == null) return;
		// The record is replaced under the same id, and ENTRY_INDEX is not touched.
		SWITCHES.put(id, old.withState(active, target, transitioning, throwStartGameTime));
	}

	public static void clear() {
		SWITCHES.clear();
		ENTRY_INDEX.clear();
	}
}
