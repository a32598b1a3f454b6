// Stand-in for Minecraft's ChunkLevel: ticket levels. 33 loads a chunk fully, each level above it one status less,
// levels below it make the chunk tick; above MAX_LEVEL the chunk is unloaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkLevel {
	public static final int FULL_CHUNK_LEVEL = 33;
	public static final int BLOCK_TICKING_LEVEL = 32;
	public static final int ENTITY_TICKING_LEVEL = 31;
	public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + ChunkStatus.maxDistance();

	public static int byStatus(ChunkStatus status) {
		return FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex();
	}

	public static int byStatus(FullChunkStatus status) {
		return switch (status) {
			case INACCESSIBLE -> MAX_LEVEL;
			case FULL -> FULL_CHUNK_LEVEL;
			case BLOCK_TICKING -> BLOCK_TICKING_LEVEL;
			case ENTITY_TICKING -> ENTITY_TICKING_LEVEL;
		};
	}

	/** The status a chunk at this level is generated to; null above MAX_LEVEL. */
	public static ChunkStatus generationStatus(int level) {
		if (level < FULL_CHUNK_LEVEL) return ChunkStatus.FULL;
		if (level > MAX_LEVEL) return null;
		return ChunkStatus.getStatusList().get(ChunkStatus.FULL.getIndex() - (level - FULL_CHUNK_LEVEL));
	}

	public static FullChunkStatus fullStatus(int level) {
		if (level <= ENTITY_TICKING_LEVEL) return FullChunkStatus.ENTITY_TICKING;
		if (level == BLOCK_TICKING_LEVEL) return FullChunkStatus.BLOCK_TICKING;
		return level == FULL_CHUNK_LEVEL ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
	}

	public static boolean isLoaded(int level) {
		return level <= MAX_LEVEL;
	}

	public static boolean isEntityTicking(int level) {
		return level <= ENTITY_TICKING_LEVEL;
	}
}
