// Stand-in for Minecraft's TabNavigationBar: the row of tab titles along the top of a tabbed screen.
package net.minecraft.client.gui.components.tabs;

import com.google.common.collect.ImmutableList;

public class TabNavigationBar {
	private final int width;
	private final ImmutableList<Tab> tabs;

	public TabNavigationBar(int width, ImmutableList<Tab> tabs) {
		this.width = width;
		this.tabs = tabs;
	}

	public int getWidth() {
		return this.width;
	}
}
