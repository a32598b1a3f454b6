// Stand-in for JourneyMap's RegionCoord: a region (32x32 chunks) of one dimension and underground slice, in a world's map folder.
package journeymap.client.model;

import java.io.File;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record RegionCoord(File worldDir, int regionX, int regionZ, Integer vSlice, ResourceKey<Level> dimension) {
	public static RegionCoord fromChunkPos(File worldDir, MapType mapType, int chunkX, int chunkZ) {
		return new RegionCoord(worldDir, chunkX >> 5, chunkZ >> 5, mapType.vSlice(), mapType.dimension());
	}
}
