/*
 * Maintains four selectable statistic lists for the map screen (block entity counts, 2D biome
 * counts, 3D biome counts and block tag counts) and exposes each list's current selection as a
 * filter. init registers the lists with the owning map, dataChanged marks all four stale, and tick
 * rebuilds each stale list from GlobalMap once the provider allows an update. Each rebuild creates
 * fresh stat objects, so the previous selection is carried over by matching types through
 * provider.isSelected before the list contents are replaced.
 */
package velrifen.client.map.overlays;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenList;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.types.BiomeStats;
import velrifen.client.map.utils.types.BlockEntityStats;
import velrifen.client.map.utils.types.TagStats;

public class StatsOverlay extends MapOverlay {

	public static final String OVERLAY_ID = "StatsOverlay";
	/**
	 * Each list shows rows 11 pixels tall and allows one selected row; the getters below turn that
	 * selection into a filter.
	 */
	PregenList.ListState<BiomeStats> biomeCounts = new PregenList.ListState<>(new BiomeStats[0]).setItemHeight(11).setSelectable(true);
	PregenList.ListState<BiomeStats> biome3DCounts = new PregenList.ListState<>(new BiomeStats[0]).setItemHeight(11).setSelectable(true);
	PregenList.ListState<BlockEntityStats> blockEntityCounts = new PregenList.ListState<>(new BlockEntityStats[0]).setItemHeight(11).setSelectable(true);
	PregenList.ListState<TagStats> tagCounts = new PregenList.ListState<>(new TagStats[0]).setItemHeight(11).setSelectable(true);
	/**
	 * Dirty flags, one per list; dataChanged sets them together, and tick clears each one
	 * individually when that list is rebuilt.
	 */
	boolean blockDataChanged = false;
	boolean biomeDataChanged = false;
	boolean biome3DDataChanged = false;
	boolean hasTagsChanged = false;
	

	@Override
	public String getName() {
		return OVERLAY_ID;
	}
	
	/**
	 * Returns null when nothing is selected, meaning no block entity filter; the other three
	 * filter getters follow the same rule.
	 */
	public BlockEntityType<?> getBlockFilter() {
		return blockEntityCounts.getSelected() == null ? null : blockEntityCounts.getSelected().getType();
	}
	
	public ResourceLocation getBiomeFilter() {
		return biomeCounts.getSelected() == null ? null : biomeCounts.getSelected().getType();
	}
	
	public ResourceLocation get3DBiomeFilter() {
		return biome3DCounts.getSelected() == null ? null : biome3DCounts.getSelected().getType();
	}
	
	public TagKey<Block> getBlockTagFilter() {
		return tagCounts.getSelected() == null ? null : tagCounts.getSelected().getType();
	}

	@Override
	public void init() {
		this.map.addCounts(this.blockEntityCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.statsoverlay.tiles"));
		this.map.addCounts(this.biomeCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.statsoverlay.biomes"));
		this.map.addCounts(this.biome3DCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.statsoverlay.3dbiomes"));
		this.map.addCounts(this.tagCounts, TextUtil.translate("gui.chunk_pregen.servermap.overlays.statsoverlay.tags"));
	}

	@Override
	public void tick() {
		// A flag is cleared only when shouldUpdateInfo agrees; otherwise it stays set and the
		// rebuild is retried on a later tick.
		if(this.blockDataChanged && this.provider.shouldUpdateInfo(null)) {
			this.blockDataChanged = false;
			List<BlockEntityStats> blockEntities = new ObjectArrayList<>();
			GlobalMap.INSTANCE.countBlockEntities(counts -> {
				for(Map.Entry<BlockEntityType<?>, GlobalMap.BlockEntityCount> entry : counts.entrySet()) {
					BlockEntityStats newStat = new BlockEntityStats(entry.getKey(), entry.getValue());
					// The new stat replaces the selection when it has the same type as the old
					// selected one, so the highlight survives the rebuild even though the object
					// is new.
					if(this.provider.isSelected(this.blockEntityCounts.getSelected(), newStat, BlockEntityStats::getType))
						this.blockEntityCounts.setSelected(newStat);
					blockEntities.add(newStat);
				}
			});
			// Sorted mode orders by the block entity type's registry key; otherwise rows go by
			// count, largest first.
			blockEntities.sort(this.map.isSorted() ? Comparator.comparing(BlockEntityStats::getType, Comparator.comparing(BlockEntityType::getKey)) : Comparator.comparingLong(BlockEntityStats::getCount).reversed());
			this.blockEntityCounts.replace(blockEntities);
		}
		
		if(this.biomeDataChanged && this.provider.shouldUpdateInfo(null)) {
			this.biomeDataChanged = false;
			List<BiomeStats> stats = new ObjectArrayList<>();
			GlobalMap.INSTANCE.fetchBiomes(biomes -> {
				// Total is the sum of all biome counts in this fetch and is written into every row
				// afterwards; with counts 30 and 10, both rows get a total of 40.
				long total = 0;
				Iterator<Object2LongMap.Entry<ResourceLocation>> iter = biomes.object2LongEntrySet().iterator();
				while(iter.hasNext()) {
					Object2LongMap.Entry<ResourceLocation> entry = iter.next();
					long biome = entry.getLongValue();
					BiomeStats newStat = new BiomeStats(entry.getKey(), biome);
					stats.add(newStat);
					total += biome;
					if(this.provider.isSelected(this.biomeCounts.getSelected(), newStat, BiomeStats::getType))
						this.biomeCounts.setSelected(newStat);
				}
				int size = stats.size();
				for(int i = 0; i < size; i++)
					stats.get(i).setTotal(total);
			});
			// Type order when the map is in sorted mode, otherwise count descending, as for block
			// entities.
			stats.sort(this.map.isSorted() ? Comparator.comparing(BiomeStats::getType) : Comparator.comparingLong(BiomeStats::getCount).reversed());
			this.biomeCounts.replace(stats);
		}
		
		// Same procedure as the 2D biome list, but fed from fetch3DBiomes and kept in its own list
		// and selection.
		if(this.biome3DDataChanged && this.provider.shouldUpdateInfo(null)) {
			this.biome3DDataChanged = false;
			List<BiomeStats> stats = new ObjectArrayList<>();
			GlobalMap.INSTANCE.fetch3DBiomes(biomes -> {
				long total = 0;
				Iterator<Object2LongMap.Entry<ResourceLocation>> iter = biomes.object2LongEntrySet().iterator();
				while(iter.hasNext()) {
					Object2LongMap.Entry<ResourceLocation> entry = iter.next();
					long biome = entry.getLongValue();
					BiomeStats newStat = new BiomeStats(entry.getKey(), biome);
					stats.add(newStat);
					total += biome;
					if(this.provider.isSelected(this.biome3DCounts.getSelected(), newStat, BiomeStats::getType))
						this.biome3DCounts.setSelected(newStat);
				}
				int size = stats.size();
				for(int i = 0; i < size; i++)
					stats.get(i).setTotal(total);
			});
			stats.sort(this.map.isSorted() ? Comparator.comparing(BiomeStats::getType) : Comparator.comparingLong(BiomeStats::getCount).reversed());
			this.biome3DCounts.replace(stats);
		}
		
		if(this.hasTagsChanged && this.provider.shouldUpdateInfo(null)) {
			this.hasTagsChanged = false;
			List<TagStats> stats = new ObjectArrayList<>();
			GlobalMap map = GlobalMap.INSTANCE;
			// Every tag row gets the chunk count as its total, floored at 1 so it is never zero,
			// even before any chunk is counted.
			long chunks = Math.max(1L, map.countChunks());
			
			map.fetchTags(biomes -> {
				Iterator<Object2ObjectMap.Entry<TagKey<Block>, long[]>> iter = biomes.object2ObjectEntrySet().iterator();
				while(iter.hasNext()) {
					Object2ObjectMap.Entry<TagKey<Block>, long[]> entry = iter.next();
					long[] tags = entry.getValue();
					// The two values in each long array go straight into TagStats in index order.
					TagStats newStat = new TagStats(entry.getKey(), tags[0], tags[1]);
					stats.add(newStat);
					if(this.provider.isSelected(this.tagCounts.getSelected(), newStat, TagStats::getType))
						this.tagCounts.setSelected(newStat);
				}
			});
			int size = stats.size();
			for(int i = 0; i < size; i++)
				stats.get(i).setTotal(chunks);
			// Sorted mode compares tag locations; otherwise rows go by count, largest first.
			stats.sort(this.map.isSorted() ? Comparator.comparing(TagStats::getType, Comparator.comparing(TagKey::location)) : Comparator.comparingLong(TagStats::getCount).reversed());
			this.tagCounts.replace(stats);
		}
	}
	
	@Override
	public void dataChanged() {
		// Any data change marks every list stale; the actual work is deferred to tick.
		this.blockDataChanged = true;
		this.biomeDataChanged = true;
		this.biome3DDataChanged = true;
		this.hasTagsChanged = true;
	}
	
}
