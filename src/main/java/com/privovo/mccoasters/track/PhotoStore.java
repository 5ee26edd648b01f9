package com.privovo.mccoasters.track;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side store of camera photos: PNG bytes keyed by the camera's position, kept in {@link #photos} and written to the
 * world save with the level.
 */
public class PhotoStore extends SavedData {
    private static final String NAME = "mccoasters_photos";
    private static final String TAG_PHOTOS = "photos";
    private static final String TAG_POS = "pos";
    private static final String TAG_DATA = "data";

    private final Map<BlockPos, byte[]> photos = new HashMap<>();

    public static PhotoStore get(ServerLevel level) {
        // Loads the saved store on first access per level, or makes an empty one when nothing is
        // saved.
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    private static Factory<PhotoStore> factory() {
        return new Factory<>(PhotoStore::new, PhotoStore::load);
    }

    private static PhotoStore load(CompoundTag tag, HolderLookup.Provider registries) {
        PhotoStore s = new PhotoStore();
        // List entries of any type other than compound are not read.
        ListTag list = tag.getList(TAG_PHOTOS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            byte[] data = e.getByteArray(TAG_DATA);
            // Empty byte arrays are dropped, and a position seen twice keeps its last entry.
            if (data.length > 0) s.photos.put(BlockPos.of(e.getLong(TAG_POS)), data);
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, byte[]> en : photos.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putLong(TAG_POS, en.getKey().asLong());
            e.putByteArray(TAG_DATA, en.getValue());
            list.add(e);
        }
        tag.put(TAG_PHOTOS, list);
        return tag;
    }

    /** Store the photo {@code camera} took (overwrites any earlier one), marking the store dirty so it saves. */
    public void put(BlockPos camera, byte[] png) {
        // Stored under an immutable copy, so a mutable position the caller reuses cannot change
        // the key inside the map.
        photos.put(camera.immutable(), png);
        setDirty();
    }

    /** The photo {@code camera} took, or {@code null} if it has none. */
    public byte[] get(BlockPos camera) {
        return photos.get(camera);
    }

    /** Forget {@code camera}'s photo, marking the store dirty if there was one. */
    public void remove(BlockPos camera) {
        // Only marks dirty when something was actually removed, avoiding a needless save.
        if (photos.remove(camera) != null) setDirty();
    }

    /** The whole camera-&gt;photo map. */
    public Map<BlockPos, byte[]> all() {
        // This is the backing map: changes made through it skip setDirty and may not be saved.
        return photos;
    }
}
