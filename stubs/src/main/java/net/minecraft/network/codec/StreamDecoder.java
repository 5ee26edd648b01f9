// Stand-in for the host class net.minecraft.network.codec.StreamDecoder.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
