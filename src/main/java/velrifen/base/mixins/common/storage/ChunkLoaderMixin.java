/*
 * Gives read access to the IO worker a ChunkStorage uses, so callers can reach the region storage
 * behind it.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = ChunkStorage.class, remap = false )
public interface ChunkLoaderMixin
{
	@Accessor( "worker" )
	IOWorker getWorker();
}
