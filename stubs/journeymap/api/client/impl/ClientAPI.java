// Stand-in for JourneyMap's client API: keeps the overlays mods show; the fullscreen map hands mouse clicks to them.
package journeymap.api.client.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import journeymap.api.v2.client.display.PolygonOverlay;

public class ClientAPI {
	public static final ClientAPI INSTANCE = new ClientAPI();
	private final CopyOnWriteArrayList<PolygonOverlay> shown = new CopyOnWriteArrayList<>();

	public void show(PolygonOverlay overlay) {
		this.shown.addIfAbsent(overlay);
	}

	public void remove(PolygonOverlay overlay) {
		this.shown.remove(overlay);
	}

	public List<PolygonOverlay> getShown() {
		return this.shown;
	}
}
