/*
 * Holds one client-side map region of 1024 chunk slots. It keeps the chunk data, the CPU-side
 * images per draw mode and level of detail, and the GPU texture layers those images are copied
 * into. Chunks arrive through load, add or addAll under a write lock. Each one marks its slot
 * present and due for a top-down redraw, and also a cave redraw when it has cave data and caves
 * are drawn. Each add clears the aggregated cache. Queries rebuild that cache lazily under a
 * non-blocking read lock and give up when a writer holds it. Renderers consume the dirty bitsets,
 * and prepareUpload and upload move images into texture layers.
 */
package velrifen.client.map.chunk;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4f;

import velrifen.MapConfigs;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.Layer;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.texture.LayeredTexture;
import velrifen.client.map.texture.LocalTextures;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.MinimapUtils;
import velrifen.common.utils.misc.PosMath;

/**
 * Chunk slots are addressed by the index PosMath.chunkInRegion gives, and presence, hasCaves,
 * topDraw and caveDraw all share that indexing.
 */
public class MapRegion {

    /*
     * Position encoded as done in vanilla in ChunkPos
     */
    long position;

    /**
     * Largest game tick seen among added timed chunks, or the value copied from a loaded region;
     * it only grows through addChunk.
     */
    long newestChunk;

    /**
     * CPU-side map images per draw mode and level of detail, which are the source for every
     * texture upload.
     */
    LocalTextures images = new LocalTextures(NativeAllocator.NativeImageType.MAP);
    /**
     * GPU texture layers this region is drawn from; layers are handed out and taken back by a
     * LayerAllocator.
     */
    LayeredTexture texture = new LayeredTexture();

    // Chunks in the region
    MapCache[] chunks = new MapCache[1024];
    // Presence of chunks in region
    BitSet presence = new BitSet(1024);
    // Presence of caves in region
    BitSet hasCaves = new BitSet(1024);

    /**
     * Chunk slots whose top-down image must be redrawn; getTopDraw hands over a copy and clears
     * it, so each set bit is consumed once.
     */
    BitSet topDraw = new BitSet(1024);
    BitSet caveDraw = new BitSet(1024);

    /**
     * Guards the chunk array and bitsets: writers hold the write lock while adding chunks, while
     * cache generation only tries a read lock and backs off.
     */
    StampedLock accessLock = new StampedLock();

    /**
     * Aggregated per-region data (biomes, tags, entities, structures, ages) built from the chunks
     * on demand and dropped whenever chunks change.
     */
    RegionCache cache = new RegionCache();
    /**
     * Shared instance pool passed to each new MapCache; load replaces it with the loaded region's
     * pool and migrates every chunk to it.
     */
    InstancingCache deduplicator = new InstancingCache();

    /**
     * Detail level the stored images were last brought in line with, as opposed to lod, the level
     * currently requested.
     */
    int lastLod;
    int lod;

    public MapRegion(long position, int lod) {
        this.position = position;
        this.lod = lod;
        this.lastLod = lod;
        images.setLod(lod);
    }

    public long regionPos() {
        return this.position;
    }

    public int countChunks() {
        return presence.cardinality();
    }

    public long getNewestChunk() {
        return newestChunk;
    }


    /**
     * True once the requested level equals the highest level the images hold, meaning no further
     * level-of-detail request is needed.
     */
    public boolean shouldRemoveLodRequest() {
        return lod == this.images.highestLod();
    }

    protected void clearCache() {
        this.cache.clear();
    }

    public boolean hasCaves() {
        return !this.hasCaves.isEmpty();
    }

    /**
     * Raising lod frees texture layers down to the new level and marks it reached at once, while
     * lowering lod allocates more layers; both report the region and its previous level to the
     * requester so the missing data can be fetched or dropped.
     */
    public void setLod(int lod, ResourceKey<Level> dimension, LayerAllocator allocator, BiConsumer<Long, Integer> requester) {
        if(this.lod != lod) {
            int prevLod = this.lod;
            this.lod = lod;
            images.setLod(lod);
            if(lod > prevLod) {
                allocator.releaseUntil(position, this.texture, this.lod);
                this.lastLod = this.lod;
                requester.accept(position, prevLod);
            } else {
                allocator.allocateUntil(dimension, position, this.texture, this.lod);
                requester.accept(position, prevLod);
            }
        }
    }

    /**
     * Runs on the executor: copies the given images up to lodLimit, records the current lod as
     * reached, frees the source images and queues an upload only when something was copied.
     */
    public void receiveTextures(int lodLimit, Map<DrawMode, NativeImage[]> toCopy, Executor executor, Consumer<MapUpload> upload) {
        executor.execute(() -> {
            var copied = images.receiveTextures(lodLimit, toCopy, GreedyMesher.FULL);
            this.lastLod = this.lod;
            ClientMapManger.LoadingRegion.cleanup(toCopy, NativeAllocator.NativeImageType.SAVE_FILE);
            if(copied.canUpload()) {
                upload.accept(new MapUpload(this));
            }
        });
    }

    /**
     * Wraps the raw chunk with the region's deduplicator and keeps newestChunk at the maximum game
     * tick, e.g. ticks 100 then 80 leave 100.
     */
    private void addChunk(int index, MapChunk.TimedMapChunk chunk) {
        addChunk(index, new MapCache(chunk.chunk(), this.deduplicator));
        this.newestChunk = Math.max(this.newestChunk, chunk.gameTick());
    }

    private void addChunk(int index, MapCache cache) {
        chunks[index] = cache;
        presence.set(index);
        topDraw.set(index);
        if(cache.hasCaveData()) {
            hasCaves.set(index);
            if(MapConfigs.Client.DRAW_CAVES.get()) {
                caveDraw.set(index);
            }
        }
    }

    /**
     * Drops all pending redraw marks, used when loaded images already cover the region.
     */
    private void cleanDraw() {
        this.topDraw.clear();
        this.caveDraw.clear();
    }

    /**
     * Runs under the write lock, so no query can build caches from a half-filled chunk array. The
     * order matters: chunks are placed first, then the deduplicator is swapped and each chunk
     * migrated to it, then the stale cache is cleared. Image work is handed to the executor and
     * may run after the lock is released.
     */
    public void load(ClientMapManger.LoadingRegion region, DimensionType dim, DrawMode mode, Executor executor, Consumer<MapUpload> upload, Consumer<MapRegion> render, Consumer<MapRegion> caveRenderer, IntConsumer loadMore) {
        long stamp = this.accessLock.writeLock();
        try {
            for(MapCache chunk : region.chunks()) {
                addChunk(chunk.regionIndex(), chunk);
            }
            this.deduplicator = region.cache();
            this.newestChunk = region.newestChunk();
            for(int i = 0; i < 1024; i++)
                if(chunks[i] != null) {
                    chunks[i].migrateToNewDeduplicator(deduplicator);
                }
            // The loaded data is coarser than the requested level, so the caller is asked to fetch
            // more for the current lod.
            if(region.getLodLimit() > lod) {
                loadMore.accept(lod);
            }
            clearCache();
            region.releaseChunks();
            executor.execute(() -> {
                var result = images.receiveTextures(region.getLodLimit(), region.images(), GreedyMesher.FULL);
                if(result.canUpload()) {
                    upload.accept(new MapUpload(this));
                }
                // With reduced texture storage only the active mode is rendered, and a cave mode
                // only when caves are enabled; otherwise top-down and cave images are each
                // rendered if any of their modes is missing.
                if(result.requiresRender() || region.shouldRedraw()) {
                    if(MapConfigs.Client.REDUCED_TEXTURE_STORAGE.get()) {
                        if(!images.isRendered(ObjectLists.singleton(mode)) && (!DrawMode.isCaveType(mode) || MapConfigs.Client.DRAW_CAVES.get())) {
                            (DrawMode.isCaveType(mode) ? caveDraw : topDraw).set(0, 1024);
                            (DrawMode.isCaveType(mode) ? caveRenderer : render).accept(this);
                        }
                    } else {
                        if (!images.isRendered(DrawMode.topDownModes())) {
                            topDraw.set(0, 1024);
                            render.accept(this);
                        }
                        if (MapConfigs.Client.DRAW_CAVES.get() && !images.isRendered(DrawMode.caves(dim))) {
                            caveDraw.set(0, 1024);
                            caveRenderer.accept(this);
                        }
                    }
                } else {
                    // Nothing needs rendering, so the per-chunk marks set by addChunk are cleared
                    // to avoid redundant redraws.
                    cleanDraw();
                }
                region.cleanup();
            });
        } finally {
            this.accessLock.unlockWrite(stamp);
        }
    }

    /**
     * Adding a chunk invalidates the aggregated cache so the next query rebuilds it with the new
     * chunk.
     */
    public void add(MapChunk.TimedMapChunk chunk) {
        long stamp = this.accessLock.writeLock();
        try {
            addChunk(chunk.regionIndex(), chunk);
            clearCache();
        } finally {
            this.accessLock.unlockWrite(stamp);
        }
    }

    public void addAll(List<MapChunk.TimedMapChunk> chunks) {
        long stamp = this.accessLock.writeLock();
        try {
            for(MapChunk.TimedMapChunk chunk : chunks) {
                addChunk(chunk.regionIndex(), chunk);
            }
            clearCache();
        } finally {
            this.accessLock.unlockWrite(stamp);
        }
    }

    /**
     * Groups draw objects by their backing texture so the caller can draw all regions sharing one
     * texture together; the region's chunk coordinates shifted by 9 give its block origin, e.g.
     * chunk x 2 gives 1024.
     */
    public void render(int minLayer, Map<AllocatorTexture, List<DrawObject>> mapper) {
        var layer = texture.bindLayer(minLayer);
        if(layer != null) {
            mapper.computeIfAbsent(layer.texture(), T -> new ObjectArrayList<>()).add(new DrawObject(ChunkPos.getX(this.position) << 9, ChunkPos.getZ(this.position) << 9, layer));
        }
    }

    public boolean isDrawable() {
        return this.texture.bindFirst(0);
    }

    /**
     * One textured quad covering a region's 512 by 512 block area at the given origin.
     */
    public record DrawObject(int x, int z, Layer layer) {


        /**
         * The quad spans x1 to x1 + 512 and z2 to z2 + 512, with minV mapped to the z2 edge and
         * maxV to the z1 edge, so texture rows follow increasing z.
         */
        public void draw(Matrix4f matrix, float xOff, float yOff, VertexConsumer consumer) {
            final float x1 = x + xOff;
            final float x2 = x1 + 512;
            final float z2 = z + yOff;
            final float z1 = z2 + 512;
            final float u1 = layer.minU();
            final float v1 = layer.minV();
            final float u2 = layer.maxU();
            final float v2 = layer.maxV();
            consumer.addVertex(matrix, x1, z1, 0f).setUv(u1, v2);
            consumer.addVertex(matrix, x2, z1, 0f).setUv(u2, v2);
            consumer.addVertex(matrix, x2, z2, 0f).setUv(u2, v1);
            consumer.addVertex(matrix, x1, z2, 0f).setUv(u1, v1);
        }
    }

    public interface ITextureDrawer {
        void drawTexture(PoseStack stack, int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2);
    }

    /**
     * A non-null argument is taken as an already generated cache and returns true at once.
     * Otherwise the whole cache is generated under a read lock taken only if free; when a writer
     * holds the lock this returns false and the caller skips its work instead of blocking.
     */
    public boolean loadCaches(Object cache) {
        if(cache != null)
            return true;
        long lock = this.accessLock.tryReadLock();
        if(StampedLock.isReadLockStamp(lock)) {
            try {
                this.cache.generate(this.chunks);
            } finally {
                this.accessLock.unlockRead(lock);
            }
            return true;
        }
        return false;
    }

    public void collectSlimeChunks(LongList list) {
        if(loadCaches(this.cache.slimeCache())) {
            list.addAll(this.cache.slimeCache());
        }
    }

    /**
     * Sorts chunks into group 0 (inhabitation time at most the given time) and group 1 (later).
     * When all 1024 slots are filled, the cached extremes can put the whole region into one group
     * with a single full grid.
     */
    public void collectChunkAge(long time, ObjIntConsumer<GridStorage> result) {
        if(!this.cache.isFilled() && !loadCaches(null)) {
            return;
        }
        if(presence.cardinality() == 1024) {
            if (this.cache.oldestChunk() <= time) {
                result.accept(GridStorage.full(position), 0);
                return;
            }
            if (this.cache.newestChunk() > time) {
                result.accept(GridStorage.full(position), 1);
                return;
            }
        }
        result.accept(GridStorage.direct(position, chunk -> chunk.inhabitationTime <= time, this.chunks), 0);
        result.accept(GridStorage.direct(position, chunk -> chunk.inhabitationTime > time, this.chunks), 1);
    }

    /**
     * Returns -1 for a slot with no chunk data.
     */
    public long getChunkAge(long chunk) {
        var cache = this.chunks[PosMath.chunkInRegion(chunk)];
        return cache == null ? -1 : cache.inhabitationTime;
    }

    /**
     * Groups chunks by the base temperature of their dominant biome, shifted by -0.4, clamped to
     * [-1, 2] and mapped to 0..13. For example, 0.8 becomes 0.4, ratio 1.4 / 3 ≈ 0.467, times 13 ≈
     * 6.07, giving group 6.
     */
    public void collectTemperatureInfo(ObjIntConsumer<GridStorage> result) {
        if(!this.cache.isFilled() && !loadCaches(cache.biomeCache())) {
            return;
        }
        if(cache.biomeCache().isEmpty()) {
            return;
        }
        Registry<Biome> registry = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME);
        // A fully filled region with a single biome is reported as one full grid instead of
        // per-chunk bits.
        if(cache.biomeCache().size() == 1 && presence.cardinality() == 1024) {
            Biome biome = registry.get(this.cache.biomeCache().keySet().iterator().next());
            if(biome == null) {
                return;
            }
            result.accept(GridStorage.full(this.position), remap(Mth.clamp(biome.getBaseTemperature() - 0.4f, -1f, 2f), -1f, 2f, 0, 13));
            return;
        }
        Int2ObjectMap<GridStorage> storage = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < 1024; i++) {
            if(this.chunks[i] == null)
                continue;
            var id = this.chunks[i].getBiggestBiome();
            if(id == null)
                continue;
            Biome biome = registry.get(id);
            if(biome == null) {
                continue;
            }
            storage.computeIfAbsent(remap(Mth.clamp(biome.getBaseTemperature() - 0.4f, -1f, 2f), -1f, 2f, 0, 13), T -> new GridStorage(this.position)).set(i);
        }

        for(var entry : storage.int2ObjectEntrySet()) {
            result.accept(entry.getValue(), entry.getIntKey());
        }
    }

    /**
     * Returns NaN for a missing chunk or an unregistered biome, but -Float.MAX_VALUE when the
     * chunk has no dominant biome, so callers can tell the cases apart.
     */
    public float getTemperatureForChunk(long chunk) {
        MapCache cache = this.chunks[PosMath.chunkInRegion(chunk)];
        if (cache == null) {
            return Float.NaN;
        }
        var biomeId = cache.getBiggestBiome();
        if(biomeId == null) {
            return -3.4028235E38f;
        }
        var biome = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME).get(biomeId);
        return biome == null ? Float.NaN : biome.getBaseTemperature();
    }

    /**
     * Linear map with rounding, e.g. value 2 over [-1, 2] to [0, 13] gives ratio 1 and result 13,
     * while value -1 gives 0.
     */
    private int remap(float value, float minValue, float maxValue, int minResult, int maxResult) {
        final float ratio = (value - minValue) / (maxValue - minValue);
        return Math.round(minResult + ratio * (maxResult - minResult));
    }

    /**
     * Groups chunks by dominant biome downfall clamped to [0, 1], times 10 and truncated, giving
     * groups 0..10; for example, downfall 0.85 lands in group 8.
     */
    public void collectDownfallInfo(ObjIntConsumer<GridStorage> result) {
        if(!this.cache.isFilled() && !loadCaches(cache.biomeCache())) {
            return;
        }
        if(cache.biomeCache().isEmpty()) {
            return;
        }
        Registry<Biome> registry = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME);
        if(cache.biomeCache().size() == 1 && presence.cardinality() == 1024) {
            Biome biome = registry.get(this.cache.biomeCache().keySet().iterator().next());
            if(biome == null) {
                return;
            }
            result.accept(GridStorage.full(this.position), (int) (Mth.clamp(biome.getModifiedClimateSettings().downfall(), 0, 1) * 10));
            return;
        }
        Int2ObjectMap<GridStorage> storage = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < 1024; i++) {
            if(this.chunks[i] == null)
                continue;
            var id = this.chunks[i].getBiggestBiome();
            if(id == null)
                continue;
            Biome biome = registry.get(id);
            if(biome == null) {
                continue;
            }
            storage.computeIfAbsent((int) (Mth.clamp(biome.getModifiedClimateSettings().downfall(), 0, 1) * 10), T -> new GridStorage(this.position)).set(i);
        }
        for(var entry : storage.int2ObjectEntrySet()) {
            result.accept(entry.getValue(), entry.getIntKey());
        }
    }

    public float getChunkDownfall(long chunk) {
        MapCache cache = this.chunks[PosMath.chunkInRegion(chunk)];
        if (cache == null) {
            return Float.NaN;
        }
        var biomeId = cache.getBiggestBiome();
        if(biomeId == null) {
            return Float.NaN;
        }
        var biome = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME).get(biomeId);
        return biome == null ? Float.NaN : biome.getModifiedClimateSettings().downfall();
    }

    /**
     * Groups chunks by the ordinal of the precipitation type MinimapUtils derives from their
     * dominant biome.
     */
    public void collectWeatherInfo(ObjIntConsumer<GridStorage> result) {
        if(!this.cache.isFilled() && !loadCaches(cache.biomeCache())) {
            return;
        }
        if(cache.biomeCache().isEmpty()) {
            return;
        }
        Registry<Biome> registry = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME);
        if(cache.biomeCache().size() == 1 && presence.cardinality() == 1024) {
            var biome = registry.get(this.cache.biomeCache().keySet().iterator().next());
            if(biome == null) {
                return;
            }
            result.accept(GridStorage.full(this.position), MinimapUtils.ofBiome(biome).ordinal());
            return;
        }
        Int2ObjectMap<GridStorage> storage = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < 1024; i++) {
            if(this.chunks[i] == null)
                continue;
            var id = this.chunks[i].getBiggestBiome();
            if(id == null)
                continue;
            Biome biome = registry.get(id);
            if(biome == null) {
                continue;
            }
            storage.computeIfAbsent(MinimapUtils.ofBiome(biome).ordinal(), T -> new GridStorage(this.position)).set(i);
        }
        for(var entry : storage.int2ObjectEntrySet()) {
            result.accept(entry.getValue(), entry.getIntKey());
        }
    }

    /**
     * Returns null when the chunk is missing, has no dominant biome, or that biome is not in the
     * registry.
     */
    public Biome.Precipitation getWeatherForChunk(long chunk) {
        MapCache cache = this.chunks[PosMath.chunkInRegion(chunk)];
        if (cache == null) {
            return null;
        }
        var biomeId = cache.getBiggestBiome();
        if(biomeId == null) {
            return null;
        }
        Biome biome = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME).get(biomeId);
        return biome == null ? null : MinimapUtils.ofBiome(biome);
    }

    /**
     * Each predicate is first tested against the region-wide cache; only those that pass are
     * expanded into a per-chunk grid, reported under the predicate's array index.
     */
    public void collectChunkInfo(Predicate<ICacheHolder>[] checks, ObjIntConsumer<GridStorage> result) {
        if(!this.cache.isFilled() && !loadCaches(null)) {
            return;
        }
        for (int m = checks.length, i = 0; i < m; i++) {
            if(checks[i].test(this.cache)) {
                result.accept(GridStorage.of(this.position, checks[i], this.chunks), i);
            }
        }
    }

    public void collectBlockEntities(Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> result) {
        if(loadCaches(cache.blockEntityCache())) {
            for (var entry : cache.blockEntityCache().entrySet()) {
                result.computeIfAbsent(entry.getKey(), T -> new GlobalMap.BlockEntityCount()).merge(entry.getValue());
            }
        }
    }

    public void collectBiomes(Object2LongLinkedOpenHashMap<ResourceLocation> result) {
        if(loadCaches(cache.biomeCache())) {
            cache.biomeCache().forEach(result::addTo);
        }
    }

    public void collect3DBiomes(Object2LongLinkedOpenHashMap<ResourceLocation> result) {
        if(loadCaches(cache.biome3DCache())) {
            cache.biome3DCache().forEach(result::addTo);
        }
    }

    /**
     * Each tag maps to a two-element array: slot 0 sums the region's tag counts and slot 1 sums
     * the per-chunk counts from tagChunkCache.
     */
    public void collectTags(Object2ObjectMap<TagKey<Block>, long[]> results) {
        if(loadCaches(cache.tagCache())) {
            cache.tagCache().forEach((K, V) -> results.computeIfAbsent(K, T -> new long[2])[0] += V);
            cache.tagChunkCache().forEach((K, V) -> results.computeIfAbsent(K, T -> new long[2])[1] += V.shortValue());
        }
    }

    public void collectStructures(Map<ResourceLocation, List<StructureRef>> references) {
        if(loadCaches(cache.structureCache())) {
            for (var entry : cache.structureCache().entrySet()) {
                references.computeIfAbsent(entry.getKey(), T -> new ObjectArrayList<>()).addAll(entry.getValue());
            }
        }
    }

    public void collectEntities(Map<EntityType<?>, List<EntityData>> result) {
        if(loadCaches(cache.entityCache())) {
            for (var entry : cache.entityCache().entrySet()) {
                result.computeIfAbsent(entry.getKey(), T -> new ObjectArrayList<>()).addAll(entry.getValue());
            }
        }
    }

    public boolean hasEntities() {
        return loadCaches(cache.entityCache()) && !cache.entityCache().isEmpty();
    }

    public void collectEntities(ObjIntConsumer<EntityType<?>> result) {
        if(loadCaches(cache.entityCache())) {
            for (var entry : cache.entityCache().entrySet()) {
                result.accept(entry.getKey(), entry.getValue().size());
            }
        }
    }

    public BlockPos toPos(int x, int y, int z){
        return new BlockPos(x, y, z);
    }

    /**
     * Returns the texture layers to the allocator, while releaseTexture frees the layers and
     * unloads the CPU-side images.
     */
    public void releaseLayers(LayerAllocator allocator) {
        allocator.releaseAll(this.texture);
    }

    public void releaseTexture() {
        this.texture.releaseLayers();
        this.images.unload();
    }

    public void deleteArea(int x, int y, int width, int height) {
        this.images.deleteArea(x, y, width, height);
    }

    /**
     * Marks one chunk slot for redraw; the cave mark is only set while cave drawing is enabled.
     */
    public void markDirty(long chunk) {
        topDraw.set(PosMath.chunkInRegion(chunk));
        if(MapConfigs.Client.DRAW_CAVES.get())
            caveDraw.set(PosMath.chunkInRegion(chunk));
    }

    public void redrawAll() {
        topDraw.set(0, 1024);
        if(MapConfigs.Client.DRAW_CAVES.get())
            caveDraw.set(0, 1024);
    }

    /**
     * Hands the pending marks to the renderer as a copy and clears them here, so each mark is
     * consumed once.
     */
    public BitSet getTopDraw() {
        BitSet result = BitSet.valueOf(topDraw.toLongArray());
        this.topDraw.clear();
        return result;
    }

    public BitSet getCaveDraw() {
        BitSet result = BitSet.valueOf(caveDraw.toLongArray());
        this.caveDraw.clear();
        return result;
    }

    /**
     * Snapshots the region under a read lock so no chunk add can run while the upload is
     * assembled.
     */
    public MapUpload prepareUpload() {
        long stamp = this.accessLock.readLock();
        try {
            return new MapUpload(this);
        } finally {
            this.accessLock.unlockRead(stamp);
        }
    }

    public void ensurePresent(ResourceKey<Level> dimension, LayerAllocator allocator) {
        allocator.allocateUntil(dimension, this.position, this.texture, this.lod);
    }

    /**
     * Copies the upload's images for this draw mode into the local images at level 0, frees the
     * upload's render images, and then always pushes the full 512 by 512 area into the texture
     * layers.
     */
    public void upload(MapUpload upload, DrawMode type, LongList toUploadQueue) {
        var info = upload.limitUpload(type, false);

        if(info != null) {
            this.images.receiveTextures(0, info, toUploadQueue);
            upload.cleanup(NativeAllocator.NativeImageType.RENDER);
        }

        this.upload(type, 0, 0, 512, 512);
    }

    /**
     * Walks layers 0 to 4: an allocated layer whose level has no image for the mode is cleared
     * instead of keeping stale pixels, and unallocated layers are skipped.
     */
    private void upload(DrawMode type, int x, int z, int width, int height) {
        for(int layerIndex = 0; layerIndex < 5; layerIndex++) {
            Layer layer = this.texture.layer(layerIndex);
            if(layer != null) {
                if(!this.images.hasLod(layerIndex, type)) {
                    layer.clearTexture();
                } else {
                    this.images.uploadLod(layer, layerIndex, type, x, z, width, height);
                }
            }
        }
    }
}
