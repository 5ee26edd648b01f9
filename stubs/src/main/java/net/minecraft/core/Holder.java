// Stand-in for the host class net.minecraft.core.Holder.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registered value. */
public interface Holder<T> {
    T value();

    /** A value with its registry key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }
    }
}
