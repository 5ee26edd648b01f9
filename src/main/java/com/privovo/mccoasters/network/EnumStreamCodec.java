/*
 * Builds a codec that sends an enum constant as its ordinal and looks the constant up again in the
 * supplied values array on decode.
 */
package com.privovo.mccoasters.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Tiny helpers for the common "transport an enum by ordinal" pattern. */
public final class EnumStreamCodec {
    private EnumStreamCodec() {}

    /**
     * Both ends must pass arrays in the same constant order, because the wire carries only the
     * index. Reordering the enum changes what a sent number means.
     */
    public static <E extends Enum<E>> StreamCodec<ByteBuf, E> of(E[] values) {
        return ByteBufCodecs.idMapper(
                ordinal -> {
                    // A received ordinal outside 0 to length-1 fails with a DecoderException. With
                    // three constants, 3 or -1 is rejected and the message reports max 2.
                    if (ordinal < 0 || ordinal >= values.length) {
                        throw new DecoderException(
                                "enum ordinal out of range: " + ordinal + " (max " + (values.length - 1) + ")");
                    }
                    return values[ordinal];
                },
                E::ordinal);
    }
}
