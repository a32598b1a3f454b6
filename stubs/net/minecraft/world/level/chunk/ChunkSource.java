// Stand-in for Minecraft's ChunkSource: where a level gets its chunks from.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements LightChunkGetter, AutoCloseable {
	public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

	public LevelChunk getChunk(int x, int z, boolean load) {
		return (LevelChunk) this.getChunk(x, z, ChunkStatus.FULL, load);
	}

	public LevelChunk getChunkNow(int x, int z) {
		return this.getChunk(x, z, false);
	}

	public boolean hasChunk(int x, int z) {
		return this.getChunk(x, z, ChunkStatus.FULL, false) != null;
	}

	@Override
	public LightChunk getChunkForLighting(int x, int z) {
		return this.getChunk(x, z, ChunkStatus.EMPTY, false);
	}

	public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

	public abstract String gatherStats();

	public abstract int getLoadedChunksCount();

	public abstract LevelLightEngine getLightEngine();

	@Override
	public abstract BlockGetter getLevel();

	@Override
	public void close() throws java.io.IOException {
	}
}
