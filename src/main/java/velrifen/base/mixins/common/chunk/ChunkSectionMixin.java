/*
 * Accessor for a chunk section's count of blocks that receive random ticks, stored as a short.
 */
package velrifen.base.mixins.common.chunk;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelChunkSection.class,remap = false)
public interface ChunkSectionMixin {


    @Accessor("tickingBlockCount")
    short getTickingBlocksCount();
}
