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
 * Server-side store of every {@link TurntableTrackRecord} in the level, indexed by id and by each
 * of its port {@link BlockPos}es.
 */
public class TurntableTrackGraph extends SavedData {

    /**
     * This is the saved-data name the data is stored and looked up under. Changing it means
     * existing saves load as an empty graph.
     */
    private static final String NAME = "mccoasters_turntable_track_graph";
    private static final String TAG_TURNTABLES = "turntables";

    /**
     * Insertion order keeps the save order stable, and makes byMachine, byRelease and byBranch
     * return the earliest-added match.
     */
    private final Map<UUID, TurntableTrackRecord> turntables = new LinkedHashMap<>();
    /**
     * This holds each record's six port positions mapped to its id. It must change whenever a
     * record's ports are added, changed or removed.
     */
    private final Map<BlockPos, UUID> portIndex = new HashMap<>();

    public static TurntableTrackGraph get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<TurntableTrackGraph> factory() {
        return new SavedData.Factory<>(TurntableTrackGraph::new, TurntableTrackGraph::load);
    }

    private static TurntableTrackGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        TurntableTrackGraph g = new TurntableTrackGraph();
        ListTag list = tag.getList(TAG_TURNTABLES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            TurntableTrackRecord r = TurntableTrackRecord.load(list.getCompound(i));
            g.turntables.put(r.id(), r);
        }
        // The port index is not saved; it is rebuilt from the loaded records. A repeated id keeps
        // the record loaded last.
        g.rebuildIndex();
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (TurntableTrackRecord r : turntables.values()) {
            list.add(r.save());
        }
        tag.put(TAG_TURNTABLES, list);
        return tag;
    }

    private void rebuildIndex() {
        portIndex.clear();
        for (TurntableTrackRecord r : turntables.values()) indexPorts(r);
    }

    private void indexPorts(TurntableTrackRecord r) {
        portIndex.put(r.nearPlatform(), r.id());
        portIndex.put(r.farPlatform(), r.id());
        portIndex.put(r.straightA(), r.id());
        portIndex.put(r.straightB(), r.id());
        portIndex.put(r.rotatedC(), r.id());
        portIndex.put(r.rotatedD(), r.id());
    }

    private void unindexPorts(TurntableTrackRecord r) {
        portIndex.remove(r.nearPlatform());
        portIndex.remove(r.farPlatform());
        portIndex.remove(r.straightA());
        portIndex.remove(r.straightB());
        portIndex.remove(r.rotatedC());
        portIndex.remove(r.rotatedD());
    }

    @Nullable
    public TurntableTrackRecord byId(UUID id) { return turntables.get(id); }

    /** The turntable owning this port, or null if {@code pos} is not one. */
    @Nullable
    public TurntableTrackRecord byPort(BlockPos pos) {
        UUID id = portIndex.get(pos);
        return id == null ? null : turntables.get(id);
    }

    /** The turntable whose machine block is at {@code machinePos}, or null. */
    @Nullable
    public TurntableTrackRecord byMachine(BlockPos machinePos) {
        for (TurntableTrackRecord r : turntables.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /** The turntable whose release position is {@code pos}, or null. */
    @Nullable
    public TurntableTrackRecord byRelease(BlockPos pos) {
        for (TurntableTrackRecord r : turntables.values()) {
            if (r.releasePos().equals(pos)) return r;
        }
        return null;
    }

    /** {@code true} if {@code c} is a branch connection of any turntable. */
    public boolean isBranch(TrackConnection c) {
        for (TurntableTrackRecord r : turntables.values()) {
            if (r.isBranch(c)) return true;
        }
        return false;
    }

    /** The turntable a branch connection belongs to, or null if {@code c} isn't one. */
    @Nullable
    public TurntableTrackRecord byBranch(TrackConnection c) {
        for (TurntableTrackRecord r : turntables.values()) {
            if (r.isBranch(c)) return r;
        }
        return null;
    }

    public Set<TurntableTrackRecord> getAll() {
        // This returns a copy, so later changes to the graph don't appear in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(turntables.values()));
    }

    /**
     * add does not unindex ports of a record already stored under this id; replace does.
     */
    public void add(TurntableTrackRecord r) {
        turntables.put(r.id(), r);
        indexPorts(r);
        // Without setDirty the change is not written when the level saves.
        setDirty();
    }

    @Nullable
    public TurntableTrackRecord remove(UUID id) {
        TurntableTrackRecord r = turntables.remove(id);
        if (r != null) { unindexPorts(r); setDirty(); }
        return r;
    }

    /** Update a turntable's {@link TurntableState} and transition start game time. Marks dirty.
     *  Returns the updated record, or null if no turntable has this id. */
    @Nullable
    public TurntableTrackRecord setState(UUID id, TurntableState state, long transitionStartGameTime) {
        TurntableTrackRecord old = turntables.get(id);
        if (old == null) return null;
        // Ports are not re-indexed here, so this suits only changes that leave the ports as they
        // are. The same applies to setColor.
        TurntableTrackRecord updated = old.withState(state, transitionStartGameTime);
        turntables.put(id, updated);
        setDirty();
        return updated;
    }

    /** Replace the record with the same id, re-indexing its ports. Marks dirty. */
    public TurntableTrackRecord replace(TurntableTrackRecord updated) {
        TurntableTrackRecord old = turntables.get(updated.id());
        // The old ports are unindexed first so positions the updated record no longer uses stop
        // mapping to it.
        if (old != null) unindexPorts(old);
        turntables.put(updated.id(), updated);
        indexPorts(updated);
        setDirty();
        return updated;
    }

    /** Update a turntable's dye color. Marks dirty. Returns the updated record, or null if no
     *  turntable has this id. */
    @Nullable
    public TurntableTrackRecord setColor(UUID id, DyeColor color) {
        TurntableTrackRecord old = turntables.get(id);
        if (old == null) return null;
        TurntableTrackRecord updated = old.withColor(color);
        turntables.put(id, updated);
        setDirty();
        return updated;
    }
}
