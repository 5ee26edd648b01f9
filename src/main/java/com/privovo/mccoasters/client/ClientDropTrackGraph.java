package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.track.DockState;
import com.privovo.mccoasters.track.DropTrackRecord;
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
 * Client-side cache of drop-track records.
 * <p>
 * Two index maps: by record id and by any port position belonging
 * to the record (platforms, bottoms and tops), so "which drop owns
 * this anchor?" lookups are O(1).
 */
public final class ClientDropTrackGraph {
    private ClientDropTrackGraph() {}

    /**
     * Insertion order is kept, so getAll and the linear scans visit records in the order they were
     * added. Re-putting an existing id keeps its original slot.
     */
    private static final Map<UUID, DropTrackRecord> DROPS = new LinkedHashMap<>();
    /**
     * Each port points at one record id. A port shared by two records points at whichever was put
     * last, and unindexing either record deletes that entry.
     */
    private static final Map<BlockPos, UUID> PORT_INDEX = new HashMap<>();

    @Nullable
    public static DropTrackRecord byId(UUID id) { return DROPS.get(id); }

    /** Drop record that owns the given port position, or null. */
    @Nullable
    public static DropTrackRecord byPort(BlockPos anchorPos) {
        UUID id = PORT_INDEX.get(anchorPos);
        return id == null ? null : DROPS.get(id);
    }

    public static Set<DropTrackRecord> getAll() {
        // Returns a copy, so later changes to the graph do not show through to the caller.
        return Collections.unmodifiableSet(new LinkedHashSet<>(DROPS.values()));
    }

    /** Drop record whose machinePos matches {@code machinePos}, or null. */
    @Nullable
    public static DropTrackRecord byMachine(BlockPos machinePos) {
        // Linear scan that returns the first record in insertion order whose machinePos matches.
        for (DropTrackRecord r : DROPS.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /** Linear scan over all drop records. */
    public static boolean isBranch(TrackConnection conn) {
        for (DropTrackRecord r : DROPS.values()) {
            if (r.isBranch(conn)) return true;
        }
        return false;
    }

    @Nullable
    public static DropTrackRecord byBranch(TrackConnection conn) {
        for (DropTrackRecord r : DROPS.values()) {
            if (r.isBranch(conn)) return r;
        }
        return null;
    }

    /**
     * Same as {@link #isBranch(TrackConnection)} — branches are
     * always suppressed.
     */
    public static boolean isSuppressed(TrackConnection conn) {
        for (DropTrackRecord r : DROPS.values()) {
            if (r.isBranch(conn)) return true;
        }
        return false;
    }

    public static void replaceAll(Collection<DropTrackRecord> all) {
        DROPS.clear();
        PORT_INDEX.clear();
        for (DropTrackRecord r : all) put(r);
    }

    public static void add(DropTrackRecord r) { put(r); }

    private static void put(DropTrackRecord r) {
        DropTrackRecord old = DROPS.get(r.id());
        // The old record's ports are unindexed first, so positions the new version no longer uses
        // stop resolving to this id.
        if (old != null) unindex(old);
        DROPS.put(r.id(), r);
        PORT_INDEX.put(r.nearPlatform(), r.id());
        PORT_INDEX.put(r.farPlatform(), r.id());
        PORT_INDEX.put(r.nearBottom(), r.id());
        PORT_INDEX.put(r.farBottom(), r.id());
        PORT_INDEX.put(r.nearTop(), r.id());
        PORT_INDEX.put(r.farTop(), r.id());
    }

    public static void remove(UUID id) {
        DropTrackRecord r = DROPS.remove(id);
        if (r != null) unindex(r);
    }

    private static void unindex(DropTrackRecord r) {
        PORT_INDEX.remove(r.nearPlatform());
        PORT_INDEX.remove(r.farPlatform());
        PORT_INDEX.remove(r.nearBottom());
        PORT_INDEX.remove(r.farBottom());
        PORT_INDEX.remove(r.nearTop());
        PORT_INDEX.remove(r.farTop());
    }

    public static void setState(UUID id, DockState dock, long transitionStartGameTime) {
        DropTrackRecord old = DROPS.get(id);
        // Unknown ids are ignored. The port index is not touched.
        if (old != null) DROPS.put(id, old.withState(dock, transitionStartGameTime));
    }

    public static void clear() {
        DROPS.clear();
        PORT_INDEX.clear();
    }

    /**
     * True while the near or far platform anchor of any drop record
     * reports an ongoing lift animation.
     */
    public static boolean anyPlatformAnimating(Level level) {
        for (DropTrackRecord r : DROPS.values()) {
            if (animating(level, r.nearPlatform()) || animating(level, r.farPlatform())) return true;
        }
        return false;
    }

    private static boolean animating(Level level, BlockPos pos) {
        // A missing or different block entity counts as not animating.
        return level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be
                && be.isLiftAnimating();
    }
}
