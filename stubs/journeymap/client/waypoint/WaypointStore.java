// Stand-in for JourneyMap's WaypointStore: the waypoints saved in JourneyMap (kept in memory).
package journeymap.client.waypoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointStore {
	public static final WaypointStore INSTANCE = new WaypointStore();
	private final CopyOnWriteArrayList<ClientWaypointImpl> waypoints = new CopyOnWriteArrayList<>();

	public void save(ClientWaypointImpl waypoint) {
		this.waypoints.addIfAbsent(waypoint);
	}

	public List<ClientWaypointImpl> getAll() {
		return this.waypoints;
	}
}
