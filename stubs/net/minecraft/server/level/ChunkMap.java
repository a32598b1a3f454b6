// Stand-in for Minecraft's ChunkMap: the chunk holders of a level. It loads and generates chunks step by step
// (worldgen mailbox sorted by the queue sorter), finishes them on the main thread, saves them to the region files and
// unloads the ones no ticket keeps.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

public class ChunkMap extends ChunkStorage implements GeneratingChunkMap {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final int MIN_UNLOADS_PER_TICK = 20;
	private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
	private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
	private final LongLinkedOpenHashSet toDrop = new LongLinkedOpenHashSet();
	final ServerLevel level;
	private final ThreadedLevelLightEngine lightEngine;
	private final BlockableEventLoop<Runnable> mainThreadExecutor;
	private final ChunkGenerator generator;
	private final Executor worldgenExecutor;
	private final ChunkProgressListener progressListener;
	private final ChunkTaskPriorityQueueSorter queueSorter;
	private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> worldgenMailbox;
	private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> mainThreadMailbox;
	private final PoiManager poiManager;
	private final DistanceManager distanceManager;
	private int viewDistance;
	private boolean modified;

	public ChunkMap(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, Executor dispatcher, BlockableEventLoop<Runnable> mainThreadExecutor, LightChunkGetter lightChunks, ChunkGenerator generator, ChunkProgressListener progressListener, int viewDistance, boolean sync) {
		super(new RegionStorageInfo(storage.getLevelId(), level.dimension(), "chunk"), storage.getDimensionPath(level.dimension()).resolve("region"), sync);
		this.level = level;
		this.generator = generator;
		this.worldgenExecutor = dispatcher;
		this.mainThreadExecutor = mainThreadExecutor;
		ProcessorMailbox<Runnable> worldgen = ProcessorMailbox.create(dispatcher, "worldgen");
		ProcessorHandle<Runnable> mainThread = ProcessorHandle.of("main", mainThreadExecutor::tell);
		this.progressListener = progressListener;
		ProcessorMailbox<Runnable> light = ProcessorMailbox.create(dispatcher, "light");
		this.queueSorter = new ChunkTaskPriorityQueueSorter(List.of(worldgen, mainThread, light), dispatcher, Integer.MAX_VALUE);
		this.worldgenMailbox = this.queueSorter.getProcessor(worldgen, false);
		this.mainThreadMailbox = this.queueSorter.getProcessor(mainThread, false);
		this.lightEngine = new ThreadedLevelLightEngine(lightChunks, level.dimensionType().hasSkyLight());
		this.distanceManager = new DistanceManager(dispatcher, mainThreadExecutor);
		this.poiManager = new PoiManager(new RegionStorageInfo(storage.getLevelId(), level.dimension(), "poi"), storage.getDimensionPath(level.dimension()).resolve("poi"), sync, level);
		this.viewDistance = viewDistance;
	}

	protected ThreadedLevelLightEngine getLightEngine() {
		return this.lightEngine;
	}

	protected net.minecraft.server.level.DistanceManager getDistanceManager() {
		return this.distanceManager;
	}

	protected PoiManager getPoiManager() {
		return this.poiManager;
	}

	int getViewDistance() {
		return this.viewDistance;
	}

	public ChunkHolder getUpdatingChunkIfPresent(long pos) {
		return this.updatingChunkMap.get(pos);
	}

	public ChunkHolder getVisibleChunkIfPresent(long pos) {
		return this.visibleChunkMap.get(pos);
	}

	/** Publishes the holders changed on the main thread to the readers of the visible map. */
	protected boolean promoteChunkMap() {
		if (!this.modified) return false;
		this.visibleChunkMap = this.updatingChunkMap.clone();
		this.modified = false;
		return true;
	}

	Iterable<ChunkHolder> holders() {
		return this.visibleChunkMap.values();
	}

	private Iterable<ChunkHolder> getChunks() {
		return this.visibleChunkMap.values();
	}

	public int size() {
		return this.visibleChunkMap.size();
	}

	/** Creates, updates or marks for unloading the holder of a chunk whose ticket level changed. */
	ChunkHolder updateChunkScheduling(long pos, int newLevel, ChunkHolder holder, int oldLevel) {
		if (!ChunkLevel.isLoaded(oldLevel) && !ChunkLevel.isLoaded(newLevel)) return holder;
		if (holder != null) {
			holder.setTicketLevel(newLevel);
			if (ChunkLevel.isLoaded(newLevel)) this.toDrop.remove(pos);
			else this.toDrop.add(pos);
		}
		if (ChunkLevel.isLoaded(newLevel) && holder == null) {
			holder = new ChunkHolder(new ChunkPos(pos), newLevel);
			this.updatingChunkMap.put(pos, holder);
			this.modified = true;
		}
		ChunkHolder target = holder;
		this.queueSorter.onLevelChange(holder.getPos(), target::getQueueLevel, newLevel, target::setQueueLevel);
		if (newLevel <= ChunkLevel.FULL_CHUNK_LEVEL) holder.scheduleChunkGenerationTask(ChunkStatus.FULL, this);
		return holder;
	}

	/**
	 * The task goes to the worldgen mailbox at once; the game's ChunkMap instead adds it to a
	 * pending list and starts those tasks later, during its distance manager updates.
	 */
	@Override
	public ChunkGenerationTask scheduleGenerationTask(ChunkStatus status, ChunkPos pos) {
		ChunkHolder holder = this.getUpdatingChunkIfPresent(pos.toLong());
		if (holder == null) throw new IllegalStateException("No chunk holder for " + pos);
		ChunkGenerationTask task = ChunkGenerationTask.create(this, status, holder);
		this.runGenerationTask(task);
		return task;
	}

	void startGenerationTask(ChunkGenerationTask task) {
		this.runGenerationTask(task);
	}

	private void runGenerationTask(ChunkGenerationTask task) {
		this.worldgenMailbox.tell(ChunkTaskPriorityQueueSorter.message(task.getCenter(), () -> {
			CompletableFuture<?> future = task.runUntilWait();
			if (future != null) future.thenRun(() -> this.runGenerationTask(task));
		}));
	}

	@Override
	public CompletableFuture<ChunkAccess> applyStep(GenerationChunkHolder holder, ChunkStatus status) {
		ChunkPos pos = holder.getPos();
		if (status == ChunkStatus.EMPTY) {
			return this.read(pos).thenApplyAsync(tag -> this.loadOrCreate(holder, tag), this.worldgenExecutor);
		}
		if (status == ChunkStatus.FULL) {
			return CompletableFuture.supplyAsync(() -> this.promoteToFull(holder), this.mainThreadExecutor);
		}
		return CompletableFuture.supplyAsync(() -> {
			ProtoChunk chunk = (ProtoChunk) holder.getLatestChunk();
			this.generate(status, chunk);
			if (!chunk.getPersistedStatus().isOrAfter(status)) chunk.setPersistedStatus(status);
			holder.completeStep(status, chunk);
			this.progressListener.onStatusChange(pos, status);
			return chunk;
		}, this.worldgenExecutor);
	}

	private ChunkAccess loadOrCreate(GenerationChunkHolder holder, Optional<CompoundTag> tag) {
		ChunkPos pos = holder.getPos();
		ProtoChunk chunk = null;
		if (tag.isPresent()) {
			try {
				// The tag is read as stored, with no data-fixer upgrade of chunk data kept in
				// older formats, which the game's ChunkMap applies before reading.
				chunk = ChunkSerializer.read(this.level, this.poiManager, this.storageInfo(), pos, tag.get());
				NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, this.level, tag.get(), ChunkSerializer.getChunkTypeFromTag(tag.get())));
			} catch (Exception e) {
				LOGGER.error("Couldn't load chunk {}, chunk data will be lost!", pos, e);
			}
		}
		if (chunk == null) chunk = new ProtoChunk(pos, UpgradeData.EMPTY, this.level, this.level.registryAccess().registryOrThrow(Registries.BIOME), null);
		ChunkStatus reached = chunk.getPersistedStatus();
		holder.completeStep(reached == ChunkStatus.FULL ? ChunkStatus.SPAWN : reached, chunk);
		this.progressListener.onStatusChange(pos, reached);
		return chunk;
	}

	/** The work of one generation step on a proto chunk. */
	private void generate(ChunkStatus status, ProtoChunk chunk) {
		// Only these five steps do any work here, each on the chunk alone; in the game every step
		// can read a region of neighbouring chunks, and surface, carvers, feature decoration and
		// spawning really run, while FEATURES here only primes heightmaps.
		if (status == ChunkStatus.STRUCTURE_STARTS) {
			this.generator.createStructures(this.level.registryAccess(), chunk);
		} else if (status == ChunkStatus.BIOMES) {
			this.generator.createBiomes(this.level.registryAccess().registryOrThrow(Registries.BIOME), chunk);
		} else if (status == ChunkStatus.NOISE) {
			this.generator.fillFromNoise(chunk);
			Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
		} else if (status == ChunkStatus.FEATURES) {
			Heightmap.primeHeightmaps(chunk, ChunkStatus.FINAL_HEIGHTMAPS);
		} else if (status == ChunkStatus.LIGHT) {
			this.lightEngine.lightChunk(chunk);
			chunk.setLightCorrect(true);
		}
	}

	/** Turns the chunk into a level chunk and adds it to the level (main thread). */
	private ChunkAccess promoteToFull(GenerationChunkHolder holder) {
		ChunkAccess latest = holder.getLatestChunk();
		LevelChunk chunk;
		boolean newChunk = false;
		if (latest instanceof LevelChunk existing) {
			chunk = existing;
		} else {
			ProtoChunk proto = (ProtoChunk) latest;
			newChunk = proto.getPersistedStatus() != ChunkStatus.FULL;
			chunk = new LevelChunk(this.level, proto, loaded -> this.level.addLegacyChunkEntities(proto.getEntities()));
			holder.setCurrentlyLoading(chunk);
			if (!newChunk) chunk.setUnsaved(false);
		}
		chunk.setFullStatus(ChunkLevel.fullStatus(holder.getTicketLevel()));
		chunk.runPostLoad();
		chunk.setLoaded(true);
		this.poiManager.readColumn(chunk.getPos());
		this.level.onChunkLoaded(chunk, newChunk);
		holder.setCurrentlyLoading(null);
		holder.completeStep(ChunkStatus.FULL, chunk);
		this.progressListener.onStatusChange(chunk.getPos(), ChunkStatus.FULL);
		return chunk;
	}

	/** Writes the chunk if it changed since it was last saved. */
	boolean save(ChunkAccess chunk) {
		// Unlike the game's ChunkMap, this does not first flush the column's point-of-interest
		// data. It will also write a proto chunk over a position whose stored chunk is already
		// full, which the game refuses.
		if (!chunk.isUnsaved()) return false;
		chunk.setUnsaved(false);
		ChunkStatus status = chunk.getPersistedStatus();
		if (status.getChunkType() != ChunkType.LEVELCHUNK && status == ChunkStatus.EMPTY && chunk.getAllStarts().isEmpty()) return false;
		try {
			CompoundTag tag = ChunkSerializer.write(this.level, chunk);
			NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, this.level, tag));
			this.write(chunk.getPos(), tag);
			return true;
		} catch (Exception e) {
			LOGGER.error("Failed to save chunk {},{}", chunk.getPos().x, chunk.getPos().z, e);
			return false;
		}
	}

	/** Saves every loaded chunk that changed; with flush also waits until the data is on disk. */
	protected void saveAllChunks(boolean flush) {
		// Every changed chunk is saved here, proto chunks included, and chunks still generating
		// are skipped. The game saves only full chunks of holders accessible since the last save,
		// and a flushing save waits until each is ready.
		for (ChunkHolder holder : this.visibleChunkMap.values()) {
			ChunkAccess chunk = holder.getChunkToSave();
			if (chunk != null && !holder.isGenerating()) {
				if (chunk instanceof LevelChunk levelChunk) this.level.saveEntities(levelChunk.getPos());
				this.save(chunk);
			}
		}
		this.poiManager.saveAll(flush);
		if (flush) {
			// As the game does, a flushing save also unloads every chunk whose tickets are gone.
			this.tick(() -> true);
			this.flushWorker();
			this.level.flushEntities();
		}
	}

	/** Unloads (and saves) the chunks whose tickets are gone, at least a few a tick. */
	protected void tick(BooleanSupplier hasMoreTime) {
		// The game's ChunkMap skips unloading altogether while saving is turned off for the level,
		// and defers each unload until the holder's pending work is done. Here the chunk is saved
		// and dropped at once, and a holder still generating waits for a later tick.
		int done = 0;
		for (LongIterator iter = this.toDrop.iterator(); iter.hasNext();) {
			if (done >= MIN_UNLOADS_PER_TICK && !hasMoreTime.getAsBoolean()) break;
			long pos = iter.nextLong();
			ChunkHolder holder = this.updatingChunkMap.get(pos);
			if (holder == null || ChunkLevel.isLoaded(holder.getTicketLevel())) {
				iter.remove();
				continue;
			}
			if (holder.isGenerating()) continue;
			iter.remove();
			this.updatingChunkMap.remove(pos);
			this.modified = true;
			ChunkAccess chunk = holder.getChunkToSave();
			if (chunk instanceof LevelChunk levelChunk) {
				levelChunk.setLoaded(false);
				this.level.unload(levelChunk);
			}
			if (chunk != null) this.save(chunk);
			this.lightEngine.onChunkUnload(holder.getPos());
			holder.dropChunk();
			this.progressListener.onStatusChange(holder.getPos(), null);
			done++;
		}
		this.poiManager.tick(hasMoreTime);
		this.promoteChunkMap();
	}

	@Override
	public void close() throws IOException {
		try {
			this.queueSorter.close();
			this.poiManager.close();
		} finally {
			super.close();
		}
	}

	class DistanceManager extends net.minecraft.server.level.DistanceManager {
		DistanceManager(Executor dispatcher, Executor mainThread) {
			super(dispatcher, mainThread);
		}

		@Override
		protected ChunkHolder getChunk(long pos) {
			return ChunkMap.this.getUpdatingChunkIfPresent(pos);
		}

		@Override
		protected ChunkHolder updateChunkScheduling(long pos, int newLevel, ChunkHolder holder, int oldLevel) {
			return ChunkMap.this.updateChunkScheduling(pos, newLevel, holder, oldLevel);
		}
	}
}
