// Stand-in for Minecraft's ChunkType: whether a saved chunk is still being generated or finished.
package net.minecraft.world.level.chunk.status;

public enum ChunkType {
	PROTOCHUNK, LEVELCHUNK
}
