// Stand-in for JourneyMap's RegionImageCache: the region images in use, by region.
package journeymap.client.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionImageCache {
	public static final RegionImageCache INSTANCE = new RegionImageCache();
	private final Map<RegionCoord, RegionImageSet> imageSets = new ConcurrentHashMap<>();

	public RegionImageSet getRegionImageSet(RegionCoord rCoord) {
		return this.imageSets.computeIfAbsent(rCoord, RegionImageSet::new);
	}

	/** Uploads every changed image to its texture; forceFlush also writes them to their files. The stand-in always works on the calling thread. */
	public void updateTextures(boolean forceFlush, boolean async) {
		this.imageSets.values().forEach(set -> set.updateTextures(forceFlush));
	}
}
