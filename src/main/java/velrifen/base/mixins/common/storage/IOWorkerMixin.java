/*
 * Gets and sets the region file storage behind an IO worker, letting callers swap in another
 * storage object.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = IOWorker.class, remap = false )
public interface IOWorkerMixin
{
	@Accessor( "storage" )
	RegionFileStorage getStorage();
	
	@Accessor( "storage" )
	void setStorage( RegionFileStorage storage );
}
