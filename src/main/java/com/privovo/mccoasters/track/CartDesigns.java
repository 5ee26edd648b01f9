package com.privovo.mccoasters.track;

import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved library of named {@link CartDesign}s for one level. Like {@link CoasterLayouts} it is a
 * per-world {@link SavedData}, so the stored designs travel with the save. Lookups by name fall
 * back to the built-in presets (see {@link CartDesignPresets}) when no stored design matches.
 */
public class CartDesigns extends SavedData {
    private static final String NAME = "mccoasters_cart_designs";

    /**
     * Insertion-ordered, so save writes designs in the order they were first added. Overwriting an
     * existing name keeps its original position.
     */
    private final Map<String, CartDesign> byName = new LinkedHashMap<>();

    public static CartDesigns get(ServerLevel level) {
        // When the level has no saved library, an empty one is created and registered under NAME.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static SavedData.Factory<CartDesigns> factory() {
        return new SavedData.Factory<>(CartDesigns::new, CartDesigns::load);
    }

    private static CartDesigns load(CompoundTag tag, HolderLookup.Provider registries) {
        CartDesigns lib = new CartDesigns();
        ListTag list = tag.getList("designs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CartDesign d = CartDesign.load(list.getCompound(i));
            // Stored entries are not checked with valid() on load. A later entry with a repeated
            // name replaces the earlier one.
            lib.byName.put(d.name(), d);
        }
        return lib;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (CartDesign d : byName.values()) {
            list.add(d.save());
        }
        tag.put("designs", list);
        return tag;
    }

    /** Add (or overwrite-by-name) a design. Returns false (no-op) for an invalid design. */
    public boolean put(CartDesign design) {
        if (design == null || !design.valid()) return false;
        byName.put(design.name(), design);
        // setDirty makes the level save the change. Without it, the put would be lost on reload.
        setDirty();
        return true;
    }

    /** Delete a design by name. Returns true if one was removed. */
    public boolean remove(String name) {
        boolean removed = byName.remove(name) != null;
        if (removed) setDirty();
        return removed;
    }

    public CartDesign get(String name) {
        CartDesign d = byName.get(name);
        // Only this lookup falls back to the presets. contains, names and all see stored designs
        // only, so contains can be false while get returns a preset.
        return d != null ? d : CartDesignPresets.byName(name);
    }

    public boolean contains(String name) {
        return byName.containsKey(name);
    }

    public Set<String> names() {
        // This is a live view of the map, not a copy. Removing through it does not call setDirty.
        return byName.keySet();
    }

    public Collection<CartDesign> all() {
        return byName.values();
    }
}
