// Stand-in for Minecraft's StoringChunkProgressListener: keeps the status of the chunks around the spawn.
package net.minecraft.server.level.progress;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class StoringChunkProgressListener implements ChunkProgressListener {
	private final Long2ObjectMap<ChunkStatus> statuses = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
	private final int radius;
	private ChunkPos spawnPos = new ChunkPos(0, 0);
	private boolean started;

	public StoringChunkProgressListener(int radius) {
		this.radius = radius;
	}

	@Override
	public void updateSpawnPos(ChunkPos center) {
		this.spawnPos = center;
	}

	@Override
	public void onStatusChange(ChunkPos pos, ChunkStatus status) {
		// Unlike Minecraft's listener, which stores every reported chunk and logs progress, this
		// stub drops chunks beyond the radius and logs nothing.
		if (!this.started || pos.getChessboardDistance(this.spawnPos) > this.radius) return;
		if (status == null) this.statuses.remove(pos.toLong());
		else this.statuses.put(pos.toLong(), status);
	}

	@Override
	public void start() {
		this.started = true;
		this.statuses.clear();
	}

	@Override
	public void stop() {
		this.started = false;
	}

	public ChunkStatus getStatus(int x, int z) {
		return this.statuses.get(ChunkPos.asLong(x + this.spawnPos.x - this.radius, z + this.spawnPos.z - this.radius));
	}
}
