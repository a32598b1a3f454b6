// Stand-in for Minecraft's ChunkGenerationTask: takes one chunk step by step up to a target status.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkGenerationTask {
	private final GeneratingChunkMap chunkMap;
	private final ChunkPos pos;
	public final ChunkStatus targetStatus;
	private final GenerationChunkHolder center;
	private volatile boolean markedForCancellation;

	private ChunkGenerationTask(GeneratingChunkMap chunkMap, ChunkStatus targetStatus, ChunkPos pos, GenerationChunkHolder center) {
		this.chunkMap = chunkMap;
		this.targetStatus = targetStatus;
		this.pos = pos;
		this.center = center;
	}

	public static ChunkGenerationTask create(GeneratingChunkMap chunkMap, ChunkStatus targetStatus, GenerationChunkHolder center) {
		return new ChunkGenerationTask(chunkMap, targetStatus, center.getPos(), center);
	}

	/**
	 * Starts the next step; returns the future to wait for before calling again, or null once the
	 * target status is reached or the task was cancelled.
	 */
	public CompletableFuture<?> runUntilWait() {
		ChunkStatus latest = this.center.getLatestStatus();
		if (this.markedForCancellation || latest != null && latest.isOrAfter(this.targetStatus)) {
			this.center.finishTask(this);
			return null;
		}
		ChunkStatus next = latest == null ? ChunkStatus.EMPTY : ChunkStatus.getStatusList().get(latest.getIndex() + 1);
		if (!this.center.isStatusAllowed(next)) {
			this.markForCancellation();
			this.center.finishTask(this);
			return null;
		}
		return this.chunkMap.applyStep(this.center, next).exceptionally(error -> {
			this.markForCancellation();
			this.center.failStep(next, error);
			return null;
		});
	}

	public void markForCancellation() {
		this.markedForCancellation = true;
	}

	public GenerationChunkHolder getCenter() {
		return this.center;
	}

	public ChunkPos getPos() {
		return this.pos;
	}
}
