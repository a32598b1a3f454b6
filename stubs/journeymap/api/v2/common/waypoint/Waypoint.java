// Stand-in for JourneyMap's API Waypoint: a named, coloured point in a dimension.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;

public interface Waypoint {
	String getPrimaryDimension();

	BlockPos getBlockPos();

	String getName();

	int getColor();

	void setColor(int color);
}
