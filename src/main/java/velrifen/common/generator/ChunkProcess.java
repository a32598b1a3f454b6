/*
 * Runs one chunk pregeneration task on a single server level. The constructor hooks into the
 * level's chunk cache, ticket manager, light task queue, region file cache and POI storage; unless
 * the config disables it, it also replaces the POI storage with a concurrent map. init turns a map
 * of region keys to chunk bitsets into ChunkEntry tasks, drops entries whose init reports them as
 * skippable, and sorts the rest so the nearest region is on top of the stack. drainIntoQueue hands
 * entries to a GeneratorQueue. startTask and finishTickets add and remove the tickets that make
 * chunks generate. onTick trims POI data and open region files, and onTaskFinished or interrupt
 * undoes the level-wide changes.
 */
package velrifen.common.generator;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrays;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;

import velrifen.ChunkVelrifen;
import velrifen.PregenConfig;
import velrifen.base.mixins.common.server.ChunkMapAccessorMixin;
import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.base.mixins.common.storage.ChunkLoaderMixin;
import velrifen.base.mixins.common.storage.IOWorkerMixin;
import velrifen.base.mixins.common.storage.RegionFileCacheMixin;
import velrifen.base.mixins.common.storage.RegionSectionCacheMixin;
import velrifen.base.mixins.common.storage.ServerChunkProviderMixin;
import velrifen.base.mixins.common.storage.TicketManagerMixin;
import velrifen.client.map.GlobalMap;
import velrifen.common.base.GenTaskStorage;
import velrifen.common.base.IInteruptable;
import velrifen.common.base.PregenEvent;
import velrifen.common.base.PregenTaskEvent;
import velrifen.common.base.TaskStorage;
import velrifen.common.manager.IProcess;
import velrifen.common.utils.chunkmap.BulkChunkTaskDispatcher;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;
import velrifen.common.utils.misc.PosMath;
import velrifen.common.utils.misc.TrackedRegionFile;

public class ChunkProcess implements IInteruptable
{

    /**
     * No-op task sent inside the light sorter release messages in finishTickets.
     */
    public static final Runnable     EMPTY        = () -> {
    };
    public static final BooleanSupplier FALSE        = () -> false;
    /**
     * Tickets carry their own ChunkPos and are ordered by its packed long, so each chunk gets a
     * separate ticket. removeTicket matches it only with the same position and level.
     */
    private static final TicketType<ChunkPos>    PREGEN_TICKET = TicketType.create("chunkpregen", Comparator.comparingLong(ChunkPos::toLong));
    private              GenerationType          genType;
    /**
     * Used as a stack whose top is the next entry to run. Wrapping a typed empty array keeps the
     * backing array a ChunkEntry[], and init and isValidating rely on that when they cast
     * elements().
     */
    private              ObjectArrayList<ChunkEntry> tasks         = ObjectArrayList.wrap(new ChunkEntry[]{});
    private              ServerLevel               world;
    private              ServerChunkCache          provider;
    private              ChunkMap                  manager;
    private              DistanceManager           ticketing;
    private              Path                         regionFolder;
    private              GenTaskStorage.ExecutionMemory memory;
    private              RegionStorageInfo            info;
    private              Long2ObjectLinkedOpenHashMap<RegionFile> cache;
    private              ProcessorHandle<ChunkTaskPriorityQueueSorter.Release> lightTasks;
    private              Long2ObjectMap<Optional<PoiSection>> pointsOfInterest;
    /**
     * Spawn position in chunk coordinates, used by isSpawn.
     */
    int spawnX;
    int spawnZ;
    String taskName;
    UUID   taskId;
    /**
     * Sum of getTotalSize over every entry kept by init; it is never reduced afterwards.
     */
    private       long    totalChunks   = 0;
    private       boolean throwEvents   = false;
    /**
     * When true, the POI storage is left untouched: it is not replaced, trimmed in onTick or
     * restored in onTaskFinished.
     */
    private       boolean disableMemoryLeak;
    /**
     * Paired with validationTotal in getValidationProgress.
     */
    protected AtomicLong validationProgress = new AtomicLong();
    /**
     * Sum of entry sizes for which init started an accurate scan; it stays 0 when the generation
     * type needs no scan.
     */
    private long validationTotal;

    public ChunkProcess(ServerLevel world, GenerationType type)
    {
        this.world = world;
        this.genType = type;
        BlockPos pos = world.getSharedSpawnPos();
        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and
        // block 31 to chunk 1.
        this.spawnX = pos.getX() >> 4;
        this.spawnZ = pos.getZ() >> 4;
        this.provider = world.getChunkSource();
        this.manager = this.provider.chunkMap;
        // The bulk dispatcher is switched on only when the config asks for it. onTaskFinished
        // switches it off whether or not it was enabled here.
        if(PregenConfig.INSTANCE.aggressiveScheduler.get()&&this.manager instanceof ChunkMapAccessorMixin m&&m.getBulkDispatcher() instanceof BulkChunkTaskDispatcher b)
        {
            b.setState(true);
        }
        this.ticketing = ((ServerChunkProviderMixin)this.provider).getTicketManager();
        // Storage info that getFile passes to every TrackedRegionFile it opens.
        this.info = new RegionStorageInfo(((MinecraftServerMixin)world.getServer()).getCurrentSave().getLevelId(), world.dimension(), "chunk");
        this.regionFolder = DimensionType.getStorageFolder(world.dimension(), world.getServer().getWorldPath(LevelResource.ROOT).getParent()).resolve("region");

        // A failure to create the folder is only printed; hasRegionFile and getFile then just find
        // no files.
        if(Files.notExists(regionFolder))
        {
            try
            {
                Files.createDirectories(this.regionFolder);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        this.disableMemoryLeak = PregenConfig.INSTANCE.disableMemoryLeakFix.get();
        this.lightTasks = ((TicketManagerMixin)ticketing).getLightTasks();
        cache = getCache(provider);
        // The POI manager's section map; it is swapped out below so onTick can trim it while other
        // threads use it.
        var map = ((RegionSectionCacheMixin)provider.getPoiManager()).getStorage();
        if(disableMemoryLeak)
        {
            pointsOfInterest = map;
        }
        else
        {
            this.pointsOfInterest = Long2ObjectConcurrentOpenHashMap.copyOrSelf(map);
            // A converted map is installed back into the POI manager only if the storage is not
            // already the concurrent type. This way the manager and onTick work on the same map.
            if(!(map instanceof Long2ObjectConcurrentOpenHashMap))
                ((RegionSectionCacheMixin)provider.getPoiManager()).setStorage(pointsOfInterest);
        }
    }

    /**
     * Must run before any other task method, since it fills the task stack and loads the execution
     * memory. Note that it removes skipped keys from the caller's chunks map.
     */
    public void init(Long2ObjectMap<BitSet> chunks, ChunkPos center, String name, UUID id, boolean throwEvents, IProcess.PrepareProgress initprogress)
    {
        // With a dead progress tracker nothing is set up, the task list stays empty and isDone
        // reports true.
        if(!initprogress.isAlive()) return;
        this.taskName = name;
        this.taskId = id;
        this.throwEvents = throwEvents;
        this.memory = TaskStorage.getGenStorage().getMemory(this.taskName);
        initprogress.growMax(chunks.size());
        this.tasks.ensureCapacity(chunks.size());
        // Closes every cached region file, so the RegionProvider below reads the files from disk.
        this.clearFiles();
        RegionProvider region = new RegionProvider(this);
        // Without events the predicate stays null, and ChunkEntry.init receives null.
        LongPredicate tester = null;
        if(throwEvents)
        {
            PregenEvent.Check check = new PregenEvent.Check(world, this.taskName, this.taskId);
            NeoForge.EVENT_BUS.post(check);
            tester = check.getPredicate();
        }
        LongSet skip = new LongOpenHashSet();
        for(Long2ObjectMap.Entry<BitSet> entry : Long2ObjectMaps.fastIterable(chunks))
        {
            initprogress.growValue(1);
            // Keys are region coordinates; shifting by 5 gives the region's first chunk, so region
            // (2,-1) becomes chunk (64,-32).
            ChunkEntry c = new ChunkEntry(this, new ChunkPos(ChunkPos.getX(entry.getLongKey())<<5,ChunkPos.getZ(entry.getLongKey())<<5), entry.getValue());
            // A true result means the entry has nothing to do. It is not queued and its key is
            // removed from chunks below, so the TaskCreated event only lists real work.
            if(c.init(region, throwEvents, tester))
            {
                skip.add(entry.getLongKey());
                continue;
            }
            this.tasks.add(c);
            this.totalChunks += c.getTotalSize();
        }
        chunks.keySet().removeAll(skip);
        NeoForge.EVENT_BUS.post(new PregenEvent.TaskCreated(world, this.taskName, this.taskId, chunks));
        // Sorts by descending distance, so the farthest entry sits at index 0 and the nearest at
        // the end, which top() and pop() read first. For distances 5, 1 and 9 the order becomes 9,
        // 5, 1.
        ObjectArrays.parallelQuickSort(this.tasks.elements(), 0, this.tasks.size(), (o1, o2) -> Long.compare(o2.getDistanceToCenter(center), o1.getDistanceToCenter(center)));
        if(genType.requiresAccurateScan())
        {
            ChunkEntry[] entries = tasks.elements();
            // Walks from the end so scans start on the nearest regions first.
            for(int i = tasks.size()-1;i>=0;i--)
            {
                this.validationTotal+=entries[i].getTotalSize();
                entries[i].checkAccuratly(ChunkVelrifen.CHUNK_PROCESS_QUEUE);
            }
        }
        if(this.world.getServer().isSingleplayer())
            GlobalMap.INSTANCE.markBulkProcessing(this.world.dimension(), true);
    }

    /**
     * Releases the level-wide state taken by the constructor and init: the map marker, the bulk
     * dispatcher and the replaced POI storage.
     */
    public void onTaskFinished()
    {
        if(this.world.getServer().isSingleplayer())
            GlobalMap.INSTANCE.markBulkProcessing(this.world.dimension(), false);
        NeoForge.EVENT_BUS.post(new PregenTaskEvent.Stopped(this.taskId));
        if(manager instanceof ChunkMapAccessorMixin m&&m.getBulkDispatcher() instanceof BulkChunkTaskDispatcher b)
        {
            b.setState(false);
        }
        if(disableMemoryLeak) return;
        // Hands the POI manager the concurrent map's getSyncer result in place of the concurrent
        // map itself.
        if(pointsOfInterest instanceof Long2ObjectConcurrentOpenHashMap)
            ((RegionSectionCacheMixin)provider.getPoiManager()).setStorage(((Long2ObjectConcurrentOpenHashMap<Optional<PoiSection>>)pointsOfInterest).getSyncer());
    }

    /**
     * Interrupts every remaining entry, then finishes the task as onTaskFinished does; clearTasks,
     * by contrast, leaves the level-wide state in place.
     */
    public void interrupt()
    {

        int m = this.tasks.size();
        for(int i =0 ;i<m;i++)
        {
            this.tasks.get(i).interrupt();
        }
        this.tasks.clear();
        this.onTaskFinished();
    }

    public void onTick()
    {
        // Runs once every 80 game ticks.
        if(world.getGameTime()%80==0)
        {
            int maxPois = PregenConfig.INSTANCE.poiLimit.get();
            if(!disableMemoryLeak && this.pointsOfInterest.size() > maxPois)
            {
                long start = System.currentTimeMillis();
                PoiManager poi = provider.getPoiManager();
                LongSet result = new LongLinkedOpenHashSet();
                LongIterator iter = pointsOfInterest.keySet().iterator();
                // Flushes POI sections to disk until enough keys are collected to bring the map
                // down to the limit, but stops after about 10 ms. With 1200 entries and a limit of
                // 1000 it collects at most 200 keys per run.
                while(iter.hasNext()&&pointsOfInterest.size() - result.size() > maxPois&&System.currentTimeMillis()-start<10)
                {
                    long pos = iter.nextLong();
                    poi.flush(SectionPos.of(pos).chunk());
                    result.add(pos);
                }
                // Keys are removed only after the loop so the key iterator is not changed while in
                // use.
                this.pointsOfInterest.keySet().removeAll(result);
            }
            // getFile moves each used file to the front, so removeLast closes the least recently
            // used one. Errors while closing are ignored, and the file is dropped from the cache
            // anyway.
            while(cache.size()>50)
            {
                try
                {
                    cache.removeLast().close();
                }
                catch (Exception e) {

                }
            }
        }
    }

    /**
     * True while any remaining entry is still running its accurate scan; false when no entries are
     * left.
     */
    public boolean isValidating()
    {
        if(this.tasks.isEmpty())
            return false;
        ChunkEntry[] entries = tasks.elements();
        for(int i = tasks.size()-1;i>=0;i--)
        {
            if(entries[i].isValidating())
                return true;
        }
        return false;
    }

    /**
     * Returns an array of two values: scanned so far, then the total scan size.
     */
    public long[] getValidationProgress()
    {
        return new long[]{this.validationProgress.get(), this.validationTotal};
    }

    public int getPointsOfInterest()
    {
        return pointsOfInterest.size();
    }

    /**
     * Pops entries nearest-first while the queue accepts them. An entry the queue refuses stays on
     * top and is offered again on the next call.
     */
    public void drainIntoQueue(GeneratorQueue queue)
    {
        if(this.tasks.isEmpty()) return;
        while(tasks.size()>0&&queue.enqueue(this.tasks.top()))
            this.tasks.pop();
    }

    /**
     * Interrupts and drops every entry but, unlike interrupt, does not call onTaskFinished.
     */
    public void clearTasks()
    {
        while(!this.tasks.isEmpty())
            this.tasks.pop().interrupt();
    }

    /**
     * adder must be at least as long as chunks; slot i receives the future for chunks[i]. Every
     * ticket is added first, and the holders are looked up only after flipChunks.
     */
    public void startTask(long[] chunks, ChunkStatus requestedStatus, CompletableFuture<ChunkResult<ChunkAccess>>[] adder)
    {
        int finalStatus = ChunkLevel.byStatus(requestedStatus);
        int m = chunks.length;
        for(int i =0 ;i<m;i++)
        {
            ChunkPos pos = new ChunkPos(chunks[i]);
            ticketing.addTicket(PREGEN_TICKET, pos, finalStatus, pos);
        }
        this.flipChunks();
        m = chunks.length;
        ChunkHolder chunkholder;
        for(int i =0; i <m; i++)
        {
            chunkholder = this.getHolder(this.provider, chunks[i]);
            // A lower ticket level is stronger, so a holder whose level is still above the
            // requested one did not get the ticket.
            if(chunkholder == null || chunkholder.getTicketLevel()>finalStatus)
            {
                throw new IllegalStateException("No chunk holder after ticket has been added");
            }
            adder[i] = chunkholder.scheduleChunkGenerationTask(requestedStatus, this.manager);
        }
    }

    /**
     * Level 33 is the full-chunk level, so radius 2 gives level 31. Tickets then spread so that
     * chunks up to 2 away also reach full status, while the chunk itself is always asked for as
     * FULL.
     */
    public void startTask(long[] chunks, int radius, CompletableFuture<ChunkResult<ChunkAccess>>[] adder)
    {
        int finalStatus = 33-radius;
        int m = chunks.length;
        for(int i =0 ;i<m;i++)
        {
            ChunkPos pos = new ChunkPos(chunks[i]);
            ticketing.addTicket(PREGEN_TICKET, pos, finalStatus, pos);
        }
        this.flipChunks();
        m = chunks.length;
        ChunkHolder chunkholder;
        for(int i =0; i <m; i++)
        {
            chunkholder = this.getHolder(this.provider, chunks[i]);
            if(chunkholder == null || chunkholder.getTicketLevel()>finalStatus)
            {
                throw new IllegalStateException("No chunk holder after ticket has been added");
            }
            adder[i] = chunkholder.scheduleChunkGenerationTask(ChunkStatus.FULL, this.manager);
        }
    }

    /**
     * Undoes startTask for chunks in [start, end) and must be given the same status, or
     * removeTicket will not match the ticket. Light data is released only for FULL, or when the
     * generation type has no sub task.
     */
    public void finishTickets(long[] chunks, int start, int end, ChunkStatus statusToRemove)
    {
        int status = ChunkLevel.byStatus(statusToRemove);
        boolean light = statusToRemove==ChunkStatus.FULL||!this.genType.hasSubTask();
        int m = end;
        for(int i = start;i<m;i++)
        {
            ChunkPos pos = new ChunkPos(chunks[i]);
            this.ticketing.removeTicket(PREGEN_TICKET, pos, status, pos);
            if(light)
                this.getProvider().getLightEngine().retainData(pos, false);

            // Each chunk also gets a release message on the light task queue, whether or not its
            // light data was released.
            lightTasks.tell(ChunkTaskPriorityQueueSorter.release(EMPTY, chunks[i], false));

        }
    }

    /**
     * Radius counterpart of the other finishTickets: it removes tickets at level 33 minus radius
     * and always releases light data.
     */
    public void finishTickets(long[] chunks, int start, int end, int radius)
    {
        int status = 33-radius;
        int m = end;
        for(int i = start;i<m;i++)
        {
            ChunkPos pos = new ChunkPos(chunks[i]);
            this.ticketing.removeTicket(PREGEN_TICKET, pos, status, pos);
            this.getProvider().getLightEngine().retainData(pos, false);

            lightTasks.tell(ChunkTaskPriorityQueueSorter.release(EMPTY, chunks[i], false));

        }
    }

    /**
     * Sits between adding tickets and looking up holders in startTask, which expects the holders
     * to exist once it returns.
     */
    private void flipChunks()
    {
        ((ServerChunkProviderMixin)this.provider).syncChunkUpdates();
    }

    /**
     * The server's open chunk region files of this level, kept in use order.
     */
    public static Long2ObjectLinkedOpenHashMap<RegionFile> getCache(ServerChunkCache provider)
    {
        // Reaches through the chunk map's IO worker to the region file storage.
        return ((RegionFileCacheMixin)((IOWorkerMixin)((ChunkLoaderMixin)provider.chunkMap).getWorker()).getStorage()).getRegionCache();
    }

    public boolean containsChunk(ServerChunkCache provider, final long value)
    {
        return this.getHolder(provider, value)!=null;
    }

    public static ChunkHolder getHolder(ServerChunkCache provider, final long key)
    {
        return ((ServerChunkProviderMixin)provider).getChunkIfPresent(key);
    }

    public boolean isDone()
    {
        return this.tasks.isEmpty();
    }

    public boolean isThrowingEvents()
    {
        return this.throwEvents;
    }

    public GenerationType getTaskType()
    {
        return this.genType;
    }

    public ServerChunkCache getProvider()
    {
        return this.provider;
    }

    public int getLoadedChunks()
    {
        return this.manager.size();
    }

    public long getTotalChunks()
    {
        return this.totalChunks;
    }

    public int getActiveRegionFiles()
    {
        return this.cache==null?0:this.cache.size();
    }

    public GenTaskStorage.ExecutionMemory getMemory()
    {
        return this.memory;
    }

    public ChunkMap getManager()
    {
        return this.manager;
    }

    public DistanceManager getTicketing()
    {
        return this.ticketing;
    }

    public ServerLevel getWorld()
    {
        return this.world;
    }

    /**
     * Square test with a half-width of 12 chunks around the spawn chunk. With spawn at (0,0),
     * chunk (12,-12) counts and (13,0) does not.
     */
    public boolean isSpawn(int x, int z)
    {
        return Math.abs(this.spawnZ - z) <= 12 && Math.abs(this.spawnX - x) <= 12;
    }

    public boolean hasRegionFile(ChunkPos pos)
    {
        // Region coordinates are chunk coordinates shifted right by 5, so chunk (-1,40) checks
        // r.-1.1.mca.
        return Files.exists(this.regionFolder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"));
    }

    /**
     * Returns a region file opened for reading, or null if none exists on disk. Newly opened files
     * are cached at the front, and the cache is cut below 100 entries beforehand.
     */
    public TrackedRegionFile getFile(ChunkPos pos)
    {
        try
        {
            while(cache.size()>=100)
            {
                this.cache.removeLast().close();
            }
            long data = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
            RegionFile parent = this.cache.getAndMoveToFirst(data);
            // A cached file is reused only if it is a TrackedRegionFile that still reports itself
            // valid; any other cached file is closed and reopened.
            if(parent instanceof TrackedRegionFile&&((TrackedRegionFile) parent).isValid())
                return (TrackedRegionFile)parent;
            if(parent!=null)
            {
                this.cache.remove(data);
                try {parent.close();} catch (Exception e) {};
            }
            Path path = this.regionFolder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
            // A missing file is not cached, so a later call checks the disk again.
            if(!Files.exists(path)) return null;
            TrackedRegionFile region = new TrackedRegionFile(this.info, path, path.getParent());
            this.cache.putAndMoveToFirst(data, region);
            return region;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the chunk has no holder, for example when no ticket is keeping it loaded.
     */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunk(long pos)
    {
        ChunkHolder holder = this.getHolder(provider, pos);
        return holder==null?null:holder.scheduleChunkGenerationTask(ChunkStatus.FULL, this.manager);
    }

    public ChunkHolder getHolder(long pos)
    {
        return this.getHolder(provider, pos);
    }

    private void clearFiles()
    {
        // The files are copied out and the map cleared before closing, so the cache is already
        // empty even if a close fails.
        ObjectList<RegionFile> files = new ObjectArrayList<>(this.cache.values());
        this.cache.clear();
        int m = files.size();
        for(int i =0;i<m;i++)
        {
            try
            {
                files.get(i).close();
            }catch (Exception e) {}
        }
    }


    /**
     * Caches, per region, which of its 1024 chunks already exist in the region file;
     * ChunkEntry.init reads it. The EMPTY and FULL sets are shared, so callers must not change a
     * returned set.
     */
    static class RegionProvider
    {
        /**
         * Zero-length set whose get returns false for every index; it stands for a region with no
         * file.
         */
        static final BitSet EMPTY = new BitSet(0);
        static final BitSet FULL  = create();
        Long2ObjectMap<BitSet> map = new Long2ObjectOpenHashMap<>();
        ChunkProcess process;

        public RegionProvider(ChunkProcess process)
        {
            this.process = process;
        }

        public boolean getChunk(int chunkX, int chunkZ)
        {
            // Reads the chunk's bit in its region's set, loading that region first if needed.
            return this.get(chunkX, chunkZ).get(PosMath.chunkInRegion(chunkX, chunkZ));
        }

        public BitSet get(int chunkX, int chunkZ)
        {
            // Regions are looked up by chunk coordinates shifted right by 5; a missing file is
            // cached as EMPTY so it is checked only once per provider.
            BitSet set = this.map.get(ChunkPos.asLong(chunkX>>5, chunkZ>>5));
            if(set==null)
            {
                RegionFile file = this.process.getFile(new ChunkPos(chunkX, chunkZ));
                if(file!=null)
                {
                    set = new BitSet(1024);
                    set.clear();
                    boolean result;
                    for(int i = 0;i<1024;i++)
                    {
                        // Bit i holds local chunk (i/32, i%32), so bit 33 is local chunk (1,1).
                        result =file.hasChunk(new ChunkPos(i/32,i%32));
                        if(result)
                            set.set(i);
                    }
                    // A region with every chunk present is stored as the shared FULL set instead
                    // of its own copy.
                    if(set.equals(FULL)) set=FULL;
                    map.put(ChunkPos.asLong(chunkX>>5, chunkZ>>5), set);
                }
                else
                {
                    map.put(ChunkPos.asLong(chunkX>>5, chunkZ>>5), EMPTY);
                    set = EMPTY;
                }
            }
            return set;
        }

        /**
         * Builds the set with all 1024 chunk bits set.
         */
        static BitSet create()
        {
            BitSet set = new BitSet(1024);
            set.set(0, 1024);
            return set;
        }
    }
}
