// Stand-in for Minecraft's LightEventListener: what a light engine is told about changes.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public interface LightEventListener {
	void checkBlock(BlockPos pos);

	boolean hasLightWork();

	/** Recomputes light where something changed; returns how many chunks were worked on. */
	int runLightUpdates();

	default void updateSectionStatus(BlockPos pos, boolean isEmpty) {
		this.updateSectionStatus(SectionPos.of(pos), isEmpty);
	}

	void updateSectionStatus(SectionPos pos, boolean isEmpty);

	void setLightEnabled(ChunkPos pos, boolean enabled);

	void propagateLightSources(ChunkPos pos);
}
