// Stand-in for Minecraft's EmptyLevelChunk: a chunk of a level with nothing in it, used where a chunk is needed only for its position.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class EmptyLevelChunk extends LevelChunk {
	public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
		super(level, pos);
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
