// Stand-in for JourneyMap's UIState: the map view and dimension an overlay event comes from.
package journeymap.api.v2.client.util;

import journeymap.api.v2.client.display.Context;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class UIState {
	public final Context.UI ui;
	public final ResourceKey<Level> dimension;

	public UIState(Context.UI ui, ResourceKey<Level> dimension) {
		this.ui = ui;
		this.dimension = dimension;
	}
}
