// Stand-in for Minecraft's LightChunk: a chunk the light engine can read.
package net.minecraft.world.level.chunk;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface LightChunk extends BlockGetter {
	/** Calls the consumer for every block in the chunk that gives off light. */
	void findBlockLightSources(BiConsumer<BlockPos, BlockState> consumer);
}
