// Stand-in for JourneyMap's PopupMenuEvent: a map's right-click menu being opened, which mods add entries to.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;

public class PopupMenuEvent {
	private final ModPopupMenu popupMenu;

	protected PopupMenuEvent(ModPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	public ModPopupMenu getPopupMenu() {
		return this.popupMenu;
	}

	public static class FullscreenPopupMenuEvent extends PopupMenuEvent {
		public FullscreenPopupMenuEvent(ModPopupMenu popupMenu) {
			super(popupMenu);
		}
	}
}
