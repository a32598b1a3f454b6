// Stand-in for Minecraft's MultiBufferSource: one BufferBuilder per render type; endBatch finishes them (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives one vertex builder per render type.
 */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder buffer;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder buffer) {
            this.buffer = buffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type, key -> new BufferBuilder(buffer, key.mode(), key.format()));
        }

        public void endBatch() {
            building.values().forEach(builder -> {
                // The finished mesh is closed without being drawn, where the game's endBatch
                // uploads and draws it.
                MeshData mesh = builder.build();
                if (mesh != null) {
                    mesh.close();
                }
            });
            building.clear();
        }
    }
}
