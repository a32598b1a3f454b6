package velrifen.base.impl.tooltips.renderers;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import velrifen.base.impl.tooltips.components.PaddingComponent;

/**
 * Draws a PaddingComponent: empty space of its height, with a separator line across the tooltip
 * when it has one. It claims no width itself; the tooltip event sets the width to draw across.
 */
public class PaddingRenderer implements ClientTooltipComponent {
	PaddingComponent component;
	int drawWidth;
	
	public PaddingRenderer(PaddingComponent component) {
		this.component = component;
	}
	
	public void setDrawWidth(int width) {
		this.drawWidth = width;
	}
	
	@Override
	public int getHeight() {
		return this.component.height();
	}
	
	@Override
	public int getWidth(Font font) {
		return 0;
	}
	
	@Override
	public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
		if(!this.component.hasLine())
			return;
		int lineY = y + this.getHeight() / 2 - 1;
		graphics.fill(x, lineY, x + this.drawWidth, lineY + 1, 0xFF505050);
	}
}
