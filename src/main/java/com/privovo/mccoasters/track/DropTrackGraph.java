package com.privovo.mccoasters.track;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The per-level registry of all drop tracks, persisted in {@link SavedData},
 * with a reverse index from each track's port positions to its id.
 */
public class DropTrackGraph extends SavedData {

	/**
	 * This is the storage key, so renaming it leaves existing saved graphs unread.
	 */
	private static final String NAME = "mccoasters_drop_track_graph";
	private static final String TAG_DROPS = "drops";

	/**
	 * Insertion order fixes the save order, the order of getAll, and which record the linear
	 * lookups return first.
	 */
	private final Map<UUID, DropTrackRecord> drops = new LinkedHashMap<>();
	/** Reverse index: any of the six port positions → the track's id. */
	private final Map<BlockPos, UUID> portIndex = new HashMap<>();

	public static DropTrackGraph get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(factory(), NAME);
	}

	private static SavedData.Factory<DropTrackGraph> factory() {
		return new SavedData.Factory<>(DropTrackGraph::new, DropTrackGraph::load);
	}

	private static DropTrackGraph load(CompoundTag tag, HolderLookup.Provider registries) {
		DropTrackGraph g = new DropTrackGraph();
		// A missing or mistyped list reads as empty, so a fresh tag loads an empty graph.
		ListTag list = tag.getList(TAG_DROPS, Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			DropTrackRecord r = DropTrackRecord.load(list.getCompound(i));
			// Records sharing an id: the later one wins.
			g.drops.put(r.id(), r);
		}
		// The port index is never saved. It is rebuilt from the records after every load.
		g.rebuildIndex();
		return g;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (DropTrackRecord r : drops.values()) list.add(r.save());
		tag.put(TAG_DROPS, list);
		return tag;
	}

	private void rebuildIndex() {
		portIndex.clear();
		for (DropTrackRecord r : drops.values()) indexPorts(r);
	}

	private void indexPorts(DropTrackRecord r) {
		// When two tracks share a position, the one indexed last owns it for byPort.
		portIndex.put(r.nearPlatform(), r.id());
		portIndex.put(r.farPlatform(), r.id());
		portIndex.put(r.nearBottom(), r.id());
		portIndex.put(r.farBottom(), r.id());
		portIndex.put(r.nearTop(), r.id());
		portIndex.put(r.farTop(), r.id());
	}

	private void unindexPorts(DropTrackRecord r) {
		portIndex.remove(r.nearPlatform());
		portIndex.remove(r.farPlatform());
		portIndex.remove(r.nearBottom());
		portIndex.remove(r.farBottom());
		portIndex.remove(r.nearTop());
		portIndex.remove(r.farTop());
	}

	/** The record with this id, or null. */
	public @Nullable DropTrackRecord byId(UUID id) {
		return drops.get(id);
	}

	/** The drop track any of whose port positions is {@code pos}, or null. */
	public @Nullable DropTrackRecord byPort(BlockPos pos) {
		UUID id = portIndex.get(pos);
		return id == null ? null : drops.get(id);
	}

	/** The drop track whose machine is at {@code machinePos}, or null. */
	public @Nullable DropTrackRecord byMachine(BlockPos machinePos) {
		// byMachine, byLaunch, isBranch and byBranch scan every record. They return the first
		// match in insertion order.
		for (DropTrackRecord r : drops.values()) {
			if (r.machinePos().equals(machinePos)) return r;
		}
		return null;
	}

	/**
	 * The drop track whose launch position is {@code pos}, i.e. the block
	 * directly beneath its {@code farBottom}, or null.
	 */
	public @Nullable DropTrackRecord byLaunch(BlockPos pos) {
		for (DropTrackRecord r : drops.values()) {
			// Example: farBottom at y=64 gives a launch position at y=63, same x and z.
			if (r.farBottom().below().equals(pos)) return r;
		}
		return null;
	}

	/** true if {@code conn} is a drop track's platform connection. */
	public boolean isBranch(TrackConnection conn) {
		for (DropTrackRecord r : drops.values()) {
			if (r.isBranch(conn)) return true;
		}
		return false;
	}

	/** The drop track whose platform connection is {@code conn}, or null. */
	public @Nullable DropTrackRecord byBranch(TrackConnection conn) {
		for (DropTrackRecord r : drops.values()) {
			if (r.isBranch(conn)) return r;
		}
		return null;
	}

	/** Every drop track, as an unmodifiable snapshot. */
	public Set<DropTrackRecord> getAll() {
		// A copy, so later add or remove calls don't show through.
		return Collections.unmodifiableSet(new LinkedHashSet<>(drops.values()));
	}

	/** Registers {@code r} and marks the save dirty. */
	public void add(DropTrackRecord r) {
		// Only a new id belongs here. Re-adding an existing id leaves the old record's ports in
		// the index, so use replace for that.
		drops.put(r.id(), r);
		indexPorts(r);
		setDirty();
	}

	/** Removes the track with this id and marks the save dirty; returns it, or null when absent. */
	public @Nullable DropTrackRecord remove(UUID id) {
		DropTrackRecord r = drops.remove(id);
		if (r != null) {
			unindexPorts(r);
			setDirty();
		}
		return r;
	}

	/** Sets the dock state (and start tick) of one track, dirtying the save; a miss returns null. */
	public @Nullable DropTrackRecord setState(UUID id, DockState dock, long transitionStartGameTime) {
		DropTrackRecord old = drops.get(id);
		if (old == null) return null;
		// Dock state and color don't affect ports, so setState and setColor leave the index alone.
		DropTrackRecord updated = old.withState(dock, transitionStartGameTime);
		drops.put(id, updated);
		setDirty();
		return updated;
	}

	/**
	 * Swaps in a record in place of the old entry with the same id,
	 * re-keying the port index and dirtying the save.
	 */
	public DropTrackRecord replace(DropTrackRecord updated) {
		DropTrackRecord old = drops.get(updated.id());
		// Old ports are unindexed before the new ones are indexed. Positions kept by both records
		// therefore stay mapped, and positions dropped no longer resolve.
		if (old != null) unindexPorts(old);
		drops.put(updated.id(), updated);
		indexPorts(updated);
		setDirty();
		return updated;
	}

	/** Recolors one track, dirtying the save; a miss returns null. */
	public @Nullable DropTrackRecord setColor(UUID id, DyeColor color) {
		DropTrackRecord old = drops.get(id);
		if (old == null) return null;
		DropTrackRecord updated = old.withColor(color);
		drops.put(id, updated);
		setDirty();
		return updated;
	}
}
