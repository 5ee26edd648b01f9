// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializer.
package net.minecraft.network.syncher;

/** How a synched value is handed to the other side: here, a copy so the two sides never share a mutable value. */
public interface EntityDataSerializer<T> {
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
