/*
 * Gives access to a section storage's in-memory map of sections keyed by long, plus the simple
 * region storage it reads and writes through.
 */
package velrifen.base.mixins.common.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Optional;

import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = SectionStorage.class, remap = false )
public interface RegionSectionCacheMixin<T>
{
	@Accessor( "storage" )
	Long2ObjectMap<Optional<T>> getStorage();
	
	/**
	 * Mutable strips final so the whole map can be swapped.
	 */
	@Accessor( "storage" )
	@Mutable
	void setStorage( Long2ObjectMap<Optional<T>> replacement );
	
	/**
	 * SimpleRegionStorageMixin then reaches the IO worker behind this object.
	 */
	@Accessor( "simpleRegionStorage" )
	SimpleRegionStorage getSimpleRegionStorage();
}
