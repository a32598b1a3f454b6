// Stand-in for Minecraft's LightChunkGetter: where the light engine gets chunks from.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
	LightChunk getChunkForLighting(int x, int z);

	BlockGetter getLevel();
}
