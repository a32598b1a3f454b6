// Stand-in for Minecraft's ChunkProgressListener: told when chunks around the spawn reach a status.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface ChunkProgressListener {
	void updateSpawnPos(ChunkPos center);

	void onStatusChange(ChunkPos pos, ChunkStatus status);

	void start();

	void stop();
}
