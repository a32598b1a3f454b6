// Stand-in for Minecraft's LevelAccessor: a level whose chunks and scheduled ticks can be reached.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader {
	ChunkSource getChunkSource();

	LevelTickAccess<Block> getBlockTicks();

	LevelTickAccess<Fluid> getFluidTicks();

	long dayTime();
}
