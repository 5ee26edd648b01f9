package com.privovo.mccoasters.track;

import com.privovo.mccoasters.math.GForce;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-coaster MEASURED stats, keyed by the ride's computational root, plus the player-marked
 *  reference (start) anchor and optional finish anchor, and session-only timing state. A coaster
 *  is keyed by root (not its cosmetic name), so edits invalidate by root. */
public class RideStats extends SavedData {
    /**
     * This class holds three persisted maps keyed by root. The timing maps below are never written
     * by save, so they are empty after a reload.
     */
    private static final String NAME = "mccoasters_ride_stats";
    private static final String TAG_LIST = "rides";
    private static final String TAG_POS = "pos";
    private static final String TAG_STATS = "stats";
    private static final String TAG_REFS = "refs";
    private static final String TAG_REF = "ref";
    private static final String TAG_FINISHES = "finishes";
    private static final String TAG_FINISH = "finish";

    /**
     * LinkedHashMap keeps insertion order, so save writes entries in a stable order.
     */
    private final Map<BlockPos, MeasuredStats> byRoot = new LinkedHashMap<>();
    private final Map<BlockPos, BlockPos> referenceByRoot = new LinkedHashMap<>();
    /** Optional finish-line anchor per ride, persisted separately from the reference (start)
     *  anchor. One per ride; setting it again overwrites it. */
    private final Map<BlockPos, BlockPos> finishByRoot = new LinkedHashMap<>();

    // --- SESSION-ONLY transient timing state (NOT persisted) ----------------------------------
    /** The tracked cart for each ride and the game tick its timing started. */
    private final transient Map<BlockPos, UUID> timingCartByRoot = new HashMap<>();
    private final transient Map<BlockPos, Long> timingStartByRoot = new HashMap<>();
    /** Seconds of airtime accumulated so far over the current run, fed by
     *  {@link #addLiveAirtime}. */
    private final transient Map<BlockPos, Float> liveAirtimeByRoot = new HashMap<>();

    /** Safety cap (seconds) on a single run's live measurement. */
    public static final float MAX_LIVE_SECONDS = 300f;

    public static RideStats get(ServerLevel level) {
        // On first use, or when nothing is stored, the constructor creates an empty instance.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<RideStats> factory() {
        return new SavedData.Factory<>(RideStats::new, RideStats::load);
    }

    private static RideStats load(CompoundTag tag, HolderLookup.Provider registries) {
        RideStats s = new RideStats();
        // getList returns an empty list when the key is missing, so data without refs or finishes
        // still loads.
        ListTag list = tag.getList(TAG_LIST, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            s.byRoot.put(BlockPos.of(e.getLong(TAG_POS)),
                    MeasuredStats.load(e.getCompound(TAG_STATS)));
        }
        ListTag refs = tag.getList(TAG_REFS, Tag.TAG_COMPOUND);
        for (int i = 0; i < refs.size(); i++) {
            CompoundTag e = refs.getCompound(i);
            s.referenceByRoot.put(BlockPos.of(e.getLong(TAG_POS)), BlockPos.of(e.getLong(TAG_REF)));
        }
        ListTag finishes = tag.getList(TAG_FINISHES, Tag.TAG_COMPOUND);
        for (int i = 0; i < finishes.size(); i++) {
            CompoundTag e = finishes.getCompound(i);
            s.finishByRoot.put(BlockPos.of(e.getLong(TAG_POS)), BlockPos.of(e.getLong(TAG_FINISH)));
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, MeasuredStats> e : byRoot.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            c.put(TAG_STATS, e.getValue().save());
            list.add(c);
        }
        tag.put(TAG_LIST, list);
        ListTag refs = new ListTag();
        for (Map.Entry<BlockPos, BlockPos> e : referenceByRoot.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            c.putLong(TAG_REF, e.getValue().asLong());
            refs.add(c);
        }
        tag.put(TAG_REFS, refs);
        ListTag finishes = new ListTag();
        for (Map.Entry<BlockPos, BlockPos> e : finishByRoot.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            c.putLong(TAG_FINISH, e.getValue().asLong());
            finishes.add(c);
        }
        tag.put(TAG_FINISHES, finishes);
        return tag;
    }

    /** Measured stats for the coaster whose root is {@code root}, or null if never run / invalidated. */
    public MeasuredStats forRoot(BlockPos root) {
        return byRoot.get(root);
    }

    /** The player-marked reference anchor for the coaster whose root is {@code root}, or null. */
    public BlockPos referenceOf(BlockPos root) {
        return referenceByRoot.get(root);
    }

    /** The optional finish-line anchor for the coaster whose root is {@code root}, or null
     *  if none is set. */
    public BlockPos finishOf(BlockPos root) {
        return finishByRoot.get(root);
    }

    /** True when this ride's stored stats carry a ride time (> 0). */
    public boolean isMeasured(BlockPos root) {
        MeasuredStats m = byRoot.get(root);
        // A record built only from samples has ride time 0 and does not count as measured.
        return m != null && m.rideTimeSeconds() > 0f;
    }

    /** Record {@code anchor} as the reference (start) anchor for the ride at that spot's
     *  computational root, and reset its measured stats and any timing in progress, so the next
     *  car over the start line is timed again. */
    public void armStart(ServerLevel level, BlockPos anchor) {
        // Every anchor of one ride resolves to the same root, so arming again replaces the earlier
        // reference.
        BlockPos root = CoasterLayouts.rootOf(level, anchor, TrackGraph.get(level).getAll());
        // The stored anchor is made immutable so a mutable position passed in cannot change it
        // later.
        referenceByRoot.put(root, anchor.immutable());
        clearTiming(root); // re-arming invalidates any prior attempt's timing
        byRoot.remove(root); // and un-freezes a measured ride
        setDirty();
    }

    /** Mark {@code anchor} as the finish line for the coaster at that spot's computational root,
     *  overwriting any prior finish line, and reset any timing in progress for it. */
    public void setFinishLine(ServerLevel level, BlockPos anchor) {
        BlockPos root = CoasterLayouts.rootOf(level, anchor, TrackGraph.get(level).getAll());
        finishByRoot.put(root, anchor.immutable());
        clearTiming(root); // a new finish line invalidates any in-flight attempt's timing
        setDirty();
    }

    /** Clear the SESSION-only timing state for {@code root} (tracked cart + start tick + any live
     *  airtime accumulated so far). Shared by {@link #armStart} / {@link #setFinishLine}. */
    private void clearTiming(BlockPos root) {
        timingCartByRoot.remove(root);
        timingStartByRoot.remove(root);
        liveAirtimeByRoot.remove(root);
    }

    /** Start a timing attempt for {@code root}'s ride: remember the tracked cart and the game tick
     *  it started, and zero this run's live-airtime accumulator. */
    public void beginTiming(BlockPos root, UUID cartUuid, long gameTick) {
        BlockPos key = root.immutable();
        timingCartByRoot.put(key, cartUuid);
        timingStartByRoot.put(key, gameTick);
        liveAirtimeByRoot.put(key, 0f);
    }

    /** End the timing attempt — clear the tracked cart, start tick and live airtime. */
    public void endTiming(BlockPos root) {
        timingCartByRoot.remove(root);
        timingStartByRoot.remove(root);
        liveAirtimeByRoot.remove(root);
    }

    /** The tracked cart for {@code root}'s ride, or null if no timing attempt is running. */
    public UUID timingCartOf(BlockPos root) {
        return timingCartByRoot.get(root);
    }

    /** Game tick the timing attempt started for {@code root}'s ride, or -1 if none. */
    public long timingStartOf(BlockPos root) {
        Long t = timingStartByRoot.get(root);
        return t == null ? -1L : t;
    }

    /** Seconds of airtime accumulated so far over this run for {@code root}'s ride, or 0 if none. */
    public float liveAirtimeOf(BlockPos root) {
        Float f = liveAirtimeByRoot.get(root);
        return f == null ? 0f : f;
    }

    /** Add {@code seconds} of airtime to the current run's accumulator for {@code root}'s ride. */
    public void addLiveAirtime(BlockPos root, float seconds) {
        // With no entry, merge stores seconds as the first value, so this also works without
        // beginTiming.
        liveAirtimeByRoot.merge(root.immutable(), seconds, Float::sum);
    }

    /** Re-key all per-root state (measured stats, reference, finish anchor and the transient
     *  timing state) from {@code oldRoot} to {@code newRoot}, preserving it across a
     *  computational root change. No-op when the root is unchanged. Moving persisted entries
     *  marks the data dirty. */
    public void migrateRoot(BlockPos oldRoot, BlockPos newRoot) {
        if (oldRoot.equals(newRoot)) return;
        BlockPos to = newRoot.immutable();
        // Non-short-circuit | makes all three persisted maps move even when an earlier call
        // already returned true.
        boolean persistedMoved = move(byRoot, oldRoot, to)
                | move(referenceByRoot, oldRoot, to)
                | move(finishByRoot, oldRoot, to);
        move(timingCartByRoot, oldRoot, to);
        move(timingStartByRoot, oldRoot, to);
        move(liveAirtimeByRoot, oldRoot, to);
        if (persistedMoved) setDirty();
    }

    /** Move {@code from}'s value to {@code to} in {@code m} (no-op if absent). Returns true when a value
     *  moved. If {@code to} already holds an entry it wins and the source is dropped (first-wins). */
    private static <V> boolean move(Map<BlockPos, V> m, BlockPos from, BlockPos to) {
        V v = m.remove(from);
        if (v == null) return false;
        // This still returns true when the target already held a value and the source was
        // discarded, so the data is marked dirty.
        m.putIfAbsent(to, v);
        return true;
    }

    /** Fold one sample's speed and g-forces into the coaster's measured stats and persist. */
    public void recordSample(BlockPos root, float speed, GForce.Triple g) {
        BlockPos key = root.immutable();
        MeasuredStats prev = byRoot.get(key);
        // The first sample creates the record; later samples fold into it.
        byRoot.put(key, prev == null
                ? MeasuredStats.fromSample(speed, g)
                : prev.merge(speed, g));
        setDirty();
    }

    /** Stamp {@code seconds} as this coaster's ride time on its {@link MeasuredStats} record,
     *  creating the record if none exists yet. */
    public void recordRideTime(BlockPos root, float seconds) {
        BlockPos key = root.immutable();
        MeasuredStats prev = byRoot.get(key);
        // Carry forward any measured values already on the record; otherwise start from zeros.
        MeasuredStats base = prev != null ? prev
                : new MeasuredStats(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        // A positive time makes isMeasured true; recording 0 leaves the ride unmeasured.
        byRoot.put(key, base.withRideTime(seconds));
        setDirty();
    }

    /** Stamp {@code seconds} as this ride's total airtime on its {@link MeasuredStats} record,
     *  mirroring {@link #recordRideTime}. */
    public void recordAirtime(BlockPos root, float seconds) {
        BlockPos key = root.immutable();
        MeasuredStats prev = byRoot.get(key);
        MeasuredStats base = prev != null ? prev
                : new MeasuredStats(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        byRoot.put(key, base.withTotalAirtime(seconds));
        setDirty();
    }

    /** Drop the coaster's measured stats and any in-flight timing — its shape changed. Resolves the
     *  key via {@code CoasterLayouts.rootOf}, the same as the write paths; dirty only if a stored
     *  record was removed. */
    public void invalidate(ServerLevel level, BlockPos anchor) {
        // The reference and finish anchors are kept; only stats and timing are dropped. Timing is
        // not persisted, so only removing stats marks the data dirty.
        BlockPos root = CoasterLayouts.rootOf(level, anchor, TrackGraph.get(level).getAll());
        timingCartByRoot.remove(root);
        timingStartByRoot.remove(root);
        liveAirtimeByRoot.remove(root);
        if (byRoot.remove(root) != null) {
            setDirty();
        }
    }
}
