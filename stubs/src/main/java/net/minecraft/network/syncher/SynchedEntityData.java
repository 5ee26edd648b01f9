// Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/**
 * An entity's synched values by accessor id, with dirty flags: the server packs the changed values after each
 * tick and the client copy assigns them.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Entity entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** A new id for {@code clazz}: one after the last id of the class or of its nearest superclass with ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer known = LAST_ID.get(c);
            if (known != null) { last = known; break; }
        }
        LAST_ID.put(clazz, last + 1);
        return serializer.createAccessor(last + 1);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity.getClass().getSimpleName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    /** The changed values (copied), clearing the dirty flags; null if nothing changed. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        dirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        return out;
    }

    /** The values that differ from their defaults (copied), or null. */
    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && !Objects.equals(item.value, item.initialValue)) out.add(item.value());
        }
        return out.isEmpty() ? null : out;
    }

    /** Client side: takes the values sent by the server. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
    }

    private <T> void assign(DataValue<T> v) {
        DataItem<T> item = item(v.serializer().createAccessor(v.id()));
        item.value = v.value();
        entity.onSyncedDataUpdated(item.accessor);
    }

    /** One value as sent to the other side. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    /** Collects the defaults an entity defines in defineSynchedData. */
    public static class Builder {
        private final Entity entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            while (items.size() <= accessor.id()) items.add(null);
            if (items.get(accessor.id()) != null) throw new IllegalArgumentException("Duplicate data id " + accessor.id());
            items.set(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0])); }
    }
}
