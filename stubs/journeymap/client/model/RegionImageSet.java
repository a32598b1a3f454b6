// Stand-in for JourneyMap's RegionImageSet: the images of one region, one per map type, and the 16x16 tile of each chunk in them.
package journeymap.client.model;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.io.RegionImageHandler;
import journeymap.client.texture.ComparableNativeImage;

public class RegionImageSet {
	private final RegionCoord rCoord;
	private final Map<MapType, ImageHolder> holders = new ConcurrentHashMap<>();

	public RegionImageSet(RegionCoord rCoord) {
		this.rCoord = rCoord;
	}

	public ImageHolder getHolder(MapType mapType) {
		return this.holders.computeIfAbsent(mapType, type -> new ImageHolder(RegionImageHandler.getRegionImageFile(this.rCoord, type)));
	}

	/** A copy of the chunk's tile. */
	public ComparableNativeImage getChunkImage(ChunkMD chunkMd, MapType mapType) {
		NativeImage region = this.getHolder(mapType).getImage();
		int left = (chunkMd.getCoord().x & 31) << 4;
		int top = (chunkMd.getCoord().z & 31) << 4;
		ComparableNativeImage tile = new ComparableNativeImage(16, 16);
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) tile.setPixelRGBA(x, z, region.getPixelRGBA(left + x, top + z));
		}
		return tile;
	}

	/** Draws the tile into the chunk's place in the region image, which is then due for an update; the tile is closed. */
	public void setChunkImage(ChunkMD chunkMd, MapType mapType, ComparableNativeImage chunkImage) {
		ImageHolder holder = this.getHolder(mapType);
		int left = (chunkMd.getCoord().x & 31) << 4;
		int top = (chunkMd.getCoord().z & 31) << 4;
		synchronized (holder) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) holder.getImage().setPixelRGBA(left + x, top + z, chunkImage.getPixelRGBA(x, z));
			}
			holder.setDirty();
		}
		chunkImage.close();
	}

	void updateTextures(boolean flush) {
		this.holders.values().forEach(holder -> holder.update(flush));
	}
}
