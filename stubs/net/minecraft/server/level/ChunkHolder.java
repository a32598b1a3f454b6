// Stand-in for Minecraft's ChunkHolder: a chunk position the level keeps, with its ticket level and the futures of
// the finished chunk.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
	public static final ChunkResult<LevelChunk> UNLOADED_LEVEL_CHUNK = ChunkResult.error("Unloaded level chunk");
	private static final CompletableFuture<ChunkResult<LevelChunk>> UNLOADED_LEVEL_CHUNK_FUTURE = CompletableFuture.completedFuture(UNLOADED_LEVEL_CHUNK);
	private volatile int ticketLevel;
	private volatile int queueLevel;

	public ChunkHolder(ChunkPos pos, int ticketLevel) {
		super(pos);
		this.ticketLevel = ChunkLevel.MAX_LEVEL + 1;
		this.queueLevel = this.ticketLevel;
		this.setTicketLevel(ticketLevel);
	}

	@Override
	public int getTicketLevel() {
		return this.ticketLevel;
	}

	@Override
	public int getQueueLevel() {
		return this.queueLevel;
	}

	void setQueueLevel(int level) {
		this.queueLevel = level;
	}

	public void setTicketLevel(int level) {
		this.ticketLevel = level;
		this.updateHighestAllowedStatus(ChunkLevel.generationStatus(level));
	}

	public FullChunkStatus getFullStatus() {
		return ChunkLevel.fullStatus(this.ticketLevel);
	}

	private CompletableFuture<ChunkResult<LevelChunk>> fullFuture(FullChunkStatus needed) {
		LevelChunk chunk = this.getFullChunk();
		if (chunk == null || !this.getFullStatus().isOrAfter(needed)) return UNLOADED_LEVEL_CHUNK_FUTURE;
		return CompletableFuture.completedFuture(ChunkResult.of(chunk));
	}

	/** The finished chunk, null while the chunk is not finished. */
	public LevelChunk getFullChunk() {
		return this.getChunkIfPresent(ChunkStatus.FULL) instanceof LevelChunk chunk ? chunk : null;
	}

	/**
	 * The future is already complete from the state at this call, so an unfinished chunk gives the
	 * unloaded result; in the game, a chunk whose ticket allows entity ticking gets a future that
	 * completes once it is ready.
	 */
	public CompletableFuture<ChunkResult<LevelChunk>> getEntityTickingChunkFuture() {
		return this.fullFuture(FullChunkStatus.ENTITY_TICKING);
	}

	/** The chunk to write when saving: the latest one, finished or not. */
	public ChunkAccess getChunkToSave() {
		return this.getLatestChunk();
	}

	@Override
	public String toString() {
		return "ChunkHolder[" + this.pos + " level " + this.ticketLevel + " " + this.getLatestStatus() + "]";
	}
}
