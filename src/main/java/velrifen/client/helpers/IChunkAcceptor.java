package velrifen.client.helpers;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velrifen.common.tracker.ChunkEntry;

/**
 * A screen that takes the chunk scan answers of the server.
 */
public interface IChunkAcceptor {
	void acceptChunkData(ResourceKey<Level> dimension, List<ChunkEntry> entries);
	
	void acceptUpdateData(ResourceKey<Level> dimension, ChunkEntry entry);
}
