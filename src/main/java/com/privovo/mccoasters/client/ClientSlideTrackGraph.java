package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.track.SlideTrackRecord;
import com.privovo.mccoasters.track.SlideTrackState;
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
 * The client mirror of the slide-track records, keyed by slide id, with a port index
 * from each platform and entry/exit anchor to the slide that owns it.
 */
public final class ClientSlideTrackGraph {

    /** slide-UUID → record, in insertion order. */
    private static final Map<UUID, SlideTrackRecord> SLIDES = new LinkedHashMap<>();
    /** platform / entry / exit anchor pos → slide-UUID. */
    private static final Map<BlockPos, UUID> PORT_INDEX = new HashMap<>();

    /**
     * Static state only; the mirror is process-wide on the client.
     */
    private ClientSlideTrackGraph() {}

    /** The slide by its id, or null. */
    @Nullable
    public static SlideTrackRecord byId(UUID id) {
        return SLIDES.get(id);
    }

    /** The slide owning the given port anchor, or null. */
    @Nullable
    public static SlideTrackRecord byPort(BlockPos anchor) {
        // The index stores only ids, so the record is always read fresh from SLIDES and reflects
        // setState updates.
        UUID id = PORT_INDEX.get(anchor);
        return id == null ? null : SLIDES.get(id);
    }

    public static Set<SlideTrackRecord> getAll() {
        // Returns a copy, so later updates are not visible through it and callers cannot mutate
        // the mirror. The order follows insertion order.
        return Collections.unmodifiableSet(new LinkedHashSet<>(SLIDES.values()));
    }

    /** True while any slide's near or far platform is in its lift animation. */
    public static boolean anyPlatformAnimating(Level level) {
        // A linear scan over all slides, each check reading a block entity from the level.
        for (SlideTrackRecord r : SLIDES.values()) {
            if (animating(level, r.nearPlatform()) || animating(level, r.farPlatform())) return true;
        }
        return false;
    }

    private static boolean animating(Level level, BlockPos pos) {
        // A position with no block entity, or one that is not a track anchor, counts as not
        // animating.
        return level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be && be.isLiftAnimating();
    }

    /** The slide whose machine sits at {@code machinePos}, or null. */
    @Nullable
    public static SlideTrackRecord byMachine(BlockPos machinePos) {
        // A linear scan; if two slides share a machine position, the earliest inserted wins.
        for (SlideTrackRecord r : SLIDES.values()) {
            if (r.machinePos().equals(machinePos)) return r;
        }
        return null;
    }

    /** The slide that has {@code c} as one of its branches, or null. */
    @Nullable
    public static SlideTrackRecord byBranch(TrackConnection c) {
        for (SlideTrackRecord r : SLIDES.values()) {
            if (r.isBranch(c)) return r;
        }
        return null;
    }

    /** True when {@code c} is a branch of any slide. */
    public static boolean isSuppressed(TrackConnection c) {
        // Same scan as byBranch, without returning the record.
        for (SlideTrackRecord r : SLIDES.values()) {
            if (r.isBranch(c)) return true;
        }
        return false;
    }

    /** Replace the mirror wholesale with a fresh snapshot. */
    public static void replaceAll(Collection<SlideTrackRecord> all) {
        // Both maps are cleared first, so nothing from the previous snapshot survives a full sync.
        SLIDES.clear();
        PORT_INDEX.clear();
        for (SlideTrackRecord r : all) put(r);
    }

    /** Upsert one record, replacing any record with the same id. */
    public static void add(SlideTrackRecord r) {
        put(r);
    }

    private static void put(SlideTrackRecord r) {
        // The old record's ports are unindexed first. Otherwise a port the new version no longer
        // uses would keep pointing at this id. A port position shared by two slides maps to
        // whichever was put last, and unindexing either one removes the entry.
        SlideTrackRecord old = SLIDES.get(r.id());
        if (old != null) {
            unindex(old);
        }
        SLIDES.put(r.id(), r);
        PORT_INDEX.put(r.nearPlatform(), r.id());
        PORT_INDEX.put(r.farPlatform(), r.id());
        PORT_INDEX.put(r.defaultEntry(), r.id());
        PORT_INDEX.put(r.defaultExit(), r.id());
        PORT_INDEX.put(r.slidEntry(), r.id());
        PORT_INDEX.put(r.slidExit(), r.id());
    }

    /** Drop the slide with the given id. */
    public static void remove(UUID id) {
        // Removing an unknown id does nothing.
        SlideTrackRecord r = SLIDES.remove(id);
        if (r != null) {
            unindex(r);
        }
    }

    private static void unindex(SlideTrackRecord r) {
        PORT_INDEX.remove(r.nearPlatform());
        PORT_INDEX.remove(r.farPlatform());
        PORT_INDEX.remove(r.defaultEntry());
        PORT_INDEX.remove(r.defaultExit());
        PORT_INDEX.remove(r.slidEntry());
        PORT_INDEX.remove(r.slidExit());
    }

    /** Update a known slide's state and transition start time; unknown ids are ignored. */
    public static void setState(UUID id, SlideTrackState state, long transitionStartGameTime) {
        // Only the record under this id is swapped. PORT_INDEX is left as is, and an unknown id is
        // ignored rather than inserted.
        SlideTrackRecord old = SLIDES.get(id);
        if (old != null) {
            SLIDES.put(id, old.withState(state, transitionStartGameTime));
        }
    }

    public static void clear() {
        // Both maps are emptied together so the port index never outlives its records.
        SLIDES.clear();
        PORT_INDEX.clear();
    }
}
