// Stand-in for JourneyMap's WaypointFactory: makes client waypoints for mods.
package journeymap.api.v2.common.waypoint;

import java.util.concurrent.ThreadLocalRandom;

import journeymap.client.waypoint.ClientWaypointImpl;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class WaypointFactory {
	/** A waypoint named after its x and z, in a random colour. */
	public static Waypoint createClientWaypoint(String modId, BlockPos pos, ResourceKey<Level> primaryDimension, boolean persistent) {
		return new ClientWaypointImpl(modId, ClientWaypointImpl.defaultName(pos), pos, primaryDimension.location().toString(), ThreadLocalRandom.current().nextInt(0x1000000), persistent);
	}
}
