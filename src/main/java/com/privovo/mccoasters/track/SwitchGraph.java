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
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side, per-world registry of placed {@link SwitchRecord}s, persisted via {@link SavedData}. Resolves a
 * switchyard from its entry, machine or port positions, and answers {@link #isBranch}.
 */
public class SwitchGraph extends SavedData {
    private static final String NAME = "mccoasters_switch_graph";
    private static final String TAG_SWITCHES = "switches";

    private final Map<UUID, SwitchRecord> switches = new LinkedHashMap<>();
    /**
     * Secondary index from entry position to id. add, remove and load keep it in step with
     * switches. Updates that replace a record leave it untouched, so it stays correct only while
     * the entry is unchanged.
     */
    private final Map<BlockPos, UUID> entryIndex = new HashMap<>();

    public static SwitchGraph get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<SwitchGraph> factory() {
        return new SavedData.Factory<>(SwitchGraph::new, SwitchGraph::load);
    }

    private static SwitchGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        SwitchGraph g = new SwitchGraph();
        ListTag list = tag.getList(TAG_SWITCHES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            SwitchRecord r = SwitchRecord.load(list.getCompound(i));
            g.switches.put(r.id(), r);
        }
        // The index is not persisted and is rebuilt from the loaded records.
        g.rebuildIndex();
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SwitchRecord r : switches.values()) {
            list.add(r.save());
        }
        tag.put(TAG_SWITCHES, list);
        return tag;
    }

    private void rebuildIndex() {
        entryIndex.clear();
        for (SwitchRecord r : switches.values()) {
            entryIndex.put(r.entry(), r.id());
        }
    }

    @Nullable
    public SwitchRecord byId(UUID id) {
        return switches.get(id);
    }

    @Nullable
    public SwitchRecord byEntry(BlockPos anchor) {
        UUID id = entryIndex.get(anchor);
        return id == null ? null : switches.get(id);
    }

    /** Resolves the switch whose machine block is at the given position. */
    @Nullable
    public SwitchRecord byMachine(BlockPos machinePos) {
        // This is a linear scan; if several records match, the first in insertion order wins.
        for (SwitchRecord r : switches.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /** Resolves the switchyard whose entry or one of whose exits is at {@code pos}. */
    @Nullable
    public SwitchRecord byPort(BlockPos pos) {
        // This is a linear scan; the first switch in insertion order whose entry or either exit
        // matches is returned.
        for (SwitchRecord r : switches.values()) {
            if (r.entry().equals(pos) || r.exitA().equals(pos) || r.exitB().equals(pos)) {
                return r;
            }
        }
        return null;
    }

    /** Sets the default route and the throw duration in place; null if the switch no longer exists. */
    @Nullable
    public SwitchRecord applyConfig(UUID id, SwitchRoute defaultRoute, int throwDurationTicks) {
        SwitchRecord old = switches.get(id);
        if (old == null) return null;
        SwitchRecord updated = old.withConfig(defaultRoute, throwDurationTicks);
        switches.put(id, updated);
        setDirty();
        return updated;
    }

    public Set<SwitchRecord> getAll() {
        // This returns a snapshot copy, unaffected by later changes to the graph.
        return Collections.unmodifiableSet(new LinkedHashSet<>(switches.values()));
    }

    /** True if {@code c} is a branch of any switchyard. */
    public boolean isBranch(TrackConnection c) {
        for (SwitchRecord r : switches.values()) {
            if (r.isBranch(c)) return true;
        }
        return false;
    }

    /**
     * The switchyard whose branch {@code c} is, or null if it is not a branch.
     */
    @Nullable
    public SwitchRecord byBranch(TrackConnection c) {
        for (SwitchRecord r : switches.values()) {
            if (r.isBranch(c)) return r;
        }
        return null;
    }

    public void add(SwitchRecord r) {
        SwitchRecord old = switches.put(r.id(), r);
        if (old != null) entryIndex.remove(old.entry(), old.id());
        // A record with an existing id replaces the old one, and its entry position takes over the
        // index slot.
        entryIndex.put(r.entry(), r.id());
        setDirty();
    }

    @Nullable
    public SwitchRecord remove(UUID id) {
        SwitchRecord r = switches.remove(id);
        if (r != null) {
            // The index entry is dropped together with the record so byEntry can't return a
            // removed switch.
            entryIndex.remove(r.entry());
            setDirty();
        }
        return r;
    }

    /**
     * Updates the switch's route and throw state; null if it no longer exists.
     */
    @Nullable
    public SwitchRecord setState(UUID id, SwitchRoute active, SwitchRoute target, boolean transitioning,
                                 long throwStartGameTime) {
        SwitchRecord old = switches.get(id);
        if (old == null) return null;
        SwitchRecord updated = old.withState(active, target, transitioning, throwStartGameTime);
        switches.put(id, updated);
        setDirty();
        return updated;
    }
}
