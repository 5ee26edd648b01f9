/*
 * Keeps one dimension's coaster track as a set of connections between block positions, plus
 * optional per-connection colour and wood maps, all keyed by the canonical form of each
 * connection. Every lookup and mutation canonicalises its argument first, so endpoint order never
 * matters. Mutators call setDirty only when the stored state actually changes, which is what
 * prompts the level's data storage to write the graph through save. The setters and save keep GRAY
 * and OAK out of the maps and out of NBT, and removing a connection also drops its colour and
 * wood.
 */
package com.privovo.mccoasters.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Persistent, server-authoritative graph of coaster track.
 *
 * Stored per dimension via vanilla SavedData. Each entry is a canonical
 * {@link TrackConnection} between two block positions.
 */
public class TrackGraph extends SavedData {

    private static final String NAME = "mccoasters_track_graph";
    private static final String TAG_CONNECTIONS = "connections";
    private static final String TAG_A = "a";
    private static final String TAG_B = "b";
    private static final String TAG_COLOR = "color";
    private static final String TAG_WOOD = "wood";

    /**
     * Insertion-ordered, so save, getAll and findConnectionsAt all see connections in the order
     * they were added; duplicates are rejected by TrackConnection equality on the canonical form.
     */
    private final Set<TrackConnection> connections = new LinkedHashSet<>();
    /** Per-connection tube colour. Keyed by the canonical TrackConnection; absent = GRAY (default). */
    private final Map<TrackConnection, DyeColor> connectionColors = new HashMap<>();
    /** Per-connection wood material. Keyed by the canonical TrackConnection; absent = OAK (default). */
    private final Map<TrackConnection, WoodType> connectionWoods = new HashMap<>();

    public static TrackGraph get(ServerLevel level) {
        // Returns the instance already held by this level's data storage; on first access it is
        // loaded from saved data under NAME via load, or created empty.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<TrackGraph> factory() {
        return new SavedData.Factory<>(TrackGraph::new, TrackGraph::load);
    }

    private static TrackGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        TrackGraph g = new TrackGraph();
        ListTag list = tag.getList(TAG_CONNECTIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            BlockPos a = BlockPos.of(c.getLong(TAG_A));
            BlockPos b = BlockPos.of(c.getLong(TAG_B));
            // Canonicalised so that an entry stored with its endpoints in either order matches the
            // keys used by contains, getColor and remove; a pair listed twice collapses into one
            // set entry.
            TrackConnection canonical = new TrackConnection(a, b).canonical();
            g.connections.add(canonical);
            if (c.contains(TAG_COLOR)) {
                // Unrecognised names fall back to GRAY, so a bad colour string reads as the
                // default colour.
                DyeColor parsed = DyeColor.byName(c.getString(TAG_COLOR), DyeColor.GRAY);
                if (parsed != null) g.connectionColors.put(canonical, parsed);
            }
            if (c.contains(TAG_WOOD)) {
                WoodType wood = WoodType.byName(c.getString(TAG_WOOD), WoodType.OAK);
                // OAK is the implicit default — only non-default materials are stored.
                if (wood != WoodType.OAK) g.connectionWoods.put(canonical, wood);
            }
        }
        return g;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (TrackConnection c : connections) {
            CompoundTag e = new CompoundTag();
            // Each endpoint is packed into a long with asLong; load reverses this with
            // BlockPos.of.
            e.putLong(TAG_A, c.a().asLong());
            e.putLong(TAG_B, c.b().asLong());
            // Only persist non-GRAY entries.
            DyeColor color = connectionColors.get(c);
            if (color != null && color != DyeColor.GRAY) {
                e.putString(TAG_COLOR, color.getSerializedName());
            }
            WoodType wood = connectionWoods.get(c);
            if (wood != null && wood != WoodType.OAK) {
                e.putString(TAG_WOOD, wood.serializedName());
            }
            list.add(e);
        }
        tag.put(TAG_CONNECTIONS, list);
        return tag;
    }

    /* ----- public API ----- */

    public Set<TrackConnection> getAll() {
        // A read-only view rather than a copy, so later additions and removals show through it.
        return Collections.unmodifiableSet(connections);
    }

    public boolean contains(BlockPos a, BlockPos b) {
        return connections.contains(new TrackConnection(a, b).canonical());
    }

    /**
     * Linear scan over every connection, so the cost grows with the size of the whole graph.
     */
    public List<TrackConnection> findConnectionsAt(BlockPos pos) {
        List<TrackConnection> result = new ArrayList<>();
        for (TrackConnection c : connections) {
            if (c.touches(pos)) result.add(c);
        }
        return result;
    }

    /** The tube colour for the connection. GRAY when no entry. */
    public DyeColor getColor(TrackConnection c) {
        DyeColor color = connectionColors.get(c.canonical());
        return color != null ? color : DyeColor.GRAY;
    }

    /** Set or clear the tube colour. Pass GRAY to clear (default). */
    public void setColor(TrackConnection c, DyeColor color) {
        TrackConnection canonical = c.canonical();
        // Colours attach only to existing connections; for an unknown pair the call does nothing
        // and nothing is marked dirty.
        if (!connections.contains(canonical)) return;
        if (color == DyeColor.GRAY) {
            if (connectionColors.remove(canonical) != null) setDirty();
        } else {
            DyeColor prev = connectionColors.put(canonical, color);
            // Re-applying the same colour leaves the graph clean; for example, setting RED on a
            // connection already RED returns prev RED and skips setDirty.
            if (prev != color) setDirty();
        }
    }

    /** The wood material for the connection. OAK (the default) when no entry. */
    public WoodType getWood(TrackConnection c) {
        WoodType wood = connectionWoods.get(c.canonical());
        return wood != null ? wood : WoodType.OAK;
    }

    /** Set or clear the connection's wood material. Pass OAK to clear (the default). */
    public void setWood(TrackConnection c, WoodType wood) {
        TrackConnection canonical = c.canonical();
        if (!connections.contains(canonical)) return;
        if (wood == WoodType.OAK) {
            if (connectionWoods.remove(canonical) != null) setDirty();
        } else {
            WoodType prev = connectionWoods.put(canonical, wood);
            // Same rule as setColor: an unchanged material does not mark the graph dirty.
            if (prev != wood) setDirty();
        }
    }

    @Nullable
    public TrackConnection add(BlockPos a, BlockPos b) {
        return add(a, b, DyeColor.GRAY);
    }

    @Nullable
    public TrackConnection add(BlockPos a, BlockPos b, DyeColor color) {
        // A connection from a block to itself is refused with null.
        if (a.equals(b)) return null;
        TrackConnection c = new TrackConnection(a, b).canonical();
        if (connections.add(c)) {
            if (color != DyeColor.GRAY) connectionColors.put(c, color);
            setDirty();
            return c;
        }
        // Null also means the connection already existed; its current colour is left as it was,
        // and the color argument is ignored.
        return null;
    }

    @Nullable
    public TrackConnection remove(BlockPos a, BlockPos b) {
        TrackConnection c = new TrackConnection(a, b).canonical();
        if (connections.remove(c)) {
            // Clearing the attributes means that a connection removed and later re-added starts
            // again with GRAY and OAK.
            connectionColors.remove(c);
            connectionWoods.remove(c);
            setDirty();
            return c;
        }
        return null;
    }

    /** Remove every connection touching {@code pos}. */
    public Set<TrackConnection> removeAllInvolving(BlockPos pos) {
        Set<TrackConnection> removed = new HashSet<>();
        // Matching entries are collected while they are filtered out, so their colour and wood
        // entries can be cleared afterwards. The returned set is a new HashSet and is empty when
        // nothing touched pos.
        connections.removeIf(c -> {
            if (c.touches(pos)) { removed.add(c); return true; }
            return false;
        });
        // Drop color + wood entries for removed connections.
        for (TrackConnection c : removed) {
            connectionColors.remove(c);
            connectionWoods.remove(c);
        }
        if (!removed.isEmpty()) setDirty();
        return removed;
    }
}
