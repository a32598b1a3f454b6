// Stand-in for Minecraft's ThreadedLevelLightEngine: the server's light engine; pending light changes are worked
// off when the server asks for it.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class ThreadedLevelLightEngine extends net.minecraft.world.level.lighting.LevelLightEngine {
	public ThreadedLevelLightEngine(LightChunkGetter chunkSource, boolean hasSkyLight) {
		super(chunkSource, true, hasSkyLight);
	}

	/** Relights the chunks with pending changes. */
	public void tryScheduleUpdate() {
		if (this.hasLightWork()) this.runLightUpdates();
	}

	/** Lights one chunk right away (the LIGHT generation step). */
	public void lightChunk(ChunkAccess chunk) {
		this.relight(chunk);
	}
}
