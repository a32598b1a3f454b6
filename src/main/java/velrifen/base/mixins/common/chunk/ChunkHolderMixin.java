/*
 * Accessor for the level chunk a generation chunk holder is currently loading, read from the
 * holder's currentlyLoading field.
 */
package velrifen.base.mixins.common.chunk;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GenerationChunkHolder.class,remap = false)
public interface ChunkHolderMixin {


    @Accessor("currentlyLoading")
    LevelChunk getLoadingChunk();
}
