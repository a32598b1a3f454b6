/*
 * Builds per-region summaries out of the per-chunk MapCache entries: block entity counts, 2D and
 * 3D biome counts, structure references, entities, slime chunk entries, block tag counts and
 * per-tag chunk counts, plus the range of chunk inhabitation times. generate builds each
 * collection in a fresh local, fills it through every chunk's mergeInto, trims it and only then
 * stores it in its field. clear drops all the collections again. The getters return whatever the
 * fields hold. The has* lookups call containsKey on those fields, so they throw
 * NullPointerException before the first generate or after clear.
 */
package velrifen.client.map.chunk;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ShortLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ShortMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.common.map.base.EntityData;
import velrifen.common.structures.StructureRef;

public class RegionCache implements ICacheHolder {

    Map<EntityType<?>, List<EntityData>> entityCache;
    Map<ResourceLocation, List<StructureRef>> structureCache;
    Object2LongMap<ResourceLocation> biomeCache;
    Object2LongMap<ResourceLocation> biome3DCache;
    Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> blockEntityCache;
    LongList slimeCache;
    Object2LongMap<TagKey<Block>> tagCache;
    Object2ShortMap<TagKey<Block>> tagChunkCache;

    /**
     * These are sentinels, so the first non-null chunk in generate replaces both. clear restores
     * them but generate does not, so a second generate without clear folds the new chunks into the
     * earlier values.
     */
    long oldestChunk = Long.MIN_VALUE;
    long newestChunk = Long.MAX_VALUE;

    boolean isFilled = false;

    /**
     * Null slots in the array are skipped. An empty or all-null array still marks the cache
     * filled, with empty collections and both time fields left at their sentinels.
     */
    public void generate(MapCache[] chunks) {
        Object2ObjectLinkedOpenHashMap<BlockEntityType<?>, GlobalMap.BlockEntityCount> blocks = new Object2ObjectLinkedOpenHashMap<>();
        Object2LongLinkedOpenHashMap<ResourceLocation> biomes = new Object2LongLinkedOpenHashMap<>();
        Object2LongLinkedOpenHashMap<ResourceLocation> biomes3D = new Object2LongLinkedOpenHashMap<>();
        Object2ObjectLinkedOpenHashMap<ResourceLocation, List<StructureRef>> structures = new Object2ObjectLinkedOpenHashMap<>();
        Object2ObjectLinkedOpenHashMap<EntityType<?>, List<EntityData>> entities = new Object2ObjectLinkedOpenHashMap<>();
        LongArrayList slimeChunks = new LongArrayList();
        Object2LongLinkedOpenHashMap<TagKey<Block>> tags = new Object2LongLinkedOpenHashMap<>();
        Object2ShortLinkedOpenHashMap<TagKey<Block>> chunkTags = new Object2ShortLinkedOpenHashMap<>();
        for (MapCache cache : chunks) {
            if (cache == null)
                continue;
            cache.mergeInto(blocks, biomes, biomes3D, structures, entities, tags, chunkTags, slimeChunks);
            // oldestChunk keeps the largest inhabitationTime and newestChunk the smallest. For
            // example, chunks with times 40 and 900 give oldestChunk 900 and newestChunk 40.
            this.oldestChunk = Math.max(this.oldestChunk, cache.inhabitationTime);
            this.newestChunk = Math.min(this.newestChunk, cache.inhabitationTime);
        }
        // The casts require mergeInto to create every list as an ObjectArrayList; any other list
        // type throws a ClassCastException here. Trimming releases the spare capacity left over
        // from growth during the merge.
        structures.values().forEach(list -> ((ObjectArrayList<StructureRef>) list).trim());
        entities.values().forEach(list -> ((ObjectArrayList<EntityData>) list).trim());
        blocks.trim();
        biomes.trim();
        biomes3D.trim();
        structures.trim();
        entities.trim();
        slimeChunks.trim();
        tags.trim();
        chunkTags.trim();
        // Each field is replaced only with a finished, trimmed collection, and isFilled is set
        // after all of them.
        this.blockEntityCache = blocks;
        this.biomeCache = biomes;
        this.biome3DCache = biomes3D;
        this.structureCache = structures;
        this.entityCache = entities;
        this.slimeCache = slimeChunks;
        this.tagCache = tags;
        this.tagChunkCache = chunkTags;
        this.isFilled = true;
    }

    public void clear() {
        this.entityCache = null;
        this.structureCache = null;
        this.slimeCache = null;
        this.biomeCache = null;
        this.biome3DCache = null;
        this.blockEntityCache = null;
        this.tagCache = null;
        this.tagChunkCache = null;
        this.oldestChunk = Long.MIN_VALUE;
        this.newestChunk = Long.MAX_VALUE;
        this.isFilled = false;
    }

    public boolean isFilled() {
        return isFilled;
    }

    public Map<EntityType<?>, List<EntityData>> entityCache() {
        return entityCache;
    }

    public Object2LongMap<ResourceLocation> biomeCache() {
        return biomeCache;
    }

    public Object2LongMap<ResourceLocation> biome3DCache() {
        return biome3DCache;
    }

    public Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> blockEntityCache() {
        return blockEntityCache;
    }

    public LongList slimeCache() {
        return slimeCache;
    }

    public Map<ResourceLocation, List<StructureRef>> structureCache() {
        return structureCache;
    }

    /**
     * Blocks per tag over the whole region.
     */
    public Object2LongMap<TagKey<Block>> tagCache() {
        return tagCache;
    }

    /**
     * Chunks per tag: a chunk counts once for each tag any of its blocks carries.
     */
    public Object2ShortMap<TagKey<Block>> tagChunkCache() {
        return tagChunkCache;
    }

    public long oldestChunk() {
        return oldestChunk;
    }

    public long newestChunk() {
        return newestChunk;
    }

    /**
     * Each has* method is a plain key lookup, so it answers true for any key that is present,
     * whatever its count.
     */
    @Override
    public boolean hasEntityType(EntityType<?> type) {
        return entityCache.containsKey(type);
    }

    @Override
    public boolean hasStructure(ResourceLocation type) {
        return structureCache.containsKey(type);
    }

    @Override
    public boolean hasTag(TagKey<Block> tag) {
        return tagCache.containsKey(tag);
    }

    @Override
    public boolean hasBiome(ResourceLocation type) {
        return biomeCache.containsKey(type);
    }

    @Override
    public boolean has3DBiome(ResourceLocation type) {
        return biome3DCache.containsKey(type);
    }

    @Override
    public boolean hasBlockEntity(BlockEntityType<?> type) {
        return blockEntityCache.containsKey(type);
    }
}
