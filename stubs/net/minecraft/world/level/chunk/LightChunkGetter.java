// Stand-in for Minecraft's LightChunkGetter: where the light engine gets chunks from.
package net.minecraft.world.level.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public interface LightChunkGetter {
	LightChunk getChunkForLighting(int x, int z);

	BlockGetter getLevel();

	default void onLightUpdate(LightLayer layer, SectionPos pos) {
	}
}
