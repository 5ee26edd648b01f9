// Stand-in for the host class com.mojang.blaze3d.vertex.ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable byte buffer that vertex builders write into. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Room for {@code bytes} more bytes, growing the buffer when needed. */
    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    /** Hands out what was written since the last take and starts over. */
    ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocate(buffer.position()).order(ByteOrder.nativeOrder());
        buffer.flip();
        out.put(buffer).flip();
        buffer.clear();
        return out;
    }

    @Override
    public void close() {
        buffer.clear();
    }
}
