// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source; gets chunks through tickets and the chunk
// map, runs chunk work meant for the main thread and keeps the chunks around players and the spawn loaded.
package net.minecraft.server.level;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerChunkCache extends ChunkSource {
	private final DistanceManager distanceManager;
	final ServerLevel level;
	final Thread mainThread;
	private final ThreadedLevelLightEngine lightEngine;
	private final MainThreadExecutor mainThreadProcessor;
	public final ChunkMap chunkMap;
	private final ChunkGenerator generator;
	private NaturalSpawner.SpawnState lastSpawnState;

	public ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, Executor dispatcher, ChunkGenerator generator, int viewDistance, boolean sync, ChunkProgressListener progressListener) {
		this.level = level;
		this.mainThread = Thread.currentThread();
		this.generator = generator;
		this.mainThreadProcessor = new MainThreadExecutor();
		this.chunkMap = new ChunkMap(level, storage, dispatcher, this.mainThreadProcessor, this, generator, progressListener, viewDistance, sync);
		this.lightEngine = this.chunkMap.getLightEngine();
		this.distanceManager = this.chunkMap.getDistanceManager();
	}

	@Override
	public ThreadedLevelLightEngine getLightEngine() {
		return this.lightEngine;
	}

	public PoiManager getPoiManager() {
		return this.chunkMap.getPoiManager();
	}

	public ChunkGenerator getGenerator() {
		return this.generator;
	}

	/** The seeded noises of this level's generation. */
	public net.minecraft.world.level.levelgen.RandomState randomState() {
		// A new RandomState is built on every call here; Minecraft's chunk map builds one and this
		// method returns that same instance.
		return net.minecraft.world.level.levelgen.RandomState.create(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.dummy(), net.minecraft.core.HolderLookup.RegistryLookup.of(this.level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.NOISE)), this.level.getSeed());
	}

	@Override
	public ServerLevel getLevel() {
		return this.level;
	}

	public int getViewDistance() {
		return this.chunkMap.getViewDistance();
	}

	/** Applies ticket changes to the holders; true when anything changed. */
	private boolean runDistanceManagerUpdates() {
		boolean updated = this.distanceManager.runAllUpdates(this.chunkMap);
		boolean promoted = this.chunkMap.promoteChunkMap();
		return updated || promoted;
	}

	private ChunkHolder getVisibleChunkIfPresent(long pos) {
		return this.chunkMap.getVisibleChunkIfPresent(pos);
	}

	/** The chunk at the status; with load it is loaded or generated (waiting for it), else null when not there. */
	@Override
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
		if (Thread.currentThread() != this.mainThread) {
			return CompletableFuture.supplyAsync(() -> this.getChunk(x, z, status, load), this.mainThreadProcessor).join();
		}
		ChunkPos pos = new ChunkPos(x, z);
		ChunkHolder holder = this.getVisibleChunkIfPresent(pos.toLong());
		if (holder != null) {
			ChunkAccess chunk = holder.getChunkIfPresent(status);
			if (chunk != null && (status != ChunkStatus.FULL || chunk instanceof LevelChunk)) return chunk;
		}
		if (!load) return null;
		int level = ChunkLevel.byStatus(status);
		this.distanceManager.addTicket(TicketType.UNKNOWN, pos, level, pos);
		this.runDistanceManagerUpdates();
		holder = this.getVisibleChunkIfPresent(pos.toLong());
		if (holder == null) throw new IllegalStateException("No chunk holder after ticket has been added");
		CompletableFuture<ChunkResult<ChunkAccess>> future = holder.scheduleChunkGenerationTask(status, this.chunkMap);
		this.mainThreadProcessor.managedBlock(future::isDone);
		ChunkResult<ChunkAccess> result = future.join();
		ChunkAccess chunk = result.orElse(null);
		if (chunk == null) throw new IllegalStateException("Chunk not there when requested: " + result.getError());
		return chunk;
	}

	@Override
	public LevelChunk getChunkNow(int x, int z) {
		// There is no thread check here, so other threads get the chunk too; Minecraft's
		// getChunkNow returns null off the main thread.
		ChunkHolder holder = this.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
		return holder == null ? null : holder.getFullChunk();
	}

	@Override
	public boolean hasChunk(int x, int z) {
		return this.getChunkNow(x, z) != null;
	}

	/** Any loaded chunk, whatever its status, so generation can light it. */
	@Override
	public LightChunk getChunkForLighting(int x, int z) {
		// Minecraft asks the holder only for a chunk that reached the status before
		// INITIALIZE_LIGHT, so earlier chunks give null there.
		ChunkHolder holder = this.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
		return holder == null ? null : holder.getLatestChunk();
	}

	public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
		this.distanceManager.addRegionTicket(type, pos, distance, key);
	}

	public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) {
		this.distanceManager.removeRegionTicket(type, pos, distance, key);
	}

	Executor mainThreadExecutor() {
		return this.mainThreadProcessor;
	}

	public boolean pollTask() {
		return this.mainThreadProcessor.pollTask();
	}

	/** Runs the queued main-thread chunk work, the ticket updates, unloading and light. */
	@Override
	public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
		this.distanceManager.purgeStaleTickets();
		this.mainThreadProcessor.runAllTasks();
		this.runDistanceManagerUpdates();
		this.chunkMap.tick(hasTimeLeft);
		this.lightEngine.tryScheduleUpdate();
		// With tickChunks set, Minecraft ticks the chunks here (random ticks, spawning); this only
		// builds a spawn state, from the count of all loaded chunks rather than those near
		// players.
		if (tickChunks) this.lastSpawnState = NaturalSpawner.createState(this.getLoadedChunksCount(), this.level.getAllEntities());
	}

	public NaturalSpawner.SpawnState getLastSpawnState() {
		return this.lastSpawnState;
	}

	public void save(boolean flush) {
		this.runDistanceManagerUpdates();
		this.chunkMap.saveAllChunks(flush);
	}

	@Override
	public int getLoadedChunksCount() {
		return this.chunkMap.size();
	}

	@Override
	public String gatherStats() {
		return Integer.toString(this.getLoadedChunksCount());
	}

	@Override
	public void close() throws IOException {
		this.save(true);
		this.chunkMap.close();
	}

	final class MainThreadExecutor extends BlockableEventLoop<Runnable> {
		MainThreadExecutor() {
			super("Chunk source main thread executor for " + ServerChunkCache.this.level.dimension().location());
		}

		@Override
		protected Runnable wrapRunnable(Runnable task) {
			return task;
		}

		@Override
		protected Thread getRunningThread() {
			return ServerChunkCache.this.mainThread;
		}
	}
}
