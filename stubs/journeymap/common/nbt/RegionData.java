// Stand-in for JourneyMap's RegionData: the map data JourneyMap keeps for each chunk of a region and map type (in memory).
package journeymap.common.nbt;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class RegionData {
	private final Long2ObjectMap<CompoundTag> chunks = new Long2ObjectOpenHashMap<>();

	/** Stores the chunk's data; null removes it. */
	public synchronized void writeChunk(ChunkPos pos, CompoundTag data) {
		if (data == null) this.chunks.remove(pos.toLong());
		else this.chunks.put(pos.toLong(), data);
	}
}
