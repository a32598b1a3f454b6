// Stand-in for Minecraft's GenerationChunkHolder: the chunk at one position while it is generated, with a future
// per status that completes once the chunk got that far.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
	public static final ChunkResult<ChunkAccess> UNLOADED_CHUNK = ChunkResult.error("Unloaded chunk");
	public static final CompletableFuture<ChunkResult<ChunkAccess>> UNLOADED_CHUNK_FUTURE = CompletableFuture.completedFuture(UNLOADED_CHUNK);
	protected final ChunkPos pos;
	private final CompletableFuture<ChunkResult<ChunkAccess>>[] futures;
	private volatile ChunkAccess chunk;
	private volatile ChunkStatus latestStatus;
	private volatile ChunkStatus highestAllowedStatus;
	private ChunkGenerationTask task;
	/** The chunk map that runs this holder's tasks. */
	private ChunkMap chunkMap;
	/** The finished chunk while it is being added to the level. */
	private volatile LevelChunk currentlyLoading;

	@SuppressWarnings("unchecked")
	public GenerationChunkHolder(ChunkPos pos) {
		this.pos = pos;
		this.futures = new CompletableFuture[ChunkStatus.getStatusList().size()];
	}

	public ChunkPos getPos() {
		return this.pos;
	}

	public abstract int getTicketLevel();

	public abstract int getQueueLevel();

	public ChunkStatus getLatestStatus() {
		return this.latestStatus;
	}

	public ChunkAccess getLatestChunk() {
		return this.chunk;
	}

	/** The chunk if it got to the status and the ticket level still allows that status. */
	public ChunkAccess getChunkIfPresent(ChunkStatus status) {
		ChunkStatus latest = this.latestStatus;
		return latest != null && latest.isOrAfter(status) && this.isStatusAllowed(status) ? this.chunk : null;
	}

	public ChunkStatus getPersistedStatus() {
		ChunkAccess chunk = this.chunk;
		return chunk == null ? null : chunk.getPersistedStatus();
	}

	protected void setCurrentlyLoading(LevelChunk chunk) {
		this.currentlyLoading = chunk;
	}

	synchronized boolean isStatusAllowed(ChunkStatus status) {
		return this.highestAllowedStatus != null && this.highestAllowedStatus.isOrAfter(status);
	}

	/** Follows the ticket level; futures beyond the new highest status fail. */
	protected void updateHighestAllowedStatus(ChunkStatus status) {
		synchronized (this) {
			this.highestAllowedStatus = status;
			if (this.task != null && (status == null || !status.isOrAfter(this.task.targetStatus))) this.task.markForCancellation();
		}
		for (int i = status == null ? 0 : status.getIndex() + 1; i < this.futures.length; i++) {
			CompletableFuture<ChunkResult<ChunkAccess>> future;
			synchronized (this) {
				future = this.futures[i];
				this.futures[i] = null;
			}
			if (future != null) future.complete(UNLOADED_CHUNK);
		}
	}

	/** The future of the given status; starts (or widens) the generation task when the chunk is not that far yet. */
	public CompletableFuture<ChunkResult<ChunkAccess>> scheduleChunkGenerationTask(ChunkStatus status, ChunkMap chunkMap) {
		ChunkGenerationTask started = null;
		CompletableFuture<ChunkResult<ChunkAccess>> future;
		synchronized (this) {
			if (!this.isStatusAllowed(status)) return UNLOADED_CHUNK_FUTURE;
			ChunkStatus latest = this.latestStatus;
			if (latest != null && latest.isOrAfter(status)) return CompletableFuture.completedFuture(ChunkResult.of(this.chunk));
			future = this.futures[status.getIndex()];
			if (future == null) {
				future = new CompletableFuture<>();
				this.futures[status.getIndex()] = future;
			}
			if (this.task == null || !this.task.targetStatus.isOrAfter(status)) {
				if (this.task != null) this.task.markForCancellation();
				this.chunkMap = chunkMap;
				started = ChunkGenerationTask.create(chunkMap, status, this);
				this.task = started;
			}
		}
		if (started != null) chunkMap.startGenerationTask(started);
		return future;
	}

	/** Called by the steps: the chunk reached the status; every future up to it completes. */
	public void completeStep(ChunkStatus status, ChunkAccess chunk) {
		CompletableFuture<ChunkResult<ChunkAccess>>[] done = new CompletableFuture[status.getIndex() + 1];
		synchronized (this) {
			this.chunk = chunk;
			if (this.latestStatus == null || status.isAfter(this.latestStatus)) this.latestStatus = status;
			for (int i = 0; i <= status.getIndex(); i++) {
				done[i] = this.futures[i];
				this.futures[i] = null;
			}
		}
		ChunkResult<ChunkAccess> result = ChunkResult.of(chunk);
		for (CompletableFuture<ChunkResult<ChunkAccess>> future : done) {
			if (future != null) future.complete(result);
		}
	}

	void failStep(ChunkStatus status, Throwable error) {
		for (int i = status.getIndex(); i < this.futures.length; i++) {
			CompletableFuture<ChunkResult<ChunkAccess>> future;
			synchronized (this) {
				future = this.futures[i];
				this.futures[i] = null;
			}
			if (future != null) future.complete(ChunkResult.error("Generation failed: " + error));
		}
	}

	/**
	 * The task ended (done or cancelled). A future still waiting for an allowed status (asked for
	 * while the ticket level was briefly lower) gets a new task, as the game reschedules one.
	 */
	void finishTask(ChunkGenerationTask task) {
		ChunkGenerationTask started = null;
		synchronized (this) {
			if (this.task != task) return;
			this.task = null;
			for (int i = this.futures.length - 1; i >= 0 && started == null; i--) {
				ChunkStatus status = ChunkStatus.getStatusList().get(i);
				if (this.futures[i] != null && this.isStatusAllowed(status)) started = this.task = ChunkGenerationTask.create(this.chunkMap, status, this);
			}
		}
		if (started != null) this.chunkMap.startGenerationTask(started);
	}

	/** Whether a generation task is still running for this chunk. */
	public synchronized boolean isGenerating() {
		return this.task != null;
	}

	/** Drops the chunk when the holder is removed; waiting futures fail. */
	protected void dropChunk() {
		this.updateHighestAllowedStatus(null);
		this.chunk = null;
		this.latestStatus = null;
	}
}
