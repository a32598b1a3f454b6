// Stand-in for JourneyMap's MapType: one map of a dimension (day, night, an underground slice, topography or biome).
package journeymap.client.model;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapType(Name name, Integer vSlice, ResourceKey<Level> dimension) {
	public enum Name {
		day, night, underground, topo, biome
	}

	public static MapType day(ResourceKey<Level> dimension) {
		return new MapType(Name.day, null, dimension);
	}

	public static MapType night(ResourceKey<Level> dimension) {
		return new MapType(Name.night, null, dimension);
	}

	public static MapType underground(int vSlice, ResourceKey<Level> dimension) {
		return new MapType(Name.underground, vSlice, dimension);
	}

	public static MapType topo(ResourceKey<Level> dimension) {
		return new MapType(Name.topo, null, dimension);
	}

	public static MapType biome(ResourceKey<Level> dimension) {
		return new MapType(Name.biome, null, dimension);
	}

	/** The folder of this map's region images in the dimension's folder: the name, or the slice for underground maps. */
	public String folder() {
		return this.vSlice == null ? this.name.name() : String.valueOf(this.vSlice);
	}
}
