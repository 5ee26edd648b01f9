// Stand-in for the host class net.minecraft.core.UUIDUtil.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

/** UUID codecs: two longs, most significant first. */
public final class UUIDUtil {
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((b, id) -> {
        b.writeLong(id.getMostSignificantBits());
        b.writeLong(id.getLeastSignificantBits());
    }, b -> new UUID(b.readLong(), b.readLong()));

    private UUIDUtil() {}
}
