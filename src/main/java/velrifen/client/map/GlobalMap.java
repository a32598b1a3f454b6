/*
 * Client-side world map hub that keeps one MapManager per dimension, feeds arriving chunk data
 * into them and answers map queries from the manager of the currently viewed dimension. Incoming
 * data enters through the store methods, which also patch a small cache of whole regions used for
 * per-chunk lookups and then notify an optional listener. Work runs on two kinds of threads: a
 * one-thread service runs change processing and mode re-uploads, guarded by the shared isChanging
 * flag, and a priority pool renders at medium priority for the main layers and low priority for
 * caves. tick drives uploads, fetching and the scheduling of background processing. ViewedArea
 * describes a rectangle of chunks for culling and grid drawing, and BlockEntityCount tallies block
 * entities.
 */
package velrifen.client.map;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.thread.NamedThreadFactory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;

import velrifen.ChunkVelrifen;
import velrifen.client.map.chunk.MapManager;
import velrifen.client.map.chunk.MapRegion;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.AllocatorTexture;
import velrifen.client.map.texture.LayerAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.client.map.utils.queues.PriorityExecutorPool;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.data.MapChunk;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.collections.UsageTracker;
import velrifen.common.utils.misc.PosMath;

public class GlobalMap {
    
    /**
     * Single shared instance; the constructor is private, so all map state lives here.
     */
    public static final GlobalMap INSTANCE = new GlobalMap();
    
    /**
     * Region cache keyed by a packed region position with no dimension in the key, which is why
     * setDimension empties it. An empty Optional marks a region whose fetch is still pending; a
     * present one holds 1024 chunks, 32 by 32, indexed by regionIndex. It keeps at most 15 regions
     * and drops one 30 seconds after its last access.
     */
    Cache<Long, Optional<MapChunk[]>> mouseCache = CacheBuilder.newBuilder().maximumSize(15).expireAfterAccess(Duration.ofSeconds(30)).build();
    
    /* Single threaded executor for background tasks */
    ThreadPoolExecutor service = (ThreadPoolExecutor) Executors.newFixedThreadPool(1, new NamedThreadFactory("Global Map Task Queue"));
    /* Priority Executor for the render tasks */
    PriorityExecutorPool renderer = new PriorityExecutorPool(Math.max(2, ChunkVelrifen.CPU_COUNT - 5), "Global Map Render Queue", 1, TimeUnit.SECONDS, true).enableTracker();
    /* Tasks for Rendering the Main Map Layers */
    Executor mapTasks = renderer.withMediumPriority("Normal Prio Tasks");
    /* Tasks for Rendering the Cave Map Layers */
    Executor caveTasks = renderer.withLowPriority("Cave Renderer Tasks");
    
    /**
     * Texture allocator shared by every dimension's manager; unload frees it once all managers are
     * cleared.
     */
    LayerAllocator allocator = new LayerAllocator();
    
    /**
     * Concurrent map because the service thread iterates the values in process while other callers
     * may add managers through getManager.
     */
    Map<ResourceKey<Level>, MapManager> dimensions = new ConcurrentHashMap<>();
    
    /**
     * Set before a task is queued on the service and cleared by that task; while it is set, tick
     * queues no further process task.
     */
    boolean isChanging = false;
    boolean rendering = false;

    /**
     * Draw mode in use for uploads and rendering; unload resets it to this default.
     */
    DrawMode current = DrawMode.BLOCK_DAY;
    ResourceKey<Level> dimension = Level.OVERWORLD;
    /**
     * Packed BlockPos of the player column with Y forced to 0, so only X and Z changes count as
     * movement.
     */
    long centerPos;

    Runnable listener;
    boolean loaded = false;

    /**
     * Dimensions whose bulk work is in progress; while the set is non-empty, tick schedules no
     * process pass for any dimension.
     */
    Set<ResourceKey<Level>> bulkProcess = ObjectSets.synchronize(new ObjectOpenHashSet<>());

    private GlobalMap(){ }

    /**
     * Hands the chunks to the dimension's manager first, then writes each one into the cached
     * region array at its regionIndex so fromPos sees the new data without a refetch. A region
     * that is absent or still pending is left alone; the pending fetch fills it when it completes.
     */
    public void storeChunksHalf(ResourceKey<Level> dimension, List<MapChunk.TimedMapChunk> chunks, long region){
        getManager(dimension).addRegionChunks(region, chunks);
        {
            Optional<MapChunk[]> data = mouseCache.getIfPresent(region);
            if(data != null && data.isPresent()){
                final List<MapChunk> result = new ObjectArrayList<>();
                int size = chunks.size();
                for(int i = 0; i < size; i++){
                    result.add(chunks.get(i).chunk());
                }
                MapChunk[] chunkArray = data.get();
                int count = result.size();
                for(int i = 0; i < count; i++){
                    MapChunk chunk = result.get(i);
                    chunkArray[chunk.regionIndex()] = chunk;
                }
            }
        }
        // Runs after both the manager and the cache are updated, so the listener observes the new
        // chunks.
        if(listener != null){
            listener.run();
        }
    }

    /**
     * Single-chunk form of storeChunksHalf; the cache is only patched when the chunk's region is
     * cached with data, not while its fetch is pending.
     */
    public void storeChunk(ResourceKey<Level> dimension, MapChunk.TimedMapChunk chunk){
        getManager(dimension).addChunk(chunk);
        {
            Optional<MapChunk[]> data = mouseCache.getIfPresent(chunk.regionFile());
            if(data != null && data.isPresent()){
                data.get()[chunk.regionIndex()] = chunk.chunk();
            }
        }
        if(listener != null){
            listener.run();
        }
    }

    /**
     * Loads a whole region into the manager, rendering it in the current draw mode on the
     * normal-priority executor.
     */
    public void storeChunks(ResourceKey<Level> dimension, ClientMapManger.LoadingRegion region){
        getManager(dimension).loadChunks(region, current, mapTasks);
        if(listener != null) {
            listener.run();
        }
    }

    /**
     * Creates managers lazily, so asking about an unseen dimension yields a new empty manager
     * rather than null.
     */
    private MapManager getManager(ResourceKey<Level> dimension){
        return dimensions.computeIfAbsent(dimension, MapManager::new);
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /**
     * A true value pauses background processing for the level, false resumes it; the same level
     * added twice is stored once.
     */
    public void markBulkProcessing(ResourceKey<Level> level, boolean paused) {
        if(paused){
            bulkProcess.add(level);
        }else{
            bulkProcess.remove(level);
        }
    }

    /**
     * The old manager is unfocused before the field changes and the new one focused after the
     * cache is emptied, because cached regions belong to the old dimension. Returns false and does
     * nothing when the dimension is unchanged.
     */
    public boolean setDimension(ResourceKey<Level> dimension){
        if(!this.dimension.equals(dimension)){
            getManager(this.dimension).setFocused(false, mapTasks, allocator);
            this.dimension = dimension;
            mouseCache.invalidateAll();
            getManager(this.dimension).setFocused(true, mapTasks, allocator);
            return true;
        }
        return false;
    }

    public DimensionType getType() {
        return getManager(dimension).getType();
    }

    /**
     * Ratio of the two dimensions' coordinate scales; with a scale of 8 for the origin and 1 for
     * the viewed one, positions are multiplied by 8. If either manager has no type yet, or both
     * keys are equal, the scale is 1.
     */
    public double calculatePositionScale(ResourceKey<Level> origin, ResourceKey<Level> currentlyViewed){
        if(Objects.equals(origin, currentlyViewed)){
            return 1;
        }
        DimensionType originalType = getManager(origin).getType();
        DimensionType viewedType = getManager(currentlyViewed).getType();

        return originalType != null && viewedType != null ? originalType.coordinateScale() / viewedType.coordinateScale() : 1.0;
    }

    /**
     * Sets the field directly instead of calling setDimension, so no manager is focused or
     * unfocused here.
     */
    public void onJoined(Player player) {
        this.dimension = player.level().dimension();
        this.centerPos = player.blockPosition().atY(0).asLong();
    }

    /**
     * Re-sorts the manager's work only when the block column changes; the chunk is found by
     * shifting, so block X -1 lands in chunk -1 and block 37 in chunk 2.
     */
    public void onMoved(int x, int z) {
        long pos = BlockPos.asLong(x, 0, z);
        if(centerPos != pos){
            centerPos = pos;
            getManager(dimension).sort(new ChunkPos(x >> 4, z >> 4), mapTasks, allocator);
        }
    }

    /**
     * Skipped when no player exists; otherwise every dimension's manager is told before the full
     * map screen.
     */
    public void onCacheInvalidated() {
        if(Minecraft.getInstance().player == null) return;
        this.dimensions.values().forEach(MapManager::onCacheInvaldiated);
        FullMapScreen.SCREEN.onCacheInvalidated();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DrawMode current() {
        return current;
    }

    public long blockPos(){
        return centerPos;
    }

    /**
     * Derived from the stored column, for example block (37, -5) gives chunk (2, -1).
     */
    public long chunkPos(){
        return ChunkPos.asLong(BlockPos.getX(centerPos) >> 4, BlockPos.getZ(centerPos) >> 4);
    }

    /**
     * Counts cached regions, at most 15, not bytes.
     */
    public long cacheMemory() {
        return mouseCache.size();
    }

    /**
     * Needs a player, since the starting chunk comes from the player's position. Each known
     * dimension gets its type and draw mode before loading starts, the loaded regions come back
     * through storeChunks, and only then is the current dimension focused.
     */
    public void loadStoredMap(Map<ResourceKey<Level>, DimensionType> knownDims) {
        ChunkPos pos = Minecraft.getInstance().player.chunkPosition();
        for(Map.Entry<ResourceKey<Level>, DimensionType> entry : knownDims.entrySet()) {
            ResourceKey<Level> level = entry.getKey();
            MapManager manager = getManager(level);
            manager.setDimType(entry.getValue());
            manager.setFocusedMode(current, caveTasks, allocator);
        }
        ClientMapManger.INSTANCE.loadInitialMaps(knownDims.keySet(), pos, this::storeChunks);
        getManager(this.dimension).setFocused(true, mapTasks, allocator);
    }

    /**
     * Takes block coordinates. On a first miss an empty placeholder is cached before the fetch, so
     * repeated calls while it loads request the region only once and return null until the
     * callback fills the array.
     */
    public MapChunk fromPos(int x, int z){
        long pos = PosMath.blockToRegion(x, z);
        //Get the map chunk, request the region if missing and return null
        //If the field is present but has no value, return null
        Optional<MapChunk[]> chunks = this.mouseCache.getIfPresent(pos);
        if(chunks == null){
            //Cache the request and load it
            chunks = Optional.empty();
            this.mouseCache.put(pos, chunks);
            CompletableFuture<List<MapChunk>> result = new CompletableFuture<>();
            ClientMapManger.INSTANCE.fetchRegion(dimension, pos, true, result);
            result.thenAccept((list) -> {
                MapChunk[] map = new MapChunk[1024];
                list.forEach((chunk) -> {
                    map[chunk.regionIndex()] = chunk;
                });
                this.mouseCache.put(pos, Optional.of(map));
            });
        }
        MapChunk[] array = chunks.orElse(null);
        return array == null ? null : array[PosMath.chunkBlockInRegion(x, z)];
    }

    /**
     * Same function as {@link GlobalMap#fromPos} but returns a Future to retrieve the value
     * <br>Requests the region if it is not cached.
     * @return Future of MapChunk to later retrieve the chunk data
     */
    public CompletableFuture<MapChunk> getChunk(int x, int z) {
        // Unlike fromPos this stores no placeholder and fetches again even when a fetch is already
        // pending; the completed array replaces any cached entry.
        long pos = PosMath.blockToRegion(x, z);
        Optional<MapChunk[]> chunks = this.mouseCache.getIfPresent(pos);
        if(chunks == null || !chunks.isPresent()){
            CompletableFuture<List<MapChunk>> mapResult = new CompletableFuture<>();
            ClientMapManger.INSTANCE.fetchRegion(dimension, pos, true, mapResult);
            return mapResult.thenApply((list) -> {
                MapChunk[] map = new MapChunk[1024];
                list.forEach((chunk) -> {
                    map[chunk.regionIndex()] = chunk;
                });
                this.mouseCache.put(pos, Optional.of(map));
                return map[PosMath.chunkBlockInRegion(x, z)];
            });
        }
        return CompletableFuture.completedFuture(chunks.get()[PosMath.chunkBlockInRegion(x, z)]);
    }

    public void saveMaps(ResourceKey<Level> dimension, long chunkPos, long gameTick, Map<DrawMode, NativeImage[]> images, LongList toUpload) {
        ClientMapManger.INSTANCE.storeChunkImage(dimension, chunkPos, gameTick, images, toUpload);
    }

    //Unload the maps
    public void unload() {
        // Managers are cleared before being dropped and the allocator is freed last, after nothing
        // refers to its textures; dimension, center and the region cache are left as they are.
        this.dimensions.values().forEach(MapManager::clear);
        this.dimensions.clear();
        this.allocator.free();
        this.current = DrawMode.BLOCK_DAY;
    }

    /**
     * Flags the change before queueing reupload so tick schedules no process pass until reupload
     * has finished, then switches every dimension's manager to the new mode using the low-priority
     * executor. Returns false when the mode is unchanged.
     */
    public boolean setMode(DrawMode type) {
        if(this.current != type){
            this.current = type;
            this.isChanging = true;
            this.service.execute(this::reupload);
            for(MapManager manager : this.dimensions.values()){
                manager.setFocusedMode(type, caveTasks, allocator);
            }
            return true;
        }
        return false;
    }

    public UsageTracker.LongSummary getSummary() {
        return renderer.getTracker().summary();
    }

    /**
     * Runs on every call: advances the render pool, lets each dimension upload finished work in
     * the current mode and keep fetching, then queues one process pass if none is pending and no
     * dimension is in bulk processing.
     */
    public void tick(long tick) {
        renderer.tick();
        for(MapManager manager : dimensions.values()){
            manager.upload(current, allocator);
            manager.ensureFetching(mapTasks);
        }
        if(!isChanging && bulkProcess.isEmpty()){
            isChanging = true;
            service.execute(this::process);
        }
    }

    /**
     * Like all the query methods that follow, this reads from the manager of the current
     * dimension.
     */
    public LongList getSlimeChunks() {
        return this.getManager(this.dimension).getSlimeChunks();
    }

    public LongList getSlimeChunks(ViewedArea area) {
        return this.getManager(this.dimension).getSlimeChunks(area);
    }
    
    public int queueSize(){
        return this.getManager(this.dimension).queueSize();
    }
    
    public int drawSize(){
        return this.getManager(this.dimension).drawSize();
    }
    
    public int renderSize() {
        return this.getManager(this.dimension).renderSize();
    }
    
    public int uploadSize(){
        return this.getManager(this.dimension).uploadSize();
    }

    public void count(int[] data){
        this.getManager(this.dimension).count(data);
    }
    
    public int countDrawnArea(ViewedArea area) {
        return this.getManager(this.dimension).countDrawArea(area);
    }

    public void draw(ViewedArea area, int minLayer, Map<AllocatorTexture, List<MapRegion.DrawObject>> mapper) {
        this.getManager(this.dimension).draw(area, minLayer, mapper);
    }
    
    public void collectDownfallInfo(ObjIntConsumer<GridStorage> result){
        this.getManager(this.dimension).collectDownfallInfo(result);
    }

    public float getDownfallForChunk(long chunk) {
        return this.getManager(this.dimension).getDownfallForChunk(chunk);
    }

    public void collectTemperatureInfo(ObjIntConsumer<GridStorage> result){
        this.getManager(this.dimension).collectTemperatureInfo(result);
    }

    public float getTemperatureForChunk(long chunk) {
        return this.getManager(this.dimension).getTemperatureForChunk(chunk);
    }

    public void collectWeatherInfo(ObjIntConsumer<GridStorage> result){
        this.getManager(this.dimension).collectWeatherInfo(result);
    }

    public Biome.Precipitation getWeatherForChunk(long chunk) {
        return this.getManager(this.dimension).getWeatherForChunk(chunk);
    }

    public void collectChunkAges(long time, ObjIntConsumer<GridStorage> result){
        this.getManager(this.dimension).collectChunkAge(time, result);
    }

    public long getChunkAge(long chunk) {
        return this.getManager(this.dimension).getChunkAge(chunk);
    }

    public void collectChunkInfo(Predicate<ICacheHolder>[] checks, ObjIntConsumer<GridStorage> result) {
        this.getManager(this.dimension).collectChunkInfo(checks, result);
    }

    public long countChunks() {
        return this.getManager(this.dimension).countChunks();
    }

    public void fetchEntities(BiConsumer<EntityType<?>, List<EntityData>> output){
        this.getManager(this.dimension).fetchEntities(output);
    }

    public void fetchEntities(ViewedArea area, BiConsumer<EntityType<?>, List<EntityData>> output) {
        this.getManager(this.dimension).fetchEntities(area, output);
    }

    public boolean hasEntities() {
        return this.getManager(this.dimension).hasEntities();
    }

    public void countEntities(ViewedArea area, ObjLongConsumer<Object2IntMap<EntityType<?>>> output){
        this.getManager(this.dimension).countEntities(area, output);
    }

    /**
     * Gathers the per-position entity counts into an insertion-ordered map, keeping the order in
     * which the manager reports positions; a position reported twice keeps the later counts.
     */
    public Long2ObjectMap<Object2IntMap<EntityType<?>>> fetchEntities(ViewedArea area) {
        final Long2ObjectMap<Object2IntMap<EntityType<?>>> result = new Long2ObjectLinkedOpenHashMap<>();
        this.getManager(this.dimension).countEntities(area, (map, pos) -> result.put(pos, map));
        return result;
    }

    public void fetchStructures(Consumer<Map<ResourceLocation, List<StructureRef>>> structures) {
        this.getManager(this.dimension).fetchStructures(structures);
    }

    public void fetchStructures(ViewedArea area, Consumer<Map<ResourceLocation, List<StructureRef>>> structures){
        this.getManager(this.dimension).fetchStructures(area, structures);
    }

    public void fetchBiomes(Consumer<Object2LongMap<ResourceLocation>> result){
        this.getManager(this.dimension).fetchBiomes(result);
    }

    public void fetch3DBiomes(Consumer<Object2LongMap<ResourceLocation>> result){
        this.getManager(this.dimension).fetch3DBiomes(result);
    }

    public void fetchTags(Consumer<Object2ObjectMap<TagKey<Block>, long[]>> result){
        this.getManager(this.dimension).fetchTags(result);
    }

    public void countBlockEntities(Consumer<Map<BlockEntityType<?>, BlockEntityCount>> entities){
        this.getManager(this.dimension).countBlockEntities(entities);
    }

    public void countBlockEntities(ViewedArea area, ObjLongConsumer<Map<BlockEntityType<?>, BlockEntityCount>> blockEntities){
        this.getManager(this.dimension).countBlockEntities(area, blockEntities);
    }

    public int getRealLodLevel(long position) {
        return this.getManager(this.dimension).getRealLodLevel(position, current);
    }

    public int getLodLevel(long position) {
        return this.getManager(this.dimension).getLodLevel(position);
    }

    /**
     * Runs on the service thread after setMode and clears the flag that setMode raised.
     */
    private void reupload() {
        this.getManager(this.dimension).uploadType();
        this.isChanging = false;
    }

    /**
     * Queues redraws of every chunk of the current dimension and clears isChanging on the calling
     * thread.
     */
    public void redraw() {
        this.getManager(this.dimension).redrawAll(mapTasks);
        this.isChanging = false;
    }

    public void redrawChunk(long position){
        this.getManager(this.dimension).redrawChunk(mapTasks, position);
    }

    public void redrawRegion(long position){
        this.getManager(this.dimension).redrawRegion(mapTasks, position);
    }

    public void deleteChunk(long position) {
        this.getManager(this.dimension).deleteChunk(position);
    }

    public void deleteRegion(long position) {
        this.getManager(this.dimension).deleteRegion(position, allocator);
    }

    /**
     * Runs on the service thread and processes every dimension, not only the viewed one, before
     * allowing tick to schedule the next pass.
     */
    private void process() {
        for(MapManager manager : dimensions.values()){
            manager.processChanges(mapTasks, caveTasks);
        }
        this.isChanging = false;
    }
    
    /**
     * Rectangle in chunk coordinates with inclusive bounds: block positions are shifted right by 4
     * and region positions left by 5 before comparing.
     */
    public record ViewedArea(int minX, int minZ, int maxX, int maxZ, int width, int height){

        /**
         * Bounds sit at the int limits so the containment checks accept ordinary positions.
         */
        public static final ViewedArea INFINITE = new ViewedArea(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

        /**
         * The maximum is min plus size, so minX 0 with width 10 gives maxX 10, covering 11 chunks.
         */
        public ViewedArea(int minX, int minZ, int width, int height){
            this(minX, minZ, minX + width, minZ + height, width, height);
        }

        /**
         * The packed region position is turned into the chunk coordinates of the region's first
         * chunk.
         */
        public boolean isRegionInside(long position){
            return this.isRegionInside(ChunkPos.getX(position) << 5, ChunkPos.getZ(position) << 5);
        }

        /**
         * Overlap test for the 32 chunks a region spans; a region starting at chunk 32 spans 32 to
         * 63 and overlaps an area from 40 to 50.
         */
        public boolean isRegionInside(int chunkX, int chunkZ){
            return chunkX <= maxX && chunkX + 31 >= minX && chunkZ <= maxZ && chunkZ + 31 >= minZ;
        }

        /**
         * Block coordinates become chunk coordinates before the inclusive comparison.
         */
        public boolean isBlockInside(long blockPos){
            int x = BlockPos.getX(blockPos) >> 4;
            int z = BlockPos.getZ(blockPos) >> 4;
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
        
        public boolean isBlockInside(BlockPos pos){
            int x = pos.getX() >> 4;
            int z = pos.getZ() >> 4;
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Middle chunk plus 16, shifted by 5, rounds to the nearest region index: minX 0 with
         * width 64 gives (0 + 32 + 16) >> 5 = 1.
         */
        public int centerX() {
            return (this.minX() + (this.width() >> 1) + 16) >> 5;
        }

        public int centerZ() {
            return (this.minZ() + (this.height() >> 1) + 16) >> 5;
        }

        /**
         * Whole regions only, so a width of 63 chunks gives 1.
         */
        public int regionWidth(){
            return this.width() >> 5;
        }

        public int regionHeight(){
            return this.height() >> 5;
        }

        /**
         * Floors toward negative infinity, so -5 becomes -32 and 40 becomes 32.
         */
        private int roundDown(int value){
            return Mth.floor(value / 32.0) << 5;
        }

        /**
         * Ceils to the next multiple of 32, so -5 becomes 0 and 70 becomes 96.
         */
        private int roundUp(int value){
            return Mth.ceil(value / 32.0) << 5;
        }

        /**
         * Emits grid lines as thin rectangles in block coordinates, chunk values shifted left by
         * 4, with offset as the line thickness. In region mode lines sit on each 32-chunk boundary
         * from one region before the rounded bounds to one after; with minX 40 and maxX 70 the
         * vertical lines fall at chunks 0, 32, 64, 96 and 128. In chunk mode each chunk column
         * gets a line and rows run one past each side.
         */
        public void iterateGrid(float offset, boolean region, PositionConsumer grid){
            if(region) {
                int xMin = this.roundDown(this.minX);
                int zMin = this.roundDown(this.minZ);
                int xMax = this.roundUp(this.maxX);
                int zMax = this.roundUp(this.maxZ);
                for (int x = xMin - 32, xEnd = xMax + 32; x <= xEnd; x += 32) {
                    grid.accept(x << 4, zMin << 4, (x << 4) + offset, zMax << 4);
                }
                for (int z = zMin - 32, zEnd = zMax + 32; z <= zEnd; z += 32) {
                    grid.accept(xMin << 4, z << 4, xMax << 4, (z << 4) + offset);
                }
            } else{
                for(int x = this.minX, xEnd = this.maxX; x <= xEnd; x++){
                    grid.accept(x << 4, minZ << 4, (x << 4) + offset, maxZ << 4);
                }
                for(int z = this.minZ - 1, zEnd = this.maxZ +1; z <= zEnd; z++){
                    grid.accept(minX << 4, z << 4, maxX << 4, (z << 4) + offset);
                }
            }
        }

        /**
         * Rounds steps up to a power of two and keeps regions whose coordinates are both multiples
         * of it: steps 3 becomes mask 3, keeping every fourth region on each axis, while steps 1
         * gives mask 0 and keeps all. The scan starts at the region holding minX and minZ and
         * covers regionWidth plus one columns.
         */
        public LongList iterateSteppedRegions(int steps){
            steps = HashCommon.nextPowerOfTwo(steps)-1;
            int centerX = this.minX() >> 5;
            int centerZ = this.minZ() >> 5;
            LongList list = new LongArrayList();
            int lastX = this.regionWidth();
            for(int x = 0; x <= lastX; x++){
                int lastZ = this.regionHeight();
                for(int z = 0; z <= lastZ; z++){
                    int xOff = x + centerX;
                    int zOff = z + centerZ;
                    if((xOff & steps) == 0 && (zOff & steps) == 0) {
                        list.add(ChunkPos.asLong(xOff, zOff));
                    }
                }
            }
            return list;
        }

        /**
         * Starts one region before the minimum and ends at the region holding the maximum: minX 40
         * and maxX 70 give regions 0, 1 and 2.
         */
        public LongList iterateRegions(){
            LongList list = new LongArrayList();
            for(int x = (this.minX >> 5) - 1, endX = (this.maxX >> 5) + 1; x < endX; x++){
                for(int z = (this.minZ >> 5) - 1, endZ = (this.maxZ >> 5) + 1; z < endZ; z++){
                    list.add(ChunkPos.asLong(x, z));
                }
            }
            return list;
        }
        
        public interface PositionConsumer{

            /**
             * Receives the two opposite corners of a rectangle.
             */
            void accept(float x, float z, float x1, float z1);
            
        }
    }

    /**
     * Running tally of one block entity type: the first non-null block seen is kept, and the total
     * grows with each contribution.
     */
    public static class BlockEntityCount{

        Block block;
        long total;

        /**
         * Adds one per position in the list; the block is set only if none is stored yet.
         */
        public void add(Pair<Block, IntList> data){
            if(block == null){
                block = data.first();
            }
            total += data.second().size();
        }

        /**
         * Combines another tally, keeping this one's block when it already has one.
         */
        public void merge(BlockEntityCount merge){
            if(block == null){
                block = merge.getBlock();
            }
            total += merge.getTotal();
        }

        public Block getBlock() {
            return block;
        }

        public long getTotal() {
            return total;
        }
    }
}
