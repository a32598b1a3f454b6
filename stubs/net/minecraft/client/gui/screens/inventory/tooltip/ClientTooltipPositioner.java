// Stand-in for Minecraft's ClientTooltipPositioner: places a tooltip of a given size near the mouse.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public interface ClientTooltipPositioner {
	Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
