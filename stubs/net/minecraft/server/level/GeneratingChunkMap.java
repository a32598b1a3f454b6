// Stand-in for Minecraft's GeneratingChunkMap: what a generation task needs from the chunk map.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface GeneratingChunkMap {
	/** Brings the holder's chunk to the given status (loading it first for EMPTY). */
	CompletableFuture<ChunkAccess> applyStep(GenerationChunkHolder holder, ChunkStatus status);

	ChunkGenerationTask scheduleGenerationTask(ChunkStatus status, ChunkPos pos);
}
