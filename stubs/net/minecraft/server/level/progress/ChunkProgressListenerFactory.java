// Stand-in for Minecraft's ChunkProgressListenerFactory: makes the listener that follows the spawn area's loading.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
	ChunkProgressListener create(int radius);
}
