// Stand-in for NeoForge's ChunkEvent: a chunk was loaded into or unloaded from a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
	private final ChunkAccess chunk;

	public ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
		super(level);
		this.chunk = chunk;
	}

	public ChunkAccess getChunk() {
		return this.chunk;
	}

	public static class Load extends ChunkEvent {
		/**
		 * Ignores newChunk, which NeoForge keeps and returns through isNewChunk().
		 */
		public Load(LevelChunk chunk, boolean newChunk) {
			super(chunk, chunk.getLevel());
		}
	}

	public static class Unload extends ChunkEvent {
		public Unload(LevelChunk chunk) {
			super(chunk, chunk.getLevel());
		}
	}
}
