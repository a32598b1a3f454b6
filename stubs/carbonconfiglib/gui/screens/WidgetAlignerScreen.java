// Stand-in for carbonconfiglib's WidgetAlignerScreen: only the renderer interface the aligner screen previews a HUD widget with.
package carbonconfiglib.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

import carbonconfiglib.impl.entries.WidgetAligner;

public class WidgetAlignerScreen {

	public interface OverlayRenderer {
		void render(GuiGraphics graphics, int width, int height, float partialTicks, WidgetAligner aligner);

		double unscaledWidth();

		double unscaledHeight();
	}
}
