// Stand-in for JourneyMap's RegionImageHandler: where a region's image of one map type is stored (<world dir>/<namespace>~<dimension>/<map type>/<x>,<z>.png).
package journeymap.client.io;

import java.io.File;

import journeymap.client.model.MapType;
import journeymap.client.model.RegionCoord;

import net.minecraft.resources.ResourceLocation;

public class RegionImageHandler {
	public static File getRegionImageFile(RegionCoord rCoord, MapType mapType) {
		ResourceLocation dim = rCoord.dimension().location();
		return new File(rCoord.worldDir(), dim.getNamespace() + "~" + dim.getPath() + "/" + mapType.folder() + "/" + rCoord.regionX() + "," + rCoord.regionZ() + ".png");
	}
}
