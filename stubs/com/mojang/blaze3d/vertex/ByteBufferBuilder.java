// Stand-in for Minecraft's ByteBufferBuilder: the growable vertex byte store behind a BufferBuilder, counted, not kept.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private long used;

    public ByteBufferBuilder(int capacity) {
    }

    void reserve(int bytes) {
        used += bytes;
    }

    public void clear() {
        used = 0;
    }

    @Override
    public void close() {
        used = 0;
    }
}
