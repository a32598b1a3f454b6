/*
 * Supplies the inherited map scan with every region file of the dimension, ordered so that files
 * nearest chunk 0,0 by the inherited distance come first.
 */
package velrifen.common.generator.minitasks;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class MapScanTask extends BaseMapScanTask {

	public MapScanTask(ResourceKey<Level> dimension, UUID source) {
		super(dimension, source);
	}

	@Override
	protected List<Path> getWorkQueue() {
		List<Path> list = this.getRegionFiles();
		
		// Sorts in place the list that getRegionFiles returned.
		list.sort(Comparator.comparingLong(file -> this.distance(ChunkPos.ZERO, file)));
		
		return list;
	}

}
