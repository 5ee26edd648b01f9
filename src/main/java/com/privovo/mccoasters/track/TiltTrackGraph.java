/*
 * Holds every tilt-track record of one server level as saved world data, keyed by id in insertion
 * order, with a second map from each record's four port positions back to its id. Loading fills
 * the id map and then rebuilds the port map. add, remove, replace, setState and setColor each
 * update the id map, keep the port map in step when ports may change, and mark the data dirty so
 * save writes the list again. Lookups by machine, release position or branch connection scan the
 * records in insertion order and return the first match.
 */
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
 * Per-level registry of every tilt-track.
 *
 * <p>Indexed by {@code tilt-id} (primary) and by port positions (near/far platform, entry
 * dock and tilted exit dock); machine, release and branch lookups scan all records.
 */
public class TiltTrackGraph extends SavedData {
    /**
     * Key under which the level's data storage saves and looks up this graph.
     */
    private static final String NAME = "mccoasters_tilt_track_graph";
    private static final String TAG_TILTS = "tilts";

    private final Map<UUID, TiltTrackRecord> tilts = new LinkedHashMap<>();
    /**
     * If several records share a port position, only the last one indexed keeps the entry, and
     * unindexing any of them removes it for all.
     */
    private final Map<BlockPos, UUID> portIndex = new HashMap<>();

    /**
     * Returns the level's single stored graph, loading it from the save or creating an empty one
     * through the factory on first access.
     */
    public static TiltTrackGraph get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static Factory<TiltTrackGraph> factory() {
        return new Factory<>(TiltTrackGraph::new, TiltTrackGraph::load);
    }

    /**
     * Records go straight into the id map, so the port index is rebuilt once at the end instead of
     * per record.
     */
    private static TiltTrackGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        TiltTrackGraph g = new TiltTrackGraph();
        ListTag list = tag.getList(TAG_TILTS, Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            TiltTrackRecord r = TiltTrackRecord.load(list.getCompound(i));
            g.tilts.put(r.id(), r);
        }

        g.rebuildIndex();
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Records are written in the id map's insertion order, which load restores when it reads
        // the list back.
        ListTag list = new ListTag();

        for (TiltTrackRecord r : tilts.values()) list.add(r.save());

        tag.put(TAG_TILTS, list);
        return tag;
    }

    private void rebuildIndex() {
        // Clearing first keeps ports of records that are no longer in the map from lingering.
        portIndex.clear();

        for (TiltTrackRecord r : tilts.values()) indexPorts(r);
    }

    private void indexPorts(TiltTrackRecord r) {
        portIndex.put(r.nearPlatform(), r.id());
        portIndex.put(r.farPlatform(), r.id());
        portIndex.put(r.entryDock(), r.id());
        portIndex.put(r.tiltedExitDock(), r.id());
    }

    private void unindexPorts(TiltTrackRecord r) {
        portIndex.remove(r.nearPlatform());
        portIndex.remove(r.farPlatform());
        portIndex.remove(r.entryDock());
        portIndex.remove(r.tiltedExitDock());
    }

    @Nullable public TiltTrackRecord byId(UUID id) { return tilts.get(id); }
    /**
     * Returns null when no record owns pos, or when the indexed id has no record.
     */
    @Nullable public TiltTrackRecord byPort(BlockPos pos) {
        UUID id = portIndex.get(pos);

        return id == null ? null : tilts.get(id);
    }
    /**
     * Linear scan, so when several records share a machine position the earliest-added one wins.
     */
    @Nullable public TiltTrackRecord byMachine(BlockPos machinePos) {
        for (TiltTrackRecord r : tilts.values()) if (r.machinePos().equals(machinePos)) return r;

        return null;
    }
    @Nullable public TiltTrackRecord byRelease(BlockPos pos) {
        for (TiltTrackRecord r : tilts.values()) if (r.releasePos().equals(pos)) return r;

        return null;
    }
    public boolean isBranch(TrackConnection c) {
        for (TiltTrackRecord r : tilts.values()) if (r.isBranch(c)) return true;

        return false;
    }
    @Nullable public TiltTrackRecord byBranch(TrackConnection c) {
        for (TiltTrackRecord r : tilts.values()) if (r.isBranch(c)) return r;

        return null;
    }
    /**
     * Values are copied into a new set, so later changes to the graph do not show in the returned
     * view.
     */
    public Set<TiltTrackRecord> getAll() { return Collections.unmodifiableSet(new LinkedHashSet<>(tilts.values())); }

    /**
     * When the id is already present, the old record is overwritten but its ports stay indexed
     * unless they match the new ones; replace unindexes them first.
     */
    public void add(TiltTrackRecord r) {
        tilts.put(r.id(), r);
        indexPorts(r);
        setDirty();
    }

    /**
     * Returns the removed record, or null without marking the data dirty when the id is unknown.
     */
    @Nullable
    public TiltTrackRecord remove(UUID id) {
        TiltTrackRecord r = tilts.remove(id);

        if (r != null) {
            unindexPorts(r);
            setDirty();
        }

        return r;
    }

    @Nullable
    public TiltTrackRecord setState(UUID id, TiltState state, long transitionStartGameTime) {
        TiltTrackRecord old = tilts.get(id);

        if (old == null) return null;
        // A state change keeps the same ports, so no re-index is needed.
        TiltTrackRecord updated = old.withState(state, transitionStartGameTime);
        tilts.put(id, updated);
        setDirty();

        return updated;
    }

    /**
     * Replaces a tilt's record wholesale, re-indexing its ports in case they changed.
     */
    public TiltTrackRecord replace(TiltTrackRecord updated) {
        // Also works as an insert when the id is new, because unindexing is skipped if there is no
        // old record.
        TiltTrackRecord old = tilts.get(updated.id());

        if (old != null) unindexPorts(old);
        tilts.put(updated.id(), updated);
        indexPorts(updated);
        setDirty();

        return updated;
    }

    /**
     * A color change keeps the same ports, so, like setState, this skips re-indexing.
     */
    @Nullable
    public TiltTrackRecord setColor(UUID id, DyeColor color) {
        TiltTrackRecord old = tilts.get(id);

        if (old == null) return null;

        TiltTrackRecord updated = old.withColor(color);
        tilts.put(id, updated);
        setDirty();

        return updated;
    }
}
