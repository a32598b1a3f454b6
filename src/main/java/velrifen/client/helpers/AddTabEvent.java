package velrifen.client.helpers;

import net.minecraft.client.gui.layouts.GridLayout;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus when the Game tab of the world-creation screen is built, so widgets can be
 * added to its grid.
 */
public class AddTabEvent extends Event {
	GridLayout.RowHelper helper;
	
	public AddTabEvent(GridLayout.RowHelper helper) {
		this.helper = helper;
	}
	
	public GridLayout.RowHelper getHelper() {
		return this.helper;
	}
}
