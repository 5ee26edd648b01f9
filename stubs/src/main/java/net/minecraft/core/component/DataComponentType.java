// Stand-in for the host class net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data an item stack can carry, with its save and network codecs. */
public final class DataComponentType<T> {
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public Codec<T> codec() { return codec; }

    public static final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> c) { codec = c; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> c) { streamCodec = c; return this; }
        /**
         * A missing network codec stays null here; Minecraft derives one from the save codec,
         * failing if both are absent.
         */
        public DataComponentType<T> build() { return new DataComponentType<>(codec, streamCodec); }
    }
}
