// Stand-in for Minecraft's KeyboardHandler: the key and character callbacks a window would call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
	private final Minecraft minecraft;

	public KeyboardHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** The window's key callback: the open screen gets the key, otherwise the key mappings do. */
	public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
		boolean down = action != GLFW.GLFW_RELEASE;
		InputConstants.setKeyDown(key, down);
		if(this.minecraft.screen != null) {
			if(down)
				this.minecraft.screen.keyPressed(key, scanCode, modifiers);
			else
				this.minecraft.screen.keyReleased(key, scanCode, modifiers);
		}
		else {
			InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
			KeyMapping.set(mapped, down);
			if(action == GLFW.GLFW_PRESS)
				KeyMapping.click(mapped);
		}
		NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
	}

	/** The window's character callback. */
	public void charTyped(long window, int codePoint, int modifiers) {
		if(this.minecraft.screen != null)
			this.minecraft.screen.charTyped((char) codePoint, modifiers);
	}
}
