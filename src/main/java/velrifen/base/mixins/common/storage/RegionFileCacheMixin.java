/*
 * Gets and replaces the region storage's cache of open region files, a linked hash map keyed by
 * long that keeps insertion order.
 */
package velrifen.base.mixins.common.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = RegionFileStorage.class, remap = false )
public interface RegionFileCacheMixin
{
	@Accessor( "regionCache" )
	Long2ObjectLinkedOpenHashMap<RegionFile> getRegionCache();
	
	/**
	 * Mutable strips final so that a replacement map can be installed.
	 */
	@Accessor( "regionCache" )
	@Mutable
	void setRegionCache( Long2ObjectLinkedOpenHashMap<RegionFile> replacement );
}
