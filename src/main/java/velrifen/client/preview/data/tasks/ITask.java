package velrifen.client.preview.data.tasks;

import java.io.IOException;
import java.nio.channels.FileChannel;

import velrifen.client.preview.world.IFileProvider;

/**
 * A write into a dimension's preview files, run on the writer thread of the MapDataManager.
 */
public interface ITask
{
	void handleTask(FileChannel chunkData, FileChannel heightData, IFileProvider provider) throws IOException;
}
