// Stand-in for the host class net.minecraft.network.codec.ByteBufCodecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/** The basic wire codecs: fixed-size numbers, var-ints (7 bits a byte), length-prefixed strings and lists. */
public final class ByteBufCodecs {
    private static final int MAX_STRING_BYTES = 32767 * 3;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> {
        long l = v;
        while ((l & ~0x7FL) != 0) {
            b.writeByte((int) (l & 0x7F) | 0x80);
            l >>>= 7;
        }
        b.writeByte((int) l);
    }, b -> {
        long l = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte x = b.readByte();
            l |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return l;
        }
    });

    /**
     * Decoding reuses the var-long reader, so up to ten bytes pass and are cut to 32 bits; the
     * game's var-int reader throws after five.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = VAR_LONG.map(Long::intValue, i -> i & 0xFFFFFFFFL);

    /**
     * Only the byte length is checked; the game's STRING_UTF8 also rejects strings of more than
     * 32767 characters, both when writing and when reading.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((b, s) -> {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) throw new IllegalArgumentException("String too big: " + bytes.length);
        VAR_INT.encode(b, bytes.length);
        b.writeBytes(bytes);
    }, b -> {
        int n = VAR_INT.decode(b);
        if (n < 0 || n > MAX_STRING_BYTES || n > b.readableBytes()) throw new DecoderException("Bad string length " + n);
        byte[] bytes = new byte[n];
        b.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    });

    private ByteBufCodecs() {}

    /** A length-prefixed byte array of at most max bytes. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((b, a) -> {
            if (a.length > max) throw new IllegalArgumentException("Byte array too big: " + a.length + " > " + max);
            VAR_INT.encode(b, a.length);
            b.writeBytes(a);
        }, b -> {
            int n = VAR_INT.decode(b);
            if (n < 0 || n > max || n > b.readableBytes()) throw new DecoderException("Bad byte array length " + n);
            byte[] a = new byte[n];
            b.readBytes(a);
            return a;
        });
    }

    /** A value sent as the var-int id that toId gives it, read back through byId. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> VAR_INT.encode(b, toId.applyAsInt(v)), b -> byId.apply(VAR_INT.decode(b)));
    }

    /** A count-prefixed list of values. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((b, list) -> {
            VAR_INT.encode(b, list.size());
            for (V v : list) codec.encode(b, v);
        }, b -> {
            int n = VAR_INT.decode(b);
            if (n < 0 || n > b.readableBytes()) throw new DecoderException("Bad list length " + n);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(codec.decode(b));
            return out;
        });
    }
}
