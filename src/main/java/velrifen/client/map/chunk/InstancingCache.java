/*
 * Interns biome names, blocks and integer counts into short ids, with a reverse map for each kind
 * so ids can be turned back into values. Ids are assigned per kind in order of first sight,
 * starting at 0, and a repeated value keeps its first id.
 */
package velrifen.client.map.chunk;

import it.unimi.dsi.fastutil.ints.Int2ShortMap;
import it.unimi.dsi.fastutil.ints.Int2ShortOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ShortMap;
import it.unimi.dsi.fastutil.objects.Object2ShortOpenHashMap;
import it.unimi.dsi.fastutil.shorts.Short2IntMap;
import it.unimi.dsi.fastutil.shorts.Short2IntOpenHashMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class InstancingCache {
	Object2ShortMap<ResourceLocation> biomeToId = new Object2ShortOpenHashMap<>();
	Short2ObjectMap<ResourceLocation> idToBiome = new Short2ObjectOpenHashMap<>();
	Object2ShortMap<Block> blockToId = new Object2ShortOpenHashMap<>();
	Short2ObjectMap<Block> idToBlock = new Short2ObjectOpenHashMap<>();
	Int2ShortMap countToId = new Int2ShortOpenHashMap();
	Short2IntMap idToCount = new Short2IntOpenHashMap();
	
	/**
	 * Looks up without assigning; -1 means the biome was never interned.
	 */
	public short tryId(ResourceLocation biome) {
		return this.biomeToId.getOrDefault(biome, (short)-1);
	}
	
	public short id(Block data) {
		return this.blockToId.computeIfAbsent(data, b -> {
			// Size is read before the new entry is stored, so it equals the number of earlier
			// entries and becomes the next free id.
			short id = (short)this.blockToId.size();
			this.idToBlock.put(id, data);
			return id;
		});
	}
	
	
	public short id(ResourceLocation biome) {
		return this.biomeToId.computeIfAbsent(biome, b -> {
			short id = (short) this.biomeToId.size();
			this.idToBiome.put(id, biome);
			return id;
		});
	}
	
	public short id(int count) {
		return this.countToId.computeIfAbsent(count, c -> {
			short id = (short)this.countToId.size();
			this.idToCount.put(id, count);
			return id;
		});
	}
	
	public Block getBlock(short id) {
		return this.idToBlock.get(id);
	}
	
	/**
	 * An id never assigned yields the map's default return value.
	 */
	public int getCount(short id) {
		return this.idToCount.get(id);
	}
	
	public ResourceLocation getBiome(short id) {
		return this.idToBiome.get(id);
	}
}
