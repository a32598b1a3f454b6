// Stand-in for JourneyMap's DataCache: the player as JourneyMap tracks it, and the block area each shown polygon covers, worked out once and kept until invalidated.
package journeymap.client.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.client.model.EntityDTO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public class DataCache {
	public static final DataCache INSTANCE = new DataCache();
	private final Map<PolygonOverlay, int[]> polygonAreas = new ConcurrentHashMap<>();

	public static EntityDTO getPlayer() {
		return new EntityDTO(Minecraft.getInstance().player);
	}

	/** Whether the block lies in the bounds of the polygon's corners (edges included). */
	public boolean isInPolygon(PolygonOverlay overlay, BlockPos pos) {
		int[] area = this.polygonAreas.computeIfAbsent(overlay, polygon -> {
			List<BlockPos> points = polygon.getOuterArea().getPoints();
			int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
			for (BlockPos point : points) {
				bounds[0] = Math.min(bounds[0], point.getX());
				bounds[1] = Math.min(bounds[1], point.getZ());
				bounds[2] = Math.max(bounds[2], point.getX());
				bounds[3] = Math.max(bounds[3], point.getZ());
			}
			return bounds;
		});
		return pos.getX() >= area[0] && pos.getZ() >= area[1] && pos.getX() <= area[2] && pos.getZ() <= area[3];
	}

	public void invalidatePolygon(PolygonOverlay overlay) {
		this.polygonAreas.remove(overlay);
	}
}
