// Stand-in for JourneyMap's UIManager: opens JourneyMap's screens.
package journeymap.client.ui;

import journeymap.client.ui.waypoint.WaypointEditor;
import journeymap.client.waypoint.ClientWaypointImpl;

import net.minecraft.client.Minecraft;

public class UIManager {
	public static final UIManager INSTANCE = new UIManager();

	public void openWaypointEditor(ClientWaypointImpl waypoint, boolean isNew) {
		Minecraft.getInstance().setScreen(new WaypointEditor(waypoint, isNew));
	}
}
