/*
 * Keeps the client-side map state of one dimension as regions keyed by region position, which are
 * drawn into images, uploaded to textures and queried for statistics. Chunks arriving through
 * addChunk, addRegionChunks or loadChunks create regions on demand and put them on the top and
 * cave ProcessQueues. processChanges hands queued regions to executors that fetch region data,
 * draw it and push MapUpload objects onto toUpload, which upload drains on the caller's thread.
 * Detail levels follow the center region set by sort and the focus flag, and fetchNextLod requests
 * queued texture positions one at a time, chaining each request from the previous callback.
 * create, deleteRegion and clear keep the three region collections in step.
 */
package velrifen.client.map.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;

import velrifen.MapConfigs;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.client.map.utils.MapTinter;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.client.map.utils.queues.ProcessQueue;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;
import velrifen.common.utils.misc.PosMath;

public class MapManager {
    ResourceKey<Level> dimension;
    DimensionType dimType;
    /**
     * Main lookup from region position to region, wrapped so that computeIfAbsent calls from
     * different threads create a given region once.
     */
    Long2ObjectMap<MapRegion> regions = Long2ObjectMaps.synchronize(new Long2ObjectLinkedOpenHashMap<>());
    /**
     * Holds the same regions as regions, filled by create; the texture callback and the per-chunk
     * queries read this concurrent map instead of the synchronized one.
     */
    Long2ObjectMap<MapRegion> readOnlyRegion = new Long2ObjectConcurrentOpenHashMap<>();
    /**
     * Regions ordered nearest-first by sort; a copy-on-write list, so the many forEach loops read
     * a snapshot while regions are added or removed.
     */
    List<MapRegion> sortedRegions = new CopyOnWriteArrayList<>();
    /**
     * One queue of region positions per detail level 0 to 4; loadTextures moves positions between
     * them and fetchNextLod drains the lowest level first.
     */
    PositionQueue[] textureQueue = PositionQueue.create(5);
    /**
     * Regions waiting for a surface draw, identified by regionPos, so the same region queued twice
     * is tracked under one key.
     */
    ProcessQueue<MapRegion> topRenderer = new ProcessQueue<>(MapRegion::regionPos);
    ProcessQueue<MapRegion> caveRenderer = new ProcessQueue<>(MapRegion::regionPos);
    Object iterSync = new Object();
    /**
     * Finished draws and texture updates produced on worker threads, waiting for upload to apply
     * them.
     */
    BlockingDeque<MapUpload> toUpload = new LinkedBlockingDeque<>();
    /**
     * Region position of the view center in ChunkPos long packing, set by sort and used for every
     * distance and detail level.
     */
    long center;
    long tick = 0;
    boolean focused;
    /**
     * True while a texture request is outstanding, so at most one fetch chain runs.
     */
    boolean isFetching = false;
    DrawMode focusedMode;

    public MapManager(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }


    public void setDimType(DimensionType type) {
        this.dimType = type;
    }

    public DimensionType getType() {
        return this.dimType;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Counts add the top and cave queues together.
     */
    public int queueSize() {
        return topRenderer.queueSize() + caveRenderer.queueSize();
    }

    public int drawSize() {
        return topRenderer.drawSize() + caveRenderer.drawSize();
    }

    public int renderSize() {
        return topRenderer.renderSize() + caveRenderer.renderSize();
    }

    public int uploadSize() {
        return toUpload.size();
    }

    public void count(int[] data) {
        this.sortedRegions.forEach(region -> region.images.count(data));
    }

    public long countChunks() {
        long count = 0;
        for (MapRegion region : this.sortedRegions) {
            count += region.countChunks();
        }
        return count;
    }

    /**
     * Tags were reloaded, so every region drops its cached counts; they are built again on the
     * next query.
     */
    public void onCacheInvaldiated() {
        this.sortedRegions.forEach(MapRegion::clearCache);
    }

    /**
     * A region is created on first use; it is always queued for a surface draw, and for a cave
     * draw only if caves are enabled at the time of this call.
     */
    public void addRegionChunks(long region, List<MapChunk.TimedMapChunk> chunks) {
        MapRegion map = this.regions.computeIfAbsent(region, this::create);
        map.addAll(chunks);
        this.topRenderer.enqueue(map);
        if (MapConfigs.Client.DRAW_CAVES.get()) {
            this.caveRenderer.enqueue(map);
        }
    }

    public void addChunk(MapChunk.TimedMapChunk chunk) {
        MapRegion map = this.regions.computeIfAbsent(chunk.regionFile(), this::create);
        map.add(chunk);
        this.topRenderer.enqueue(map);
        if (MapConfigs.Client.DRAW_CAVES.get()) {
            this.caveRenderer.enqueue(map);
        }
    }

    /**
     * getRegion is converted from a chunk position to a region key; for each loaded layer the
     * callback passes -1 as previous layer, so the position is only added to that layer's queue.
     */
    public void loadChunks(ClientMapManger.LoadingRegion region, DrawMode type, Executor executor) {
        MapRegion map = this.regions.computeIfAbsent(PosMath.chunkToRegion(region.getRegion()), this::create);
        map.load(region, dimType, type, executor, toUpload::add, this.topRenderer::enqueue, this.caveRenderer::enqueue, layer -> {
            loadTextures(map.regionPos(), layer, -1, false);
        });
    }

    /**
     * Chunks of an unknown region are ignored; otherwise the chunk is marked dirty and the draw is
     * submitted at once instead of waiting for processChanges.
     */
    public void redrawChunk(Executor processor, long chunk) {
        MapRegion map = this.regions.get(PosMath.chunkToRegion(chunk));
        if (map == null) return;
        map.markDirty(chunk);
        this.topRenderer.markDrawing(map.regionPos());
        processTopChanges(processor, map);
        if (MapConfigs.Client.DRAW_CAVES.get()) {
            this.caveRenderer.markDrawing(map.regionPos());
            processCaveChanges(processor, map);
        }
    }

    /**
     * Same as redrawChunk but marks every chunk of the region for drawing.
     */
    public void redrawRegion(Executor processor, long region) {
        MapRegion map = this.regions.get(region);
        if (map == null) return;
        map.redrawAll();
        this.topRenderer.markDrawing(map.regionPos());
        processTopChanges(processor, map);
        if (MapConfigs.Client.DRAW_CAVES.get()) {
            this.caveRenderer.markDrawing(map.regionPos());
            processCaveChanges(processor, map);
        }
    }

    public void redrawAll(Executor processor) {
        this.regions.values().forEach(region -> {
            region.redrawAll();
            this.topRenderer.markDrawing(region.regionPos());
            processTopChanges(processor, region);
            if (MapConfigs.Client.DRAW_CAVES.get()) {
                this.caveRenderer.markDrawing(region.regionPos());
                processCaveChanges(processor, region);
            }
        });
    }

    /**
     * Converts the chunk to a block offset inside its region; for a chunk starting at block X 528
     * in a region starting at block X 512, x is 16, and a 16 by 16 block area is cleared there.
     */
    public void deleteChunk(long position) {
        MapRegion map = this.regions.get(PosMath.chunkToRegion(position));
        if (map == null) return;

        int x = PosMath.chunkToBlockX(position) - PosMath.regionToBlockX(map.regionPos());
        int z = PosMath.chunkToBlockZ(position) - PosMath.regionToBlockZ(map.regionPos());

        map.deleteArea(x, z, 16, 16);
        // The cleared image has to reach the texture, so the region is queued for upload.
        this.toUpload.add(new MapUpload(map));
    }

    public void deleteRegion(long region, LayerAllocator allocator) {
        MapRegion map = this.regions.get(region);
        if (map == null) return;

        map.releaseLayers(allocator);
        map.releaseTexture();
        // A released region has no images left, so it leaves every list instead of being drawn or
        // counted again.
        this.regions.remove(region);
        this.readOnlyRegion.remove(region);
        this.sortedRegions.remove(map);
    }

    /**
     * The dirty set is taken on the calling thread; the task then blocks for the region's chunk
     * data, draws, queues any upload and clears the drawing mark. Always returns true, because the
     * work is only scheduled here.
     */
    public boolean processTopChanges(Executor processor, MapRegion region) {
        BitSet toDraw = region.getTopDraw();

        processor.execute(() -> {
            List<MapChunk> chunks = loadRegionData(region, processor);
            MapUpload upload = ChunkRenderer.draw(region, chunks, region.getNewestChunk(), toDraw, dimension, new MapTinter(chunks, true));

            if (upload != null) {
                toUpload.add(upload);
            }

            this.topRenderer.clearDrawning(region.regionPos());
        });
        return true;
    }

    /**
     * Returns false without scheduling anything when the region has no caves; the cave draw also
     * needs the dimension type.
     */
    public boolean processCaveChanges(Executor processor, MapRegion region) {
        BitSet toDraw = region.getCaveDraw();
        if (!region.hasCaves()) return false;
        processor.execute(() -> {
            List<MapChunk> chunks = loadRegionData(region, processor);
            MapUpload upload = CaveRenderer.draw(region, chunks, region.getNewestChunk(), toDraw, dimension, dimType, new MapTinter(chunks, false));

            if (upload != null) {
                toUpload.add(upload);
            }

            this.caveRenderer.clearDrawning(region.regionPos());
        });

        return true;
    }

    /**
     * Surface draws go to the main executor, cave draws to the low-priority one.
     */
    public void processChanges(Executor processor, Executor lowPrioProcessor) {
        this.topRenderer.process(processor, this::processTopChanges);
        this.caveRenderer.process(lowPrioProcessor, this::processCaveChanges);
    }

    /**
     * Queues an upload for each region whose prepareUpload returns one.
     */
    public void uploadType() {
        for (MapRegion region : this.sortedRegions) {
            MapUpload upload = region.prepareUpload();
            if (upload != null) {
                this.toUpload.add(upload);
            }
        }
    }

    /**
     * Restarts the fetch chain when it is idle and positions are still queued.
     */
    public void ensureFetching(Executor executor) {
        if (!isFetching && PositionQueue.size(textureQueue) > 0) {
            sortAndRequestWork(executor);
        }
    }

    /**
     * Shifting by 5 turns chunk coordinates into region coordinates (32 chunks per region); chunk
     * x 70 gives region 2, and chunk x -1 gives region -1. Re-sorting and detail updates only
     * happen when the center region changes.
     */
    public void sort(ChunkPos pos, Executor executor, LayerAllocator allocator) {
        long newPos = ChunkPos.asLong(pos.x >> 5, pos.z >> 5);
        if (center != newPos) {
            center = newPos;
            sortedRegions.sort(Comparator.comparingLong(region -> distance(center, region.regionPos())));

            updateLod(executor, allocator);
        }
    }

    /**
     * Only acts on a change of mode; while focused, each region keeps just the images of the new
     * mode, and its position moves from its lastLod queue to its current lod queue, so textures
     * are fetched again.
     */
    public void setFocusedMode(DrawMode mode, Executor executor, LayerAllocator allocator) {
        if (!Objects.equals(this.focusedMode, mode)) {
            this.focusedMode = mode;
            if (focused) {
                this.sortedRegions.forEach(region -> {
                    region.images.retain(mode);
                    loadTextures(region.regionPos(), region.lod, region.lastLod, false);
                });

                sortAndRequestWork(executor);
            }
        }
    }

    /**
     * Unlike setFocused(boolean), this also recomputes every region's detail level when the flag
     * changes.
     */
    public void setFocused(boolean value, Executor executor, LayerAllocator allocator) {
        if (focused != value) {
            focused = value;
            updateLod( executor, allocator);
        }
    }

    /**
     * Each region receives a level from its distance to center; the callback moves its position
     * from the previous level's queue to the new one, or drops it when the region asks for its
     * request to be removed.
     */
    private void updateLod(Executor executor, LayerAllocator allocator) {
        sortedRegions.forEach(region -> {
            region.setLod(getLodForDistance(center, region.regionPos()), dimension, allocator, (pos, prevLayer) -> {
                loadTextures(pos, region.lod, prevLayer, region.shouldRemoveLodRequest());
            });
        });

        sortAndRequestWork(executor);
    }

    private void sortAndRequestWork(Executor executor) {
        // Farthest first, so poll() takes the nearest position from the end
        LongComparator comparator = (first, second) -> Long.signum(distance(center, second) - distance(center, first));

        for (int i = 0; i < textureQueue.length; i++) {
            textureQueue[i].sort(comparator);
        }

        if (!isFetching) {
            fetchNextLod(executor);
        }
    }

    /**
     * Scans levels from 0 upward and requests one position from the first non-empty queue.
     * queue.poll() is evaluated before the total size, so the count passed on excludes the polled
     * position. The callback hands data to the region if it still exists, otherwise frees it, then
     * calls this method again; once every queue is empty, isFetching drops to false.
     */
    private void fetchNextLod(Executor executor) {
        int lodCount = 5;

        for (int i = 0; i < lodCount; i++) {
            PositionQueue queue = textureQueue[i];
            if (queue.size() > 0) {
                isFetching = true;

                ClientMapManger.INSTANCE.fetchTexture(dimension, queue.poll(), PositionQueue.size(textureQueue), i, false, this.focusedMode, (layer, position, data) -> {
                    MapRegion region = this.readOnlyRegion.get(position);

                    if (region != null) {
                        region.receiveTextures(layer, data, executor, toUpload::add);
                    } else {
                        ClientMapManger.LoadingRegion.cleanup(data, NativeAllocator.NativeImageType.SAVE_FILE);
                    }

                    fetchNextLod(executor);
                });
                return;
            }
        }

        isFetching = false;
    }

    /**
     * When unfocused, every region uses level 4.
     */
    private int getLodForDistance(long centerPos, long regionPos) {
        return focused ? getLevelForDistance(centerPos, regionPos) : 4;
    }

    /**
     * Picks the first level i whose square of half-width 4 + 2i, in regions, contains both axis
     * differences; the limits are 4, 6, 8, 10 and 12. Differences of (5, 2) fail the limit of 4
     * but fit 6, giving level 1. Anything with a difference of 10 or more on an axis gets 4.
     */
    public static int getLevelForDistance(long centerPos, long regionPos) {
        int xDiff = Math.abs(ChunkPos.getX(centerPos) - ChunkPos.getX(regionPos));
        int zDiff = Math.abs(ChunkPos.getZ(centerPos) - ChunkPos.getZ(regionPos));

        int lodCount = 5;

        for (int i = 0; i < lodCount; i++) {
            int max = 4 + i * 2;
            if (xDiff < max && zDiff < max) {
                return i;
            }
        }

        return 4;
    }

    /**
     * Squared Euclidean distance in region units, kept as long for the products; from (0, 0) to
     * (3, 4) it gives 25.
     */
    private long distance(long pos, long chunkPosition) {
        int x = ChunkPos.getX(chunkPosition);
        int z = ChunkPos.getZ(chunkPosition);

        long xDiff = Math.abs(ChunkPos.getX(pos) - x);
        long zDiff = Math.abs(ChunkPos.getZ(pos) - z);

        return xDiff * xDiff + zDiff * zDiff;
    }

    /**
     * Drains everything queued, including entries added while draining, on the caller's thread;
     * poll returns null once the deque is empty.
     */
    public void upload(DrawMode type, LayerAllocator allocator) {
        MapUpload upload = null;

        while ((upload = toUpload.poll()) != null) {
            upload.upload(type, dimension, allocator);
        }
    }

    /**
     * Frees each region's texture, then empties all three region collections.
     */
    public void clear() {
        this.regions.values().forEach(MapRegion::releaseTexture);
        this.regions.clear();
        this.readOnlyRegion.clear();
        this.sortedRegions.clear();
    }

    /**
     * -2 means no region is known at that position.
     */
    public int getRealLodLevel(long position, DrawMode mode) {
        MapRegion map = this.readOnlyRegion.get(position);
        return map == null ? -2 : map.images.highestLod(mode);
    }

    public int getLodLevel(long position) {
        MapRegion map = this.readOnlyRegion.get(position);
        return map == null ? -2 : map.lastLod;
    }

    /**
     * Capacity is an estimate of 128 entries per region, so the list can still grow.
     */
    public LongList getSlimeChunks(GlobalMap.ViewedArea area) {
        LongList chunks = new LongArrayList(128 * this.sortedRegions.size());

        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                region.collectSlimeChunks(chunks);
            }
        });

        return chunks;
    }

    public LongList getSlimeChunks() {
        LongList chunks = new LongArrayList(128 * this.sortedRegions.size());

        this.sortedRegions.forEach(region -> region.collectSlimeChunks(chunks));

        return chunks;
    }

    /**
     * Counts regions inside the area that report themselves drawable.
     */
    public int countDrawArea(GlobalMap.ViewedArea area) {
        int count = 0;

        for (MapRegion region : this.sortedRegions) {
            if (area.isRegionInside(region.regionPos()) && region.isDrawable()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Regions are visited nearest-first, and each adds its draw objects for layers from minLayer
     * up, grouped by texture, into mapper.
     */
    public void draw(GlobalMap.ViewedArea area, int minLayer, Map<AllocatorTexture, List<MapRegion.DrawObject>> mapper) {
        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                region.render(minLayer, mapper);
            }
        });
    }

    public void collectTemperatureInfo(ObjIntConsumer<GridStorage> result) {
        this.sortedRegions.forEach(region -> {
            region.collectTemperatureInfo(result);
        });
    }

    /**
     * NaN stands for an unknown region, as null does for weather and -1 for age below.
     */
    public float getTemperatureForChunk(long chunk) {
        MapRegion region = this.readOnlyRegion.get(PosMath.chunkToRegion(chunk));
        return region == null ? Float.NaN : region.getTemperatureForChunk(chunk);
    }

    public void collectDownfallInfo(ObjIntConsumer<GridStorage> result) {
        this.sortedRegions.forEach(region -> {
            region.collectDownfallInfo(result);
        });
    }

    public float getDownfallForChunk(long chunk) {
        MapRegion region = this.readOnlyRegion.get(PosMath.chunkToRegion(chunk));
        return region == null ? Float.NaN : region.getChunkDownfall(chunk);
    }

    public void collectWeatherInfo(ObjIntConsumer<GridStorage> result) {
        this.sortedRegions.forEach(region -> {
            region.collectWeatherInfo(result);
        });
    }

    public Biome.Precipitation getWeatherForChunk(long chunk) {
        MapRegion region = this.readOnlyRegion.get(PosMath.chunkToRegion(chunk));
        return region == null ? null : region.getWeatherForChunk(chunk);
    }

    public void collectChunkAge(long time, ObjIntConsumer<GridStorage> result) {
        this.sortedRegions.forEach(region -> {
            region.collectChunkAge(time, result);
        });
    }

    public long getChunkAge(long chunk) {
        MapRegion region = this.readOnlyRegion.get(PosMath.chunkToRegion(chunk));
        return region == null ? -1 : region.getChunkAge(chunk);
    }

    public void collectChunkInfo(Predicate<ICacheHolder>[] checks, ObjIntConsumer<GridStorage> result) {
        this.sortedRegions.forEach(region -> {
            region.collectChunkInfo(checks, result);
        });
    }

    /**
     * One map is shared by all regions, so their counts merge; the area version below builds a
     * separate map per region and reports it with the region position.
     */
    public void countBlockEntities(Consumer<Map<BlockEntityType<?>, GlobalMap.BlockEntityCount>> result) {
        Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> map = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> {
            region.collectBlockEntities(map);
        });

        result.accept(map);
    }

    public void countBlockEntities(GlobalMap.ViewedArea area, ObjLongConsumer<Map<BlockEntityType<?>, GlobalMap.BlockEntityCount>> result) {
        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                Map<BlockEntityType<?>, GlobalMap.BlockEntityCount> map = new Object2ObjectLinkedOpenHashMap<>();
                region.collectBlockEntities(map);
                result.accept(map, region.regionPos());
            }
        });
    }

    public void fetchBiomes(Consumer<Object2LongMap<ResourceLocation>> result) {
        Object2LongLinkedOpenHashMap<ResourceLocation> location = new Object2LongLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> region.collectBiomes(location));

        result.accept(location);
    }

    public void fetch3DBiomes(Consumer<Object2LongMap<ResourceLocation>> result) {
        Object2LongLinkedOpenHashMap<ResourceLocation> location = new Object2LongLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> region.collect3DBiomes(location));

        result.accept(location);
    }

    public void fetchTags(Consumer<Object2ObjectMap<TagKey<Block>, long[]>> result) {
        Object2ObjectMap<TagKey<Block>, long[]> tags = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> region.collectTags(tags));

        result.accept(tags);
    }

    public void fetchStructures(Consumer<Map<ResourceLocation, List<StructureRef>>> reference) {
        Map<ResourceLocation, List<StructureRef>> references = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> region.collectStructures(references));

        reference.accept(references);
    }

    public void fetchStructures(GlobalMap.ViewedArea area, Consumer<Map<ResourceLocation, List<StructureRef>>> reference) {
        Map<ResourceLocation, List<StructureRef>> references = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                region.collectStructures(references);
            }
        });

        reference.accept(references);
    }

    /**
     * Entity lists of all regions are merged by type before each type is passed to output.
     */
    public void fetchEntities(BiConsumer<EntityType<?>, List<EntityData>> output) {
        Map<EntityType<?>, List<EntityData>> entities = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> {
            region.collectEntities(entities);
        });

        entities.forEach(output);
    }

    public void fetchEntities(GlobalMap.ViewedArea area, BiConsumer<EntityType<?>, List<EntityData>> output) {
        Map<EntityType<?>, List<EntityData>> entities = new Object2ObjectLinkedOpenHashMap<>();
        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                region.collectEntities(entities);
            }
        });

        entities.forEach(output);
    }

    public boolean hasEntities() {
        for (MapRegion entry : this.sortedRegions) {
            if (entry.hasEntities()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A fresh map per region collects the values the region reports; a later value for the same
     * type replaces an earlier one.
     */
    public void countEntities(GlobalMap.ViewedArea area, ObjLongConsumer<Object2IntMap<EntityType<?>>> output) {
        this.sortedRegions.forEach(region -> {
            if (area.isRegionInside(region.regionPos())) {
                Object2IntMap<EntityType<?>> result = new Object2IntLinkedOpenHashMap<>();
                region.collectEntities(result::put);

                output.accept(result, region.regionPos());
            }
        });
    }

    /**
     * With remove set, the position leaves both the previous and the current queue; otherwise it
     * moves from the previous queue to the current one. A prevLayer of -1 means there is no
     * previous queue, and rem removes only one occurrence.
     */
    private void loadTextures(long pos, int layer, int prevLayer, boolean remove) {
        if (remove) {
            if (prevLayer != -1) {
                textureQueue[prevLayer].remove(pos);
            }

            textureQueue[layer].remove(pos);
            return;
        }

        if (prevLayer != -1) {
            textureQueue[prevLayer].remove(pos);
        }

        textureQueue[layer].add(pos);
    }

    /**
     * Blocks the worker thread until fetchRegion completes the future; join rethrows a failure as
     * CompletionException.
     */
    private List<MapChunk> loadRegionData(MapRegion region, Executor executor) {
        CompletableFuture<List<MapChunk>> result = new CompletableFuture<>();
        ClientMapManger.INSTANCE.fetchRegion(dimension, region.regionPos(), false, result);

        return result.join();
    }

    /**
     * New regions start at their distance level when focused and at 4 otherwise. They are appended
     * to sortedRegions unsorted, and stay out of order until sort sees a new center.
     */
    private MapRegion create(long position) {
        MapRegion region = new MapRegion(position, focused ? getLodForDistance(center, position) : 4);
        this.sortedRegions.add(region);
        this.readOnlyRegion.put(position, region);

        return region;
    }

    /**
     * List of region positions guarded by locking on the list itself.
     */
    static public class PositionQueue {
        LongArrayList queue = new LongArrayList();

        public void add(long position) {
            synchronized (queue) {
                queue.add(position);
            }
        }

        public void remove(long position) {
            synchronized (queue) {
                queue.rem(position);
            }
        }

        /**
         * Takes the last element, the nearest after sorting; popLong throws on an empty list, so
         * callers check size first.
         */
        public long poll() {
            synchronized (queue) {
                return queue.popLong();
            }
        }

        public void sort(LongComparator sorter) {
            synchronized (queue) {
                queue.sort(sorter);
            }
        }

        /**
         * Read without the lock, so the value may already be stale when used.
         */
        public int size() {
            return queue.size();
        }

        /**
         * Total of queued positions over all levels.
         */
        public static int size(PositionQueue[] array) {
            int total = 0;
            for (int i = 0; i < array.length;) {
                total += array[i++].size();
            }

            return total;
        }

        public static PositionQueue[] create(int lods) {
            PositionQueue[] result = new PositionQueue[lods];

            for (int i = 0; i < lods; i++) {
                result[i] = new PositionQueue();
            }

            return result;
        }
    }
}
