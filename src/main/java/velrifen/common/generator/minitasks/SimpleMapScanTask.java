/*
 * Gives the inherited map scan at most one region file, named from the stored position, so that
 * position is read as region coordinates rather than chunk coordinates.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SimpleMapScanTask extends BaseMapScanTask {

	ChunkPos position;

	public SimpleMapScanTask(ResourceKey<Level> dimension, UUID source, ChunkPos pos) {
		super(dimension, source);
		this.position = pos;
	}

	@Override
	protected List<Path> getWorkQueue() {
		
		// Position (1,-2) resolves to region/r.1.-2.mca under the dimension folder.
		Path path = this.getDimensionFolder().resolve("region").resolve("r."+this.position.x+"."+this.position.z+".mca");
		
		// A missing file yields an empty queue, so nothing is scanned.
		return Files.exists(path) ? ObjectLists.singleton(path) : ObjectLists.emptyList();
	}
	

}
