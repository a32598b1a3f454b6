// Stand-in for JourneyMap's display Context: the map views and map types an overlay can be active in.
package journeymap.api.v2.client.display;

import java.util.EnumSet;

public final class Context {
	public enum UI {
		Fullscreen
	}

	public enum MapType {
		Day, Night, Underground, Topo, Biome;

		public static EnumSet<MapType> all() {
			return EnumSet.allOf(MapType.class);
		}
	}
}
