// Stand-in for JourneyMap's IOverlayListener: what an overlay is told about the mouse; onMouseClick returns whether the map goes on handling the click.
package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;

import net.minecraft.core.BlockPos;

public interface IOverlayListener {
	void onActivate(UIState uiState);

	void onDeactivate(UIState uiState);

	boolean onMouseClick(UIState state, Point2D.Double mousePosition, BlockPos blockCoord, int mouseButton, boolean doubleClick);

	void onMouseMove(UIState state, Point2D.Double mousePosition, BlockPos blockCoord);

	void onMouseOut(UIState state, Point2D.Double mousePosition, BlockPos blockCoord);

	void onOverlayMenuPopup(UIState state, Point2D.Double mousePosition, BlockPos blockCoord, ModPopupMenu modPopupMenu);
}
