// Stand-in for Minecraft's BufferBuilder: takes and counts vertices, builds a MeshData; draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        vertices++;
        // Counts 32 bytes per vertex and stores nothing, nor do the setters below; the game sizes
        // vertices by format and writes their attributes.
        buffer.reserve(32);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** Null when no vertex was added, as in the game. */
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }
}
