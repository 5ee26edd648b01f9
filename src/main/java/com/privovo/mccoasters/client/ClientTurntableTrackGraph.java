package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TurntableState;
import com.privovo.mccoasters.track.TurntableTrackRecord;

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
 * Client-side mirror of all turntable track records, indexed by id and by
 * each of their six port positions.
 */
public final class ClientTurntableTrackGraph {

    /**
     * Linked map, so getAll and the scans below follow insertion order.
     */
    private static final Map<UUID, TurntableTrackRecord> TURNTABLES = new LinkedHashMap<>();
    /**
     * Maps each of a record's six positions to its id. A position shared by two records maps to
     * whichever was put last, and removing either record drops the entry.
     */
    private static final Map<BlockPos, UUID> PORT_INDEX = new HashMap<>();

    private ClientTurntableTrackGraph() {}

    @Nullable
    public static TurntableTrackRecord byId(UUID id) {
        return TURNTABLES.get(id);
    }

    @Nullable
    public static TurntableTrackRecord byPort(BlockPos anchor) {
        UUID id = PORT_INDEX.get(anchor);
        return id == null ? null : TURNTABLES.get(id);
    }

    /** True if any turntable has a near or far platform whose tilt is animating. */
    public static boolean anyPlatformAnimating(net.minecraft.world.level.Level level) {
        // Looks up block entities on every call, two per turntable.
        for (TurntableTrackRecord r : TURNTABLES.values()) {
            if (animating(level, r.nearPlatform()) || animating(level, r.farPlatform())) return true;
        }
        return false;
    }

    private static boolean animating(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return level.getBlockEntity(pos) instanceof com.privovo.mccoasters.block.TrackAnchorBlockEntity be
                && be.isTiltAnimating();
    }

    @Nullable
    public static TurntableTrackRecord byMachine(BlockPos machinePos) {
        // Linear scan; returns the first match in insertion order.
        for (TurntableTrackRecord r : TURNTABLES.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /**
     * Returns the record that owns the given connection as a branch span, or
     * {@code null} if no turntable does.
     */
    @Nullable
    public static TurntableTrackRecord byBranch(TrackConnection c) {
        for (TurntableTrackRecord r : TURNTABLES.values()) {
            if (r.isBranch(c)) return r;
        }
        return null;
    }

    /**
     * True if the given connection is a branch span of some turntable and so is
     * not to be rendered as a regular spline.
     */
    public static boolean isSuppressed(TrackConnection c) {
        for (TurntableTrackRecord r : TURNTABLES.values()) {
            if (r.isBranch(c)) return true;
        }
        return false;
    }

    /**
     * Returns a copied snapshot, so later changes to the map do not show in it.
     */
    public static Set<TurntableTrackRecord> getAll() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(TURNTABLES.values()));
    }

    public static void replaceAll(Collection<TurntableTrackRecord> all) {
        TURNTABLES.clear();
        PORT_INDEX.clear();
        for (TurntableTrackRecord r : all) put(r);
    }

    public static void add(TurntableTrackRecord r) {
        put(r);
    }

    private static void put(TurntableTrackRecord r) {
        // Unindexing the old record first drops ports it had that the new record lacks.
        TurntableTrackRecord old = TURNTABLES.get(r.id());
        if (old != null) unindex(old);
        TURNTABLES.put(r.id(), r);
        PORT_INDEX.put(r.nearPlatform(), r.id());
        PORT_INDEX.put(r.farPlatform(), r.id());
        PORT_INDEX.put(r.straightA(), r.id());
        PORT_INDEX.put(r.straightB(), r.id());
        PORT_INDEX.put(r.rotatedC(), r.id());
        PORT_INDEX.put(r.rotatedD(), r.id());
    }

    public static void remove(UUID id) {
        TurntableTrackRecord r = TURNTABLES.remove(id);
        if (r != null) unindex(r);
    }

    private static void unindex(TurntableTrackRecord r) {
        PORT_INDEX.remove(r.nearPlatform());
        PORT_INDEX.remove(r.farPlatform());
        PORT_INDEX.remove(r.straightA());
        PORT_INDEX.remove(r.straightB());
        PORT_INDEX.remove(r.rotatedC());
        PORT_INDEX.remove(r.rotatedD());
    }

    /**
     * Local update of one turntable's state and transition start. No-op if the
     * record does not exist.
     */
    public static void setState(UUID id, TurntableState state, long transitionStartGameTime) {
        TurntableTrackRecord old = TURNTABLES.get(id);
        if (old == null) return;
        // PORT_INDEX holds ids, not records, so it still resolves to the replaced record without
        // reindexing.
        TURNTABLES.put(id, old.withState(state, transitionStartGameTime));
    }

    public static void clear() {
        TURNTABLES.clear();
        PORT_INDEX.clear();
    }
}
