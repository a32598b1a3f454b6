package velrifen.client.preview.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velrifen.client.preview.world.ChunkCache;
import velrifen.client.preview.world.WorldSeed;

/**
 * Owns the preview data of every dimension, one folder per dimension inside the preview's map
 * folder.
 */
public class MapDataManager
{
	Map<ResourceKey<Level>, ChunkCache> dimensions = new ConcurrentHashMap<>();
	boolean alive = true;
	
	/**
	 * The data of the dimension, created the first time it is asked for.
	 */
	public ChunkCache generateForDimension(ResourceKey<Level> dimension)
	{
		if(!alive)
			throw new IllegalStateException("The preview data is already closed");
		return dimensions.computeIfAbsent(dimension, key -> new ChunkCache(WorldSeed.getMapFolder().toPath().resolve(key.location().getNamespace() + "_" + key.location().getPath().replaceAll("[/.-]", "_"))));
	}
	
	/**
	 * Empties the data of every dimension and closes its files, for a new seed. The caches stay in
	 * use and open new files on the next write.
	 */
	public void clearDimensions()
	{
		dimensions.values().forEach(ChunkCache::close);
	}
	
	/**
	 * Closes everything; no dimension can be created afterwards.
	 */
	public void kill()
	{
		alive = false;
		clearDimensions();
		dimensions.clear();
	}
}
