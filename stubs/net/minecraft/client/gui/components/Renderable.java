// Stand-in for Minecraft's Renderable: anything drawn with the frame's GuiGraphics.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
	void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
