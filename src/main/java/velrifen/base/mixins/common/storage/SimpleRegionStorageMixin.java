/*
 * Gives read access to a simple region storage's IO worker, the same way ChunkLoaderMixin does for
 * chunk storage.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = SimpleRegionStorage.class, remap = false )
public interface SimpleRegionStorageMixin
{
	@Accessor( "worker" )
	IOWorker getIOWorker();
}
