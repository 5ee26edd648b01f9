/*
 * Holds a world's named blueprints as saved data and converts each blueprint to and from NBT. get
 * fetches the instance from the level's data storage, creating an empty one or running load on
 * first access. put and remove change the name-keyed map and mark the data dirty, so save writes
 * every blueprint through writeBlueprint at the next world save. readBlueprint reverses
 * writeBlueprint, with missing or unknown values falling back to defaults.
 */
package com.privovo.mccoasters.track.element;

import com.privovo.mccoasters.block.AnchorSegmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-world blueprint library, kept as its own saved data (mccoasters_blueprints), keyed by blueprint name.
 */
public class BlueprintLibrary extends SavedData {
    private static final String NAME = "mccoasters_blueprints";

    /**
     * The map keeps insertion order, so names(), all() and the saved list keep the order in which
     * blueprints were first added; replacing an existing name keeps its original position.
     */
    private final Map<String, Blueprint> byName = new LinkedHashMap<>();

    public static BlueprintLibrary get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<BlueprintLibrary> factory() {
        return new SavedData.Factory<>(BlueprintLibrary::new, BlueprintLibrary::load);
    }

    private static BlueprintLibrary load(CompoundTag tag, HolderLookup.Provider registries) {
        BlueprintLibrary lib = new BlueprintLibrary();
        // Non-compound entries are skipped.
        ListTag list = tag.getList("blueprints", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Blueprint bp = readBlueprint(list.getCompound(i));
            // Entries that share a name collapse to one, and the later entry wins.
            lib.byName.put(bp.name(), bp);
        }
        return lib;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Blueprint bp : byName.values()) {
            list.add(writeBlueprint(bp));
        }
        tag.put("blueprints", list);
        return tag;
    }

    public void put(Blueprint bp) {
        byName.put(bp.name(), bp);
        // Marking the data dirty is what makes the change persist at the next save.
        setDirty();
    }

    public boolean remove(String name) {
        // The data is marked dirty only when something was actually removed; an unknown name
        // returns false.
        boolean removed = byName.remove(name) != null;
        if (removed) setDirty();
        return removed;
    }

    public Blueprint get(String name) {
        return byName.get(name);
    }

    /**
     * This is the map's live key view, so it reflects later put and remove calls; all() behaves
     * the same way for values.
     */
    public Set<String> names() {
        return byName.keySet();
    }

    public Collection<Blueprint> all() {
        return byName.values();
    }

    // ---- NBT codec (per-component float keys) ----

    public static CompoundTag writeBlueprint(Blueprint bp) {
        CompoundTag c = new CompoundTag();
        c.putString("name", bp.name());
        ListTag anchors = new ListTag();
        for (BlueprintAnchor a : bp.anchors()) {
            CompoundTag e = new CompoundTag();
            // Vectors and quaternions become one float tag per component, keyed by prefix plus
            // axis: relPos as px, py, pz and relOrient as qx, qy, qz, qw.
            putVec(e, "p", a.relPos());
            putQuat(e, "q", a.relOrient());
            e.putFloat("ts", a.tangentScale());
            e.putString("seg", a.segType().name());
            e.putFloat("spd", a.targetSpeed());
            e.putBoolean("rev", a.reverse());
            anchors.add(e);
        }
        c.put("anchors", anchors);
        ListTag links = new ListTag();
        for (int[] e : bp.links()) {
            CompoundTag l = new CompoundTag();
            l.putInt("a", e[0]);
            l.putInt("b", e[1]);
            links.add(l);
        }
        c.put("links", links);
        return c;
    }

    public static Blueprint readBlueprint(CompoundTag c) {
        String name = c.getString("name");
        List<BlueprintAnchor> anchors = new ArrayList<>();
        ListTag at = c.getList("anchors", Tag.TAG_COMPOUND);
        for (int i = 0; i < at.size(); i++) {
            CompoundTag e = at.getCompound(i);
            // Missing keys read as zero, false or an empty string, so a missing ts gives tangent
            // scale 0 rather than the 1 the JSON reader uses; an empty or unknown seg becomes
            // NORMAL through enumOrDefault.
            AnchorSegmentType seg = enumOrDefault(e.getString("seg"));
            anchors.add(new BlueprintAnchor(
                    getVec(e, "p"), getQuat(e, "q"), e.getFloat("ts"), seg, e.getFloat("spd"), e.getBoolean("rev")));
        }
        List<int[]> links = new ArrayList<>();
        ListTag lt = c.getList("links", Tag.TAG_COMPOUND);
        for (int i = 0; i < lt.size(); i++) {
            CompoundTag l = lt.getCompound(i);
            links.add(new int[] {l.getInt("a"), l.getInt("b")});
        }
        return new Blueprint(name, anchors, links);
    }

    private static AnchorSegmentType enumOrDefault(String s) {
        try {
            return AnchorSegmentType.valueOf(s);
        } catch (IllegalArgumentException ex) {
            return AnchorSegmentType.NORMAL;
        }
    }

    private static void putVec(CompoundTag t, String k, Vector3f v) {
        t.putFloat(k + "x", v.x);
        t.putFloat(k + "y", v.y);
        t.putFloat(k + "z", v.z);
    }

    private static Vector3f getVec(CompoundTag t, String k) {
        return new Vector3f(t.getFloat(k + "x"), t.getFloat(k + "y"), t.getFloat(k + "z"));
    }

    private static void putQuat(CompoundTag t, String k, Quaternionf q) {
        t.putFloat(k + "x", q.x);
        t.putFloat(k + "y", q.y);
        t.putFloat(k + "z", q.z);
        t.putFloat(k + "w", q.w);
    }

    private static Quaternionf getQuat(CompoundTag t, String k) {
        return new Quaternionf(t.getFloat(k + "x"), t.getFloat(k + "y"), t.getFloat(k + "z"), t.getFloat(k + "w"));
    }
}
