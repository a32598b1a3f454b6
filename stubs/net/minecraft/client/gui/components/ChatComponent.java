// Stand-in for Minecraft's ChatComponent: the chat lines shown to the player, newest last. While the chat is open its lines, wrapped to
// 320 pixels, stand upward from 40 pixels above the bottom of the screen (the newest lowest), text from x 4, 9 pixels a line.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();

	public void addMessage(Component message) {
		synchronized(this.messages) {
			this.messages.add(message);
		}
	}

	public List<Component> getMessages() {
		synchronized(this.messages) {
			return new ArrayList<>(this.messages);
		}
	}

	/** The shown lines, newest first. */
	private List<FormattedCharSequence> lines() {
		List<FormattedCharSequence> lines = new ArrayList<>();
		List<Component> messages = this.getMessages();
		for(int i = messages.size() - 1; i >= 0; i--) {
			List<FormattedCharSequence> split = Minecraft.getInstance().font.split(messages.get(i), 320);
			for(int j = split.size() - 1; j >= 0; j--)
				lines.add(split.get(j));
		}
		return lines;
	}

	public void render(GuiGraphics graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
		List<FormattedCharSequence> lines = this.lines();
		for(int i = 0, y = graphics.guiHeight() - 49; i < lines.size() && y >= 0; i++, y -= 9)
			graphics.drawString(Minecraft.getInstance().font, lines.get(i), 4, y, 0xFFFFFF);
	}

	/** The style of the chat text at x y (GUI coordinates), or null where there is none. */
	public Style getClickedComponentStyleAt(double x, double y) {
		int line = Mth.floor((Minecraft.getInstance().getWindow().getGuiScaledHeight() - 40 - y) / 9.0D);
		List<FormattedCharSequence> lines = this.lines();
		if(line < 0 || line >= lines.size() || x < 4)
			return null;
		Font font = Minecraft.getInstance().font;
		int[] left = {Mth.floor(x) - 4};
		Style[] found = new Style[1];
		lines.get(line).accept((index, style, codePoint) -> {
			left[0] -= font.width(Character.toString(codePoint));
			if(left[0] >= 0)
				return true;
			found[0] = style;
			return false;
		});
		return found[0];
	}
}
