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
 * Server-side persistent registry of {@link SlideTrackRecord}s for one level —
 * the slide analog of {@link TrackGraph}. Owns identity, the endpoint-port
 * index (both platform ports + all four branch ports → slide), and the
 * {@link SlideTrackState} of each slide.
 *
 * <p>Stored independently from {@code TrackGraph}. One {@code SavedData} per level.
 */
public class SlideTrackGraph extends SavedData {
    private static final String NAME = "mccoasters_slide_track_graph";
    private static final String TAG_SLIDES = "slides";

    /**
     * Insertion order fixes the save order and decides which record the O(n) lookups return first.
     */
    private final Map<UUID, SlideTrackRecord> slides = new LinkedHashMap<>();
    /** Any endpoint port (both platforms + all four branch ports) → owning slide id. */
    private final Map<BlockPos, UUID> portIndex = new HashMap<>();

    public static SlideTrackGraph get(ServerLevel level) {
        // Loads the named save data the first time, or creates an empty graph if none exists.
        // Later calls return the same instance.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<SlideTrackGraph> factory() {
        return new SavedData.Factory<>(SlideTrackGraph::new, SlideTrackGraph::load);
    }

    private static SlideTrackGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        SlideTrackGraph g = new SlideTrackGraph();
        // A missing or wrongly typed list reads as empty and yields an empty graph.
        ListTag list = tag.getList(TAG_SLIDES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            SlideTrackRecord r = SlideTrackRecord.load(list.getCompound(i));
            // If two saved records share an id, the later one wins.
            g.slides.put(r.id(), r);
        }
        // Built after all records load, so the index reflects only the surviving records.
        g.rebuildIndex();
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the records are written; the port index is rebuilt on load.
        ListTag list = new ListTag();
        for (SlideTrackRecord r : slides.values()) list.add(r.save());
        tag.put(TAG_SLIDES, list);
        return tag;
    }

    private void rebuildIndex() {
        portIndex.clear();
        for (SlideTrackRecord r : slides.values()) indexPorts(r);
    }

    private void indexPorts(SlideTrackRecord r) {
        portIndex.put(r.nearPlatform(), r.id());
        portIndex.put(r.farPlatform(), r.id());
        portIndex.put(r.defaultEntry(), r.id());
        portIndex.put(r.defaultExit(), r.id());
        portIndex.put(r.slidEntry(), r.id());
        portIndex.put(r.slidExit(), r.id());
    }

    private void unindexPorts(SlideTrackRecord r) {
        portIndex.remove(r.nearPlatform());
        portIndex.remove(r.farPlatform());
        portIndex.remove(r.defaultEntry());
        portIndex.remove(r.defaultExit());
        portIndex.remove(r.slidEntry());
        portIndex.remove(r.slidExit());
    }

    // ── Lookups ────────────────────────────────────────────────────────────

    @Nullable public SlideTrackRecord byId(UUID id) { return slides.get(id); }

    /** Owning slide for an endpoint port (either platform or any branch port), or null. */
    @Nullable public SlideTrackRecord byPort(BlockPos pos) {
        UUID id = portIndex.get(pos);
        return id == null ? null : slides.get(id);
    }

    /** The slide whose machine block is at {@code machinePos}. O(n). */
    @Nullable public SlideTrackRecord byMachine(BlockPos machinePos) {
        for (SlideTrackRecord r : slides.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /** The slide whose release block is {@code pos}. O(n). */
    @Nullable public SlideTrackRecord byRelease(BlockPos pos) {
        for (SlideTrackRecord r : slides.values()) {
            if (r.releasePos().equals(pos)) return r;
        }
        return null;
    }

    /**
     * Whether a {@link TrackConnection} is one of a slide's branches.
     * O(n) over slides.
     */
    public boolean isBranch(TrackConnection c) {
        for (SlideTrackRecord r : slides.values()) {
            if (r.isBranch(c)) return true;
        }
        return false;
    }

    /** The slide owning an exact branch segment, or null. */
    @Nullable public SlideTrackRecord byBranch(TrackConnection c) {
        for (SlideTrackRecord r : slides.values()) {
            if (r.isBranch(c)) return r;
        }
        return null;
    }

    // ── Mutation (each marks dirty so it persists) ─────────────────────────

    /** Unmodifiable snapshot of all slides. */
    public Set<SlideTrackRecord> getAll() {
        // A copy, so later mutations of the graph don't show through the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(slides.values()));
    }

    public void add(SlideTrackRecord r) {
        slides.put(r.id(), r);
        indexPorts(r);
        setDirty();
    }

    @Nullable
    public SlideTrackRecord remove(UUID id) {
        SlideTrackRecord r = slides.remove(id);
        if (r != null) {
            unindexPorts(r);
            setDirty();
        }
        return r;
    }

    /** Set the transition state. Returns the updated record, or null. */
    @Nullable
    public SlideTrackRecord setState(UUID id, SlideTrackState state, long transitionStartGameTime) {
        SlideTrackRecord old = slides.get(id);
        if (old == null) return null;
        SlideTrackRecord updated = old.withState(state, transitionStartGameTime);
        // The port index is untouched here because state does not change any port.
        slides.put(id, updated);
        // State does not affect the port index.
        setDirty();
        return updated;
    }

    /** Replace the whole record, re-indexing its ports. */
    public SlideTrackRecord replace(SlideTrackRecord updated) {
        SlideTrackRecord old = slides.get(updated.id());
        // The old record is unindexed before the new one is indexed. Ports it dropped stop
        // resolving, while ports both records share end up mapped again. In the reverse order, the
        // shared ports would be removed.
        if (old != null) unindexPorts(old);
        slides.put(updated.id(), updated);
        indexPorts(updated);
        setDirty();
        return updated;
    }

    @Nullable
    public SlideTrackRecord setColor(UUID id, net.minecraft.world.item.DyeColor color) {
        SlideTrackRecord old = slides.get(id);
        if (old == null) return null;
        SlideTrackRecord updated = old.withColor(color);
        // A colour change leaves ports unchanged, so the index stays valid.
        slides.put(id, updated);
        setDirty();
        return updated;
    }
}
