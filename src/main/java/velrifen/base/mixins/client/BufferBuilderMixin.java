/*
 * Mixin accessor exposing a BufferBuilder's backing byte buffer and its vertex counter, which can
 * be both read and overwritten.
 */
package velrifen.base.mixins.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BufferBuilder.class,remap = false)
public interface BufferBuilderMixin {
    @Accessor("buffer")
    ByteBufferBuilder getByteBuffer();

    @Accessor("vertices")
    int getVertecies();

    @Accessor("vertices")
    void setVertecies(int verts);
}
