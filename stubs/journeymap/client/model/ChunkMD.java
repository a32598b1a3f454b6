// Stand-in for JourneyMap's ChunkMD: a chunk as JourneyMap maps it.
package journeymap.client.model;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMD {
	private final LevelChunk chunk;

	public ChunkMD(LevelChunk chunk) {
		this.chunk = chunk;
	}

	public LevelChunk getChunk() {
		return this.chunk;
	}

	public ChunkPos getCoord() {
		return this.chunk.getPos();
	}
}
