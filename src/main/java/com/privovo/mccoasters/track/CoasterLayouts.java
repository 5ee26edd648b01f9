package com.privovo.mccoasters.track;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent per-world registry of coaster settings, keyed by track anchor: the coaster type,
 * the custom cart-design name and the inverted flag.
 *
 * <p>A coaster is a <em>connected component</em> of {@link TrackConnection}s (inferred from the
 * connection graph by an undirected walk — no run is stored), and its <b>root</b> is the anchor of
 * the component with the smallest packed {@code long} key. An anchor with no type entry resolves
 * to {@link CoasterType#DEFAULT}.
 */
public class CoasterLayouts extends SavedData {
    private static final String NAME = "mccoasters_coaster_layouts";
    private static final String TAG_TYPES = "types";
    private static final String TAG_POS = "pos";
    private static final String TAG_TYPE = "type";
    private static final String TAG_CART_DESIGNS = "cartDesigns";
    private static final String TAG_DESIGN = "design";
    private static final String TAG_INVERTED = "inverted";
    // Old per-anchor design name; dropped on load.
    private static final String LEGACY_DEFAULT_DESIGN = "default_car";

    /** Anchor -> overridden type for the whole component; an explicit record. */
    private final Map<BlockPos, CoasterType> typeByAnchor = new LinkedHashMap<>();
    /** Anchor -> custom cart-design name. Absent = no custom design. */
    private final Map<BlockPos, String> designByAnchor = new LinkedHashMap<>();
    /**
     * Anchors whose coaster is ridden <strong>inverted</strong>. Presence with {@code TRUE} ≡ inverted;
     * absence ≡ normal.
     */
    private final Map<BlockPos, Boolean> invertedByAnchor = new LinkedHashMap<>();

    public static CoasterLayouts get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<CoasterLayouts> factory() {
        return new SavedData.Factory<>(CoasterLayouts::new, CoasterLayouts::load);
    }

    private static CoasterLayouts load(CompoundTag tag, HolderLookup.Provider registries) {
        CoasterLayouts layouts = new CoasterLayouts();
        ListTag list = tag.getList(TAG_TYPES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Positions are stored as BlockPos.asLong and unpacked here.
            BlockPos pos = BlockPos.of(e.getLong(TAG_POS));
            String typeName = e.getString(TAG_TYPE);
            // Back-compat: the old "medium_inverted" type id is read back as MEDIUM_SKELETON with the
            // inverted flag set.
            if ("medium_inverted".equals(typeName)) {
                layouts.typeByAnchor.put(pos, CoasterType.MEDIUM_SKELETON);
                layouts.invertedByAnchor.put(pos, Boolean.TRUE);
            } else {
                // An unrecognised type name is recorded as DEFAULT, which is passed as the
                // fallback. The anchor still becomes explicit.
                layouts.typeByAnchor.put(pos, CoasterType.byName(typeName, CoasterType.DEFAULT));
            }
        }
        // Custom cart-design overrides (an absent key reads as no designs).
        ListTag designList = tag.getList(TAG_CART_DESIGNS, Tag.TAG_COMPOUND);
        for (int i = 0; i < designList.size(); i++) {
            CompoundTag e = designList.getCompound(i);
            BlockPos pos = BlockPos.of(e.getLong(TAG_POS));
            String name = e.getString(TAG_DESIGN);
            // Drop blanks and the legacy "default_car" stamp.
            if (name != null && !name.isEmpty() && !LEGACY_DEFAULT_DESIGN.equals(name)) layouts.designByAnchor.put(pos, name);
        }
        // Presence in the inverted list ≡ inverted (an absent key ≡ normal).
        ListTag invList = tag.getList(TAG_INVERTED, Tag.TAG_COMPOUND);
        for (int i = 0; i < invList.size(); i++) {
            // Only the position is read. Any entry in this list means inverted.
            layouts.invertedByAnchor.put(BlockPos.of(invList.getCompound(i).getLong(TAG_POS)), Boolean.TRUE);
        }
        return layouts;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, CoasterType> e : typeByAnchor.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            c.putString(TAG_TYPE, e.getValue().serializedName());
            list.add(c);
        }
        tag.put(TAG_TYPES, list);
        ListTag designList = new ListTag();
        for (Map.Entry<BlockPos, String> e : designByAnchor.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            c.putString(TAG_DESIGN, e.getValue());
            designList.add(c);
        }
        tag.put(TAG_CART_DESIGNS, designList);
        // Presence in the list ≡ inverted (only stamp the set members).
        ListTag invList = new ListTag();
        for (Map.Entry<BlockPos, Boolean> e : invertedByAnchor.entrySet()) {
            // Only TRUE values are written. The FALSE-valued entry that load never creates is not
            // persisted either.
            if (!Boolean.TRUE.equals(e.getValue())) continue;
            CompoundTag c = new CompoundTag();
            c.putLong(TAG_POS, e.getKey().asLong());
            invList.add(c);
        }
        tag.put(TAG_INVERTED, invList);
        return tag;
    }

    /**
     * The resolved coaster type for a run by its <b>anchor</b> — its explicit type, else
     * {@link CoasterType#DEFAULT}.
     */
    public CoasterType typeOfAnchor(BlockPos pos) {
        // An anchor without a record reads as DEFAULT, but isExplicit still reports false for it.
        return typeByAnchor.getOrDefault(pos, CoasterType.DEFAULT);
    }

    /**
     * The connection's run type, looked up at the first anchor of its canonical form
     * ({@link TrackConnection#canonical()}) so either orientation resolves the same record.
     */
    public CoasterType typeOf(TrackConnection c) {
        // Both orientations of a connection canonicalise to the same anchor, so A→B and B→A
        // resolve to the same record.
        return typeOfAnchor(c.canonical().a());
    }

    public boolean isExplicit(BlockPos pos) {
        return typeByAnchor.containsKey(pos);
    }

    /**
     * Brand every anchor of a component with {@code type}, replacing any existing record.
     */
    public void stampComponent(Set<BlockPos> component, CoasterType type) {
        boolean changed = false;
        for (BlockPos p : component) {
            // immutable() stores a position that cannot change after it becomes a map key. The
            // setDirty check compares enum identity, and a null prev counts as a change.
            CoasterType prev = typeByAnchor.put(p.immutable(), type);
            changed |= prev != type;
        }
        if (changed) setDirty();
    }


    /** Clears the anchor's stamps; true when it had any. */
    public boolean removeAnchor(BlockPos pos) {
        // All three maps are cleared for the anchor. setDirty runs only if something was actually
        // removed.
        boolean changed = typeByAnchor.remove(pos) != null;
        changed |= designByAnchor.remove(pos) != null;
        changed |= invertedByAnchor.remove(pos) != null;
        if (changed) setDirty();
        return changed;
    }

    /** Copy of the anchor->type overrides. */
    public Map<BlockPos, CoasterType> snapshot() {
        return new LinkedHashMap<>(typeByAnchor);
    }

    /**
     * The custom cart design for a run by its <b>anchor</b> — its record, else {@code null}
     * (no custom design).
     */
    public String designOf(BlockPos pos) {
        return designByAnchor.get(pos);
    }

    /**
     * The connection's custom design, looked up at the first anchor of its canonical form
     * ({@link TrackConnection#canonical()}) so either orientation resolves the same record.
     */
    public String designOf(TrackConnection c) {
        return designByAnchor.get(c.canonical().a());
    }

    /**
     * Stamp (or clear) the custom cart design on a component. {@code null}/empty clears (removes the
     * records). Existing records are replaced.
     */
    public void stampDesign(Set<BlockPos> component, String name) {
        boolean clear = name == null || name.isEmpty();
        boolean changed = false;
        for (BlockPos p : component) {
            if (clear) {
                changed |= designByAnchor.remove(p) != null;
            } else {
                String prev = designByAnchor.put(p.immutable(), name);
                // A previously absent record (prev null) counts as a change.
                changed |= !name.equals(prev);
            }
        }
        if (changed) setDirty();
    }

    /** Copy of the anchor->design overrides. */
    public Map<BlockPos, String> designSnapshot() {
        return new LinkedHashMap<>(designByAnchor);
    }

    // -------------------------------------------------------------------------------------------
    // Inverted flag — set-membership per anchor: present ≡ inverted.
    // --------------------------------------------------------------------------------------------

    /** Whether this anchor is stamped inverted. Absent ≡ normal. */
    public boolean invertedOf(BlockPos pos) {
        return Boolean.TRUE.equals(invertedByAnchor.get(pos));
    }

    /** The connection's inverted flag, canonicalized so either endpoint resolves the same record. */
    public boolean invertedOf(TrackConnection c) {
        return invertedOf(c.canonical().a());
    }

    /**
     * Stamp (or clear) the inverted flag on a component — present ≡ inverted, absent ≡ normal.
     */
    public void stampInverted(Set<BlockPos> component, boolean inverted) {
        boolean changed = false;
        for (BlockPos p : component) {
            if (inverted) {
                // A put over an absent or FALSE value counts as a change. Re-stamping TRUE does
                // not.
                changed |= !Boolean.TRUE.equals(invertedByAnchor.put(p.immutable(), Boolean.TRUE));
            } else {
                changed |= invertedByAnchor.remove(p) != null;
            }
        }
        if (changed) setDirty();
    }

    /** Copy of the anchor->inverted stamps. */
    public Map<BlockPos, Boolean> invertedSnapshot() {
        return new LinkedHashMap<>(invertedByAnchor);
    }

    // -------------------------------------------------------------------------------------------
    // Link policy and component math.
    // -------------------------------------------------------------------------------------------

    /** The outcome of {@link #decideLink}: whether a union is permitted, and the type that survives. */
    public record LinkDecision(boolean allowed, CoasterType unified) {}

    /**
     * Decide a link between anchors {@code a} and {@code b} by their recorded types. Linking is
     * allowed unless <b>both</b> sides are recorded with <em>different</em> types. The unified type
     * is A's if recorded, else B's, else {@code null} (neither side recorded).
     */
    public static LinkDecision decideLink(BlockPos a, BlockPos b, Map<BlockPos, CoasterType> types) {
        // Worked cases: A recorded MEDIUM and B unrecorded gives allowed with MEDIUM. Both
        // recorded with the same type gives allowed with that type. Both recorded with different
        // types is refused. Neither recorded gives allowed with null. The DEFAULT fallbacks only
        // matter when both sides are recorded.
        boolean ea = types.containsKey(a);
        boolean eb = types.containsKey(b);
        CoasterType ta = types.getOrDefault(a, CoasterType.DEFAULT);
        CoasterType tb = types.getOrDefault(b, CoasterType.DEFAULT);
        // Only a merge of two recorded sides with different types is refused.
        if (ea && eb && ta != tb) return new LinkDecision(false, null);
        CoasterType unified = ea ? ta : (eb ? tb : null);
        return new LinkDecision(true, unified);
    }

    /**
     * Undirected connected-component walk from {@code start} over the connection set.
     */
    public static Set<BlockPos> component(BlockPos start, Set<TrackConnection> conns) {
        // Depth-first walk. seen.add returning false stops a node from being pushed twice. A start
        // with no connections gives {start}. Each pop scans every connection, so the cost is nodes
        // × connections.
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> stack = new ArrayDeque<>();
        BlockPos s = start.immutable();
        seen.add(s);
        stack.push(s);
        while (!stack.isEmpty()) {
            BlockPos p = stack.pop();
            for (TrackConnection c : conns) {
                BlockPos other = null;
                if (c.a().equals(p)) other = c.b();
                else if (c.b().equals(p)) other = c.a();
                if (other != null && seen.add(other.immutable())) stack.push(other.immutable());
            }
        }
        return seen;
    }

    /**
     * The component's root: the anchor with the smallest packed {@code long} key in {@code start}'s
     * component (a deterministic convention, not a spatial guarantee).
     */
    public static BlockPos rootOf(BlockPos start, Set<TrackConnection> conns) {
        // The start is always a member of its own component, so best is always a component member.
        // Every call walks the whole component.
        BlockPos best = start;
        long bestKey = start.asLong();
        for (BlockPos p : component(start, conns)) {
            long k = p.asLong();
            if (k < bestKey) {
                bestKey = k;
                best = p;
            }
        }
        return best;
    }

    /** Whether {@code pos} is the root of its component. */
    public static boolean isRoot(BlockPos pos, Set<TrackConnection> conns) {
        // Each call walks the full component, so testing every node of a component this way costs
        // a walk per node.
        return rootOf(pos, conns).equals(pos);
    }

    /**
     * The other port positions of every structure (switch, drop track, tilt track, turntable, slide
     * track) that has a port at {@code anchor}. {@code anchor} itself is not included.
     */
    public static Set<BlockPos> structurePorts(ServerLevel level, BlockPos anchor) {
        Set<BlockPos> out = new HashSet<>();
        // Each structure graph is queried independently. A port shared by several structure kinds
        // contributes the ports of all of them.
        SwitchRecord sw = SwitchGraph.get(level).byPort(anchor);
        if (sw != null) { out.add(sw.entry()); out.add(sw.exitA()); out.add(sw.exitB()); }
        DropTrackRecord dr = DropTrackGraph.get(level).byPort(anchor);
        if (dr != null) {
            out.add(dr.nearBottom()); out.add(dr.farBottom());
            out.add(dr.nearTop());    out.add(dr.farTop());
            out.add(dr.nearPlatform()); out.add(dr.farPlatform());
        }
        TiltTrackRecord ti = TiltTrackGraph.get(level).byPort(anchor);
        if (ti != null) {
            out.add(ti.entryDock()); out.add(ti.tiltedExitDock());
            out.add(ti.nearPlatform()); out.add(ti.farPlatform());
        }
        TurntableTrackRecord tt = TurntableTrackGraph.get(level).byPort(anchor);
        if (tt != null) {
            out.add(tt.straightA()); out.add(tt.straightB());
            out.add(tt.rotatedC());  out.add(tt.rotatedD());
            out.add(tt.nearPlatform()); out.add(tt.farPlatform());
        }
        SlideTrackRecord sl = SlideTrackGraph.get(level).byPort(anchor);
        if (sl != null) {
            out.add(sl.defaultEntry()); out.add(sl.defaultExit()); out.add(sl.slidEntry()); out.add(sl.slidExit());
            out.add(sl.nearPlatform()); out.add(sl.farPlatform());
        }
        // Only the other ports are returned.
        out.remove(anchor);
        return out;
    }

    /**
     * The structure-aware component: {@link #component} plus, at every visited node, the
     * {@link #structurePorts} of any structure it belongs to.
     */
    public static Set<BlockPos> component(ServerLevel level, BlockPos start, Set<TrackConnection> conns) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> stack = new ArrayDeque<>();
        BlockPos s = start.immutable();
        seen.add(s);
        stack.push(s);
        while (!stack.isEmpty()) {
            BlockPos p = stack.pop();
            for (TrackConnection c : conns) {
                BlockPos other = null;
                if (c.a().equals(p)) other = c.b();
                else if (c.b().equals(p)) other = c.a();
                if (other != null && seen.add(other.immutable())) stack.push(other.immutable());
            }
            // Ports of the same structure join the component even without a TrackConnection
            // between them. Each port is pushed, so its own connections are walked too.
            for (BlockPos port : structurePorts(level, p)) {
                if (seen.add(port.immutable())) stack.push(port.immutable());
            }
        }
        return seen;
    }

    /** {@link #rootOf} over the structure-aware {@link #component}. */
    public static BlockPos rootOf(ServerLevel level, BlockPos start, Set<TrackConnection> conns) {
        // This can pick a different root than the plain rootOf, because structure ports can pull
        // separate track pieces into one component.
        BlockPos best = start;
        long bestKey = start.asLong();
        for (BlockPos p : component(level, start, conns)) {
            long k = p.asLong();
            if (k < bestKey) {
                bestKey = k;
                best = p;
            }
        }
        return best;
    }

}
