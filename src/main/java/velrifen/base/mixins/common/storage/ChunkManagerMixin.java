/*
 * Reads ChunkMap's progress listener and calls its private getChunks method to iterate the chunk
 * holders it tracks. It is a second mixin on the same class as ChunkMapMixin.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.progress.ChunkProgressListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin( value = ChunkMap.class, remap = false )
public interface ChunkManagerMixin
{
	@Accessor( "progressListener" )
	ChunkProgressListener getStatusListener();
	
	@Invoker( "getChunks" )
	Iterable<ChunkHolder> getLoadedChunks();
}
