// Stand-in for carbonconfiglib's GuiUtils: aligned text, text scrolling inside a box, and texture regions.
package carbonconfiglib.gui.base.helpers;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class GuiUtils {

	public static void drawText(GuiGraphics graphics, Font font, Component text, float x, float y, Align align, int color) {
		graphics.drawString(font, text, (int)(x - align.align(font.width(text))), (int)y, color, false);
	}

	/** Text aligned in the box; text wider than the box scrolls back and forth, the hash shifting its phase. */
	public static void drawScrollingText(GuiGraphics graphics, Font font, Component text, float x, float y, float width, float height, Align align, int color, int hash) {
		int textWidth = font.width(text);
		int textY = (int)(y + (height - font.lineHeight) / 2F);
		if(textWidth <= width) {
			graphics.drawString(font, text, (int)align.alignStart(x, width, textWidth), textY, color, false);
			return;
		}
		int overflow = (int)(textWidth - width);
		long step = ((System.currentTimeMillis() + hash) / 50L) % (overflow * 2L);
		int offset = (int)(step > overflow ? overflow * 2L - step : step);
		graphics.enableScissor((int)x, (int)y, (int)(x + width), (int)(y + height));
		graphics.drawString(font, text, (int)x - offset, textY, color, false);
		graphics.disableScissor();
	}

	/** Draws the icon stretched over the box; iconWidth/iconHeight is the icon's size in its sheet. */
	public static void drawTextureRegion(GuiGraphics graphics, float x, float y, float width, float height, Icon icon, float iconWidth, float iconHeight) {
		graphics.blit(icon.texture(), (int)x, (int)y, (int)width, (int)height, icon.x(), icon.y(), (int)iconWidth, (int)iconHeight, icon.sheetWidth(), icon.sheetHeight());
	}
}
