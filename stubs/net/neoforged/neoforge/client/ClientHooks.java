// Stand-in for NeoForge's ClientHooks: the stack of screens layered under the open one.
package net.neoforged.neoforge.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ClientHooks {
	private static final Deque<Screen> GUI_LAYERS = new ArrayDeque<>();

	/** Opens the screen over the current one, which stays below without being removed. */
	public static void pushGuiLayer(Minecraft minecraft, Screen screen) {
		if(minecraft.screen != null)
			GUI_LAYERS.push(minecraft.screen);
		minecraft.screen = screen;
		screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
	}

	/** Removes the top screen and shows the one below it, or no screen when there is none. */
	public static void popGuiLayer(Minecraft minecraft) {
		if(GUI_LAYERS.isEmpty()) {
			minecraft.setScreen(null);
			return;
		}
		if(minecraft.screen != null)
			minecraft.screen.removed();
		minecraft.screen = GUI_LAYERS.pop();
	}

	/** Drops the layers; each of them is removed. */
	public static void clearGuiLayers(Minecraft minecraft) {
		while(!GUI_LAYERS.isEmpty())
			GUI_LAYERS.pop().removed();
	}

	/** The layered screens, bottom first. */
	public static List<Screen> getGuiLayers() {
		List<Screen> layers = new java.util.ArrayList<>(GUI_LAYERS);
		java.util.Collections.reverse(layers);
		return layers;
	}
}
