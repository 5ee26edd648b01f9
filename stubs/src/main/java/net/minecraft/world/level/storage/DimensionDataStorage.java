// Stand-in for the host class net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The SavedData of one level by name. Data is kept in memory; {@link #save()} stores every dirty entry's tag,
 * and a later {@code computeIfAbsent} for a name that is not loaded reads it back through the factory.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? factory.deserializer().apply(tag.copy(), registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry (as the host does at autosave and shutdown). */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saved.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }

    /** Drops the loaded instances, so the next access reads the saved tags back (a world reload). */
    public void unloadAll() { cache.clear(); }
}
