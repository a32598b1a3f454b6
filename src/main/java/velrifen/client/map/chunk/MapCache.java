/*
 * Builds a compact per-chunk summary from a MapChunk: block entity counts, top-layer and
 * per-section biome counts, structures, entities, block tag counts, and slime and cave flags.
 * Biomes, blocks and tag counts are stored as short ids handed out by an InstancingCache. The
 * constructor fills the maps and then replaces empty or one-entry object maps with shared empty or
 * singleton maps. migrateToNewDeduplicator re-keys the id-based maps when the cache changes,
 * mergeInto adds this chunk into caller-owned totals, and the has* queries answer filter checks
 * against the current cache.
 */
package velrifen.client.map.chunk;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ShortLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.shorts.Short2ByteArrayMap;
import it.unimi.dsi.fastutil.shorts.Short2ByteMap;
import it.unimi.dsi.fastutil.shorts.Short2ByteMaps;
import it.unimi.dsi.fastutil.shorts.Short2ByteOpenHashMap;
import it.unimi.dsi.fastutil.shorts.Short2ShortArrayMap;
import it.unimi.dsi.fastutil.shorts.Short2ShortMap;
import it.unimi.dsi.fastutil.shorts.Short2ShortMaps;
import it.unimi.dsi.fastutil.shorts.Short2ShortOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import velrifen.MapConfigs;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.PosMath;

public class MapCache implements ICacheHolder {

    /**
     * Every short key and value in biomeCache, biome3DCache and tagCache was issued by this cache
     * and must be resolved through it, so migrateToNewDeduplicator rewrites them before replacing
     * it.
     */
    InstancingCache cache;
    long pos;
    boolean hasCaveData;
    boolean slimeChunk;
    long inhabitationTime;
    Map<EntityType<?>, List<EntityData>> entityCache = new Object2ObjectArrayMap<>(2);
    Map<ResourceLocation, List<StructureRef>> structureCache = new Object2ObjectArrayMap<>(2);

    /**
     * Maps a top-layer biome id to how many of the 16 top cells it covers, so the values sum to 16
     * and fit in a byte; for example, 12 plains cells and 4 river cells give two entries, 12 and
     * 4.
     */
    Short2ByteMap biomeCache = new Short2ByteArrayMap(2);
    /**
     * Maps a biome id to its cell count over all non-air sections, at 16 cells per section.
     */
    Short2ShortMap biome3DCache = new Short2ShortArrayMap(2);

    Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> blockEntityCache = new Object2ObjectArrayMap<>();
    /**
     * Maps a block id to an interned id for its count rather than to the raw count; cache.getCount
     * turns it back into a number.
     */
    Short2ShortMap tagCache = new Short2ShortArrayMap();

    public MapCache(MapChunk data, InstancingCache cache) {
        this.pos = data.chunkPos();
        this.inhabitationTime = data.inhabitationTime();
        this.cache = cache;


        // Block entities of the same type share one BlockEntityCount, which accumulates each value
        // added.
        for(var entry : data.blockEntities().entrySet()){
            blockEntityCache.computeIfAbsent(entry.getKey(), (key)-> new GlobalMap.BlockEntityCount()).add(entry.getValue());
        }

        if(!MapConfigs.Client.UNLOAD_3D_BIOMES.get()) {
            var map = new Short2ShortOpenHashMap();
            int sections = data.sections();
            for (int i = 0; i < sections; i++) {
                // Air sections are skipped, so they add nothing to the 3D biome counts.
                if (!data.isAirSection(i)) {

                    for (int bi = 0; bi < 16; bi++) {
                        map.addTo(cache.id(data.section(i).biome(bi)), (short) 1);
                    }
                }
            }

            // A chunk with a single distinct biome gets a singleton map; otherwise the counts are
            // copied into a small array map with linear lookups.
            if(map.size() == 1) biome3DCache = toSingleton(map);
            else biome3DCache = new Short2ShortArrayMap(map);
        }else{
            biome3DCache  = Short2ShortMaps.EMPTY_MAP;
        }

        if(!MapConfigs.Client.UNLOAD_BIOMES.get()) {
            var map = new Short2ByteOpenHashMap();
            for (int i = 0; i < 16; i++) {
                map.addTo(cache.id(data.top().biome(i)), (byte) 1);
            }

            if(map.size() == 1) biomeCache = toSingleton(map);
            else biomeCache = new Short2ByteArrayMap(map);
        }else{
            biomeCache  = Short2ByteMaps.EMPTY_MAP;
        }

        for(var entry : data.structures()){
            structureCache.computeIfAbsent(entry.getId(), (key)-> new ObjectArrayList<>(1)).add(entry);
        }

        if(!MapConfigs.Client.UNLOAD_TAGS.get()){
            Short2ShortMap tags = new Short2ShortOpenHashMap();

            for(var ent : data.tags().object2IntEntrySet()){
                tags.put(cache.id(ent.getKey()), cache.id(ent.getIntValue()));
            }
            // Tags are copied into an array map even when there is only one entry.
            tagCache = new Short2ShortArrayMap(tags);
        }else{
            tagCache = Short2ShortMaps.EMPTY_MAP;
        }

        data.entities((type, entity) -> entityCache.computeIfAbsent(type, (key)-> new ObjectArrayList<>(1)).add(entity));

        if(data.slimeChunk()) slimeChunk = true;
        // Any section count other than one, zero included, sets the cave flag.
        if(data.sections() != 1) hasCaveData = true;

        // Collapse small maps into shared empty or singleton instances to save memory
        if(entityCache.isEmpty()) entityCache = Object2ObjectMaps.emptyMap();
        else if (entityCache.size() == 1) this.entityCache = toSingleton(entityCache);
        if(structureCache.isEmpty()) structureCache = Object2ObjectMaps.emptyMap();
        else if (structureCache.size() == 1) this.structureCache = toSingleton(structureCache);
        if(blockEntityCache.isEmpty()) blockEntityCache = Object2ObjectMaps.emptyMap();
        else if (blockEntityCache.size() == 1) this.blockEntityCache = toSingleton(this.blockEntityCache);
    }

    public void migrateToNewDeduplicator(InstancingCache newCache){
        // The same cache means every stored id is still valid. The object-keyed maps (entities,
        // structures, block entities) never need migrating.
        if(cache == newCache) return;
        // The identity check against the shared empty map skips maps that were disabled by config
        // at construction.
        if(tagCache != Short2ShortMaps.EMPTY_MAP){
            Short2ShortMap tags = new Short2ShortOpenHashMap();

            for(var ent : tagCache.short2ShortEntrySet()){
                // Both the block and its count go from old id to object to new id, because counts
                // are stored as ids too.
                tags.put(newCache.id(cache.getBlock(ent.getShortKey())), newCache.id(cache.getCount(ent.getShortValue())));
            }
            tagCache = new Short2ShortArrayMap(tags);
        }
        if(biomeCache != Short2ByteMaps.EMPTY_MAP){
            Short2ByteMap biome = new Short2ByteOpenHashMap();

            for(var ent  : biomeCache.short2ByteEntrySet()){
                // Only the biome key is re-interned; the byte count is a raw number and is copied
                // as is.
                biome.put(newCache.id(cache.getBiome(ent.getShortKey())), ent.getByteValue());
            }
            if(biome.size() == 1) biomeCache = toSingleton(biome);
            else biomeCache = new Short2ByteArrayMap(biome);
        }
        if(biome3DCache != Short2ShortMaps.EMPTY_MAP){
            Short2ShortMap biome = new Short2ShortOpenHashMap();

            for(var ent  : biome3DCache.short2ShortEntrySet()){
                biome.put(newCache.id(cache.getBiome(ent.getShortKey())), ent.getShortValue());
            }
            if(biome.size() == 1) biome3DCache = toSingleton(biome);
            else biome3DCache = new Short2ShortArrayMap(biome);
        }
        // The cache is replaced last because the loops above resolve the old ids through the old
        // cache.
        cache = newCache;
    }

    public int regionIndex(){
        return PosMath.chunkInRegion(pos);
    }

    /**
     * Callers invoke this only when the map has exactly one entry; on an empty map,
     * iterator().next() would throw.
     */
    private <K,V> Map<K,V> toSingleton(Map<K,V> map){
        var ent = map.entrySet().iterator().next();
        return Object2ObjectMaps.singleton(ent.getKey(), ent.getValue());
    }

    private <K> Short2ByteMap toSingleton(Short2ByteMap map){
        var ent = map.short2ByteEntrySet().iterator().next();
        return  Short2ByteMaps.singleton(ent.getShortKey(), ent.getByteValue());
    }

    private Short2ShortMap toSingleton(Short2ShortMap map){
        var ent = map.short2ShortEntrySet().iterator().next();
        return  Short2ShortMaps.singleton(ent.getShortKey(), ent.getShortValue());
    }

    /**
     * Adds this chunk's data to the caller's totals. Biome and tag ids are turned back into
     * ResourceLocations and TagKeys, so the totals do not depend on this chunk's cache.
     */
    public void mergeInto(Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> blockEntityCache, Object2LongLinkedOpenHashMap<ResourceLocation> biomeCache, Object2LongLinkedOpenHashMap<ResourceLocation> biome3DCache, Map<ResourceLocation, List<StructureRef>> structureCache, Map<EntityType<?>, List<EntityData>> entityCache, Object2LongLinkedOpenHashMap<TagKey<Block>> tagCache, Object2ShortLinkedOpenHashMap<TagKey<Block>> chunkTagCache, LongList slimeCache){
        this.blockEntityCache.forEach((key, value)-> blockEntityCache.computeIfAbsent(key, (type)-> new GlobalMap.BlockEntityCount()).merge(value));
        this.biomeCache.forEach((key, value) -> biomeCache.addTo(cache.getBiome(key), (long)value));
        this.biome3DCache.forEach((key, value)-> biome3DCache.addTo(cache.getBiome(key), (long)value));
        this.structureCache.forEach((key, value) -> structureCache.computeIfAbsent(key, (type) -> new ObjectArrayList<>()).addAll(value));
        this.entityCache.forEach((key, value) -> entityCache.computeIfAbsent(key, type -> new ObjectArrayList<>()).addAll(value));
        // Each tag is collected once per chunk, so chunkTagCache counts chunks that contain the
        // tag, while tagCache sums block counts.
        Set<TagKey<Block>> chunkTags = new ObjectOpenHashSet<>();
        for(var entry : this.tagCache.short2ShortEntrySet()){
            int count = cache.getCount(entry.getShortValue());
            // A block's count is added to every tag the block has, so a block in two tags adds to
            // both totals.
            cache.getBlock(entry.getShortKey()).builtInRegistryHolder().tags().forEach((tag)->{
                tagCache.addTo(tag, count);
                chunkTags.add(tag);
            });
        }

        chunkTags.forEach((tag)-> {
            chunkTagCache.addTo(tag, (short)1);
        });

        if(slimeChunk){
            slimeCache.add(pos);
        }
    }

    /**
     * Returns the biome covering the most top-layer cells; on a tie, the first entry in iteration
     * order wins because the comparison is strict. If biomeCache is empty, -1 is passed to
     * cache.getBiome.
     */
    public ResourceLocation getBiggestBiome(){
        long last = -1;
        short id = -1;

        for(var entry : biomeCache.short2ByteEntrySet()){
            long i = entry.getByteValue();
            if(i > last){
                last = i;
                id = entry.getShortKey();
            }
        }

        return cache.getBiome(id);
    }

    public boolean hasCaveData() {
        return hasCaveData;
    }

    @Override
    public boolean hasEntityType(EntityType<?> entry) {
        return entityCache.containsKey(entry);
    }

    @Override
    public boolean hasStructure(ResourceLocation id) {
        return structureCache.containsKey(id);
    }

    @Override
    public boolean hasBiome(ResourceLocation id) {
        // The location is converted to this cache's id first, since the map is keyed by ids.
        return biomeCache.containsKey(cache.tryId(id));
    }

    @Override
    public boolean has3DBiome(ResourceLocation id) {
        return biome3DCache.containsKey(cache.tryId(id));
    }

    @Override
    public boolean hasBlockEntity(BlockEntityType<?> id) {
        return blockEntityCache.containsKey(id);
    }

    @Override
    public boolean hasTag(TagKey<Block> id) {
        // Checks each stored block's registry tags one by one. With tags unloaded, the map is
        // empty and the result is false.
        for(Short block : tagCache.keySet()){
            if(cache.getBlock(block).builtInRegistryHolder().is(id)) return true;
        }
        return false;
    }

}
