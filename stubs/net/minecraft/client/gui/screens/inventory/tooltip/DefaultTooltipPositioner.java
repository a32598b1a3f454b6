// Stand-in for Minecraft's DefaultTooltipPositioner: right of and above the mouse, kept inside the screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * When the tooltip would pass the right edge, this stub moves it to mouseX - 24 - width, where
 * Minecraft's moves it to mouseX - 12 - width (mouse at 300 and width 100 give 176 here, 188
 * there).
 */
public class DefaultTooltipPositioner implements ClientTooltipPositioner {
	public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

	private DefaultTooltipPositioner() {
	}

	@Override
	public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
		int x = mouseX + 12;
		int y = mouseY - 12;
		if(x + tooltipWidth > screenWidth)
			x = Math.max(mouseX - 24 - tooltipWidth, 4);
		if(y + tooltipHeight + 3 > screenHeight)
			y = screenHeight - tooltipHeight - 3;
		return new Vector2i(x, Math.max(y, 4));
	}
}
