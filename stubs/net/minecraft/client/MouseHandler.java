// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels and the button/scroll callbacks a window would call.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
	private final Minecraft minecraft;
	private double xpos;
	private double ypos;
	private int activeButton = -1;

	public MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public double xpos() {
		return this.xpos;
	}

	public double ypos() {
		return this.ypos;
	}

	private double guiX() {
		return this.xpos * this.minecraft.getWindow().getGuiScaledWidth() / this.minecraft.getWindow().getScreenWidth();
	}

	private double guiY() {
		return this.ypos * this.minecraft.getWindow().getGuiScaledHeight() / this.minecraft.getWindow().getScreenHeight();
	}

	/** The window's cursor-moved callback, in window pixels. */
	public void onMove(long window, double x, double y) {
		double dx = (x - this.xpos) * this.minecraft.getWindow().getGuiScaledWidth() / this.minecraft.getWindow().getScreenWidth();
		double dy = (y - this.ypos) * this.minecraft.getWindow().getGuiScaledHeight() / this.minecraft.getWindow().getScreenHeight();
		this.xpos = x;
		this.ypos = y;
		if(this.minecraft.screen != null) {
			this.minecraft.screen.mouseMoved(this.guiX(), this.guiY());
			if(this.activeButton != -1)
				this.minecraft.screen.mouseDragged(this.guiX(), this.guiY(), this.activeButton, dx, dy);
		}
	}

	/** The window's mouse-button callback. */
	public void onPress(long window, int button, int action, int modifiers) {
		if(NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled())
			return;
		boolean pressed = action == GLFW.GLFW_PRESS;
		// Without a screen, no key mapping is set or clicked here, unlike Minecraft.
		if(this.minecraft.screen != null) {
			if(pressed)
				this.minecraft.screen.mouseClicked(this.guiX(), this.guiY(), button);
			else
				this.minecraft.screen.mouseReleased(this.guiX(), this.guiY(), button);
		}
		this.activeButton = pressed ? button : -1;
		NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
	}

	/** The window's scroll callback. */
	public void onScroll(long window, double xOffset, double yOffset) {
		// With no screen open the scroll is dropped rather than changing the hotbar slot as in
		// Minecraft, and the offsets skip its wheel-sensitivity factor.
		if(this.minecraft.screen != null)
			this.minecraft.screen.mouseScrolled(this.guiX(), this.guiY(), xOffset, yOffset);
	}
}
