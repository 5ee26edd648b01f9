package com.privovo.mccoasters.track;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side, per-world registry of placed {@link SupportBeam}s, persisted via {@link SavedData}. Beams
 * can attach to any block face and link at any point along an existing beam's length, so the graph also
 * maintains the cascading-delete invariant: deleting a beam removes anything that transitively depends on
 * it.
 */
public class SupportGraph extends SavedData implements SupportGraphView {
    private static final String NAME = "mccoasters_support_graph";
    private static final String TAG_BEAMS = "beams";
    private static final String TAG_ID = "id";
    private static final String TAG_A = "a";
    private static final String TAG_B = "b";
    private static final String TAG_THICKNESS = "thickness";
    private static final String TAG_COLOR = "color";
    private static final String TAG_LADDER = "ladder";

    // Decorative style saved with wooden appearance beams.
    private static final String TAG_MATERIAL = "material";
    private static final String TAG_WOOD = "wood";
    private static final String TAG_ROLL = "roll";

    // Legacy keys, read for migration only (pre parametric-endpoint saves).
    private static final String LEGACY_A = "a";
    private static final String LEGACY_B = "b";
    private static final String LEGACY_A_FACE = "aFace";
    private static final String LEGACY_B_FACE = "bFace";

    /**
     * Insertion order is kept, so save, getAll and cascade seeding all iterate beams in placement
     * order.
     */
    private final Map<UUID, SupportBeam> beams = new LinkedHashMap<>();

    public static SupportGraph get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<SupportGraph> factory() {
        return new SavedData.Factory<>(SupportGraph::new, SupportGraph::load);
    }

    private static SupportGraph load(CompoundTag tag, HolderLookup.Provider registries) {
        SupportGraph g = new SupportGraph();
        ListTag list = tag.getList(TAG_BEAMS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            // Only current-format entries carry an id, so its absence marks a legacy entry.
            SupportBeam beam = c.contains(TAG_ID) ? loadNew(c) : loadLegacy(c);
            g.beams.put(beam.id(), beam);
        }
        return g;
    }

    /** Loads a current-format beam (parametric endpoints). */
    private static SupportBeam loadNew(CompoundTag c) {
        UUID id = c.getUUID(TAG_ID);
        SupportEndpoint a = SupportEndpoint.load(c.getCompound(TAG_A));
        SupportEndpoint b = SupportEndpoint.load(c.getCompound(TAG_B));
        BeamThickness thickness = c.contains(TAG_THICKNESS) ? BeamThickness.byId(c.getByte(TAG_THICKNESS)) : BeamThickness.DEFAULT;
        DyeColor color = loadColor(c);
        boolean hasLadder = c.contains(TAG_LADDER) && c.getBoolean(TAG_LADDER);
        // Material, wood and roll are saved only for wooden beams. Other beams read back with the
        // byName fallbacks and a roll of 0.
        BeamMaterial material = BeamMaterial.byName(c.getString(TAG_MATERIAL), BeamMaterial.DEFAULT);
        WoodType wood = WoodType.byName(c.getString(TAG_WOOD), WoodType.DEFAULT);
        float roll = c.contains(TAG_ROLL) ? c.getFloat(TAG_ROLL) : 0f;
        return new SupportBeam(id, a, b, thickness, color, hasLadder, material, wood, roll);
    }

    /** Migrates a legacy block-endpoint beam into the parametric format (fresh id, no ladder). */
    private static SupportBeam loadLegacy(CompoundTag c) {
        BlockPos a = BlockPos.of(c.getLong(LEGACY_A));
        BlockPos b = BlockPos.of(c.getLong(LEGACY_B));
        // Legacy entries without a stored face default to UP.
        Direction aFace = c.contains(LEGACY_A_FACE) ? Direction.from3DDataValue(c.getByte(LEGACY_A_FACE)) : Direction.UP;
        Direction bFace = c.contains(LEGACY_B_FACE) ? Direction.from3DDataValue(c.getByte(LEGACY_B_FACE)) : Direction.UP;
        BeamThickness thickness = c.contains(TAG_THICKNESS) ? BeamThickness.byId(c.getByte(TAG_THICKNESS)) : BeamThickness.DEFAULT;
        DyeColor color = loadColor(c);
        // A legacy beam gets a new random id on every load until it is saved in the current
        // format. Legacy beams have only block endpoints, so no beam refers to them by id.
        return new SupportBeam(
                java.util.UUID.randomUUID(),
                new SupportEndpoint.BlockEndpoint(a, aFace),
                new SupportEndpoint.BlockEndpoint(b, bFace),
                thickness, color, false);
    }

    /** A missing or corrupt color string falls back to {@link DyeColor#GRAY} rather than hard-failing the load. */
    private static DyeColor loadColor(CompoundTag c) {
        if (!c.contains(TAG_COLOR)) return DyeColor.GRAY;
        DyeColor parsed = DyeColor.byName(c.getString(TAG_COLOR), DyeColor.GRAY);
        // This covers byName returning null despite the GRAY fallback.
        return parsed == null ? DyeColor.GRAY : parsed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SupportBeam beam : beams.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID(TAG_ID, beam.id());
            c.put(TAG_A, beam.a().save());
            c.put(TAG_B, beam.b().save());
            // Thickness is stored as its ordinal but read back through BeamThickness.byId, so the
            // two numberings must agree.
            c.putByte(TAG_THICKNESS, (byte) beam.thickness().ordinal());
            c.putString(TAG_COLOR, beam.color().getSerializedName());
            // Ladder is written only when true. On load, an absent key means false.
            if (beam.hasLadder()) c.putBoolean(TAG_LADDER, true);
            // Only wooden appearance beams carry the decorative style.
            if (beam.isWooden()) {
                c.putString(TAG_MATERIAL, beam.material().serializedName());
                c.putString(TAG_WOOD, beam.wood().serializedName());
                c.putFloat(TAG_ROLL, beam.roll());
            }
            list.add(c);
        }
        tag.put(TAG_BEAMS, list);
        return tag;
    }

    @Override
    @Nullable
    public SupportBeam byId(java.util.UUID id) {
        return beams.get(id);
    }

    public Set<SupportBeam> getAll() {
        // This returns a snapshot copy, so later adds and removals don't show up in a set already
        // returned.
        return Collections.unmodifiableSet(new LinkedHashSet<>(beams.values()));
    }

    public SupportBeam add(SupportEndpoint a, SupportEndpoint b, BeamThickness thickness, DyeColor color) {
        return add(a, b, thickness, color, BeamMaterial.STEEL, WoodType.OAK, 0f);
    }

    /** Adds a beam carrying an explicit decorative style (material / wood cladding / roll). */
    public SupportBeam add(SupportEndpoint a, SupportEndpoint b, BeamThickness thickness, DyeColor color, BeamMaterial material, WoodType wood, float roll) {
        // New beams never start with a ladder; setLadder adds one afterwards.
        SupportBeam beam = new SupportBeam(UUID.randomUUID(), a, b, thickness, color, false, material, wood, roll);
        beams.put(beam.id(), beam);
        setDirty();
        return beam;
    }

    /** @return the updated beam, or {@code null} if it no longer exists. */
    @Nullable
    public SupportBeam setThickness(java.util.UUID id, BeamThickness thickness) {
        SupportBeam old = beams.get(id);
        if (old == null) return null;
        // Beams are replaced rather than mutated. Every setter copies all other fields, so a new
        // SupportBeam field has to be threaded through each of them.
        SupportBeam updated = new SupportBeam(old.id(), old.a(), old.b(), thickness, old.color(), old.hasLadder(), old.material(), old.wood(), old.roll());
        beams.put(id, updated);
        setDirty();
        return updated;
    }

    /** @return the updated beam, or {@code null} if it no longer exists. */
    @Nullable
    public SupportBeam setColor(java.util.UUID id, DyeColor color) {
        SupportBeam old = beams.get(id);
        if (old == null) return null;
        SupportBeam updated = new SupportBeam(old.id(), old.a(), old.b(), old.thickness(), color, old.hasLadder(), old.material(), old.wood(), old.roll());
        beams.put(id, updated);
        setDirty();
        return updated;
    }

    /** Changes a beam's wood cladding; {@code null} if the beam is gone. */
    @Nullable
    public SupportBeam setWood(java.util.UUID id, WoodType wood) {
        SupportBeam old = beams.get(id);
        if (old == null) return null;
        SupportBeam updated = new SupportBeam(old.id(), old.a(), old.b(), old.thickness(), old.color(), old.hasLadder(), old.material(), wood, old.roll());
        beams.put(id, updated);
        setDirty();
        return updated;
    }

    /** Sets a beam's rotation around its axis; {@code null} if the beam is gone. */
    @Nullable
    public SupportBeam setRoll(java.util.UUID id, float roll) {
        SupportBeam old = beams.get(id);
        if (old == null) return null;
        SupportBeam updated = new SupportBeam(old.id(), old.a(), old.b(), old.thickness(), old.color(), old.hasLadder(), old.material(), old.wood(), roll);
        beams.put(id, updated);
        setDirty();
        return updated;
    }

    /** @return the updated beam, or {@code null} if it no longer exists. */
    @Nullable
    public SupportBeam setLadder(java.util.UUID id, boolean hasLadder) {
        SupportBeam old = beams.get(id);
        if (old == null) return null;
        SupportBeam updated = new SupportBeam(old.id(), old.a(), old.b(), old.thickness(), old.color(), hasLadder, old.material(), old.wood(), old.roll());
        beams.put(id, updated);
        setDirty();
        return updated;
    }

    /**
     * Removes {@code id} and every beam that transitively depends on it (a beam anchored to {@code id}, or to
     * one that did, etc.). Returns the set of removed beams in BFS order. No-op if {@code id} isn't present.
     */
    public Set<SupportBeam> removeCascading(java.util.UUID id) {
        // The full set is collected before anything is removed, so the traversal sees every
        // dependency link.
        Set<SupportBeam> removed = collectCascade(id);
        for (SupportBeam r : removed) {
            beams.remove(r.id());
        }
        // The graph is marked dirty only when something was actually removed.
        if (!removed.isEmpty()) {
            setDirty();
        }
        return removed;
    }

    /**
     * Computes (without mutating) the cascading-removal set containing {@code id} and every beam that
     * transitively depends on it, in BFS order. Empty if {@code id} isn't present.
     */
    public Set<SupportBeam> collectCascade(java.util.UUID id) {
        Set<SupportBeam> doomed = new LinkedHashSet<>();
        Set<java.util.UUID> seen = new HashSet<>();
        Deque<java.util.UUID> queue = new ArrayDeque<>();
        queue.add(id);
        while (!queue.isEmpty()) {
            java.util.UUID cur = queue.poll();
            // A beam can be enqueued more than once when several visited beams are referenced by
            // it, or when references form a cycle. The seen set visits each id once and guarantees
            // termination.
            if (!seen.add(cur)) continue;
            SupportBeam beam = beams.get(cur);
            // Unknown ids, including an absent starting id, are skipped, giving an empty result.
            if (beam == null) continue;
            doomed.add(beam);
            // Every beam is scanned for each visited beam, so cost grows with the square of the
            // beam count.
            for (SupportBeam other : beams.values()) {
                if (other.referencesBeam(cur)) queue.add(other.id());
            }
        }
        return doomed;
    }

    /**
     * Removes every beam touching {@code pos}, plus all beams transitively dependent on those, via
     * {@link #removeCascading}. No-op if no beam touches {@code pos}; the return value just reflects what
     * was removed.
     */
    public Set<SupportBeam> removeAllInvolvingBlock(BlockPos pos) {
        // Seeds are gathered before removing anything, because removeCascading mutates the map
        // being iterated.
        Set<java.util.UUID> seeds = new LinkedHashSet<>();
        for (SupportBeam beam : beams.values()) {
            if (beam.touchesBlock(pos)) seeds.add(beam.id());
        }
        Set<SupportBeam> removed = new LinkedHashSet<>();
        for (java.util.UUID seed : seeds) {
            // A seed already taken out by an earlier seed's cascade returns an empty set here.
            removed.addAll(removeCascading(seed));
        }
        return removed;
    }

    /**
     * Removes every beam anchored at {@code conn}, plus all beams transitively dependent on those.
     * No-op if no beam references {@code conn}; returns what was removed.
     */
    public Set<SupportBeam> removeAllInvolvingConnection(TrackConnection conn) {
        Set<SupportBeam> doomed = collectCascadeInvolvingConnection(conn);
        // Collect-then-remove, for the same reason as removeCascading.
        for (SupportBeam r : doomed) beams.remove(r.id());
        if (!doomed.isEmpty()) setDirty();
        return doomed;
    }

    /**
     * Computes (without mutating) the cascading-removal set of every beam anchored at {@code conn}, plus all
     * beams transitively dependent on those, in the order {@link #collectCascade} emits (BFS per seed beam,
     * seeds in insertion order). Empty if no beam references {@code conn}. Always equals the set
     * {@link #removeAllInvolvingConnection} actually removes.
     */
    public Set<SupportBeam> collectCascadeInvolvingConnection(TrackConnection conn) {
        // Canonicalising lets callers pass the connection with its ends in either order.
        TrackConnection canonical = conn.canonical();
        Set<SupportBeam> doomed = new LinkedHashSet<>();
        for (SupportBeam beam : beams.values()) {
            if (touchesConnection(beam.a(), canonical) || touchesConnection(beam.b(), canonical)) {
                // Overlapping cascades from different seeds are deduplicated by the LinkedHashSet.
                doomed.addAll(collectCascade(beam.id()));
            }
        }
        return doomed;
    }

    private static boolean touchesConnection(SupportEndpoint ep, TrackConnection canonical) {
        return ep instanceof SupportEndpoint.SplineEndpoint se && se.connection().canonical().equals(canonical);
    }
}
