// Stand-in for JourneyMap's FullscreenEventRegistry: the fullscreen map's events that mods subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.common.event.impl.Event;

public class FullscreenEventRegistry {
	/** Invoked by the fullscreen map each time its right-click menu opens. */
	public static final Event<PopupMenuEvent.FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new Event<>();
}
