// Stand-in for JourneyMap's RegionDataStorageHandler: the RegionData of every region and map type.
package journeymap.common.nbt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.MapType;
import journeymap.client.model.RegionCoord;

public class RegionDataStorageHandler {
	private static final RegionDataStorageHandler INSTANCE = new RegionDataStorageHandler();
	private final Map<Key, RegionData> regions = new ConcurrentHashMap<>();

	public static RegionDataStorageHandler getInstance() {
		return INSTANCE;
	}

	public RegionData getRegionData(Key key) {
		return this.regions.computeIfAbsent(key, k -> new RegionData());
	}

	public record Key(RegionCoord regionCoord, MapType mapType) {
	}
}
