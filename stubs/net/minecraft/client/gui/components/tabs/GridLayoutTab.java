// Stand-in for Minecraft's GridLayoutTab: a tab whose widgets sit in a grid layout.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.network.chat.Component;

public class GridLayoutTab implements Tab {
	private final Component title;
	protected final GridLayout layout = new GridLayout();

	public GridLayoutTab(Component title) {
		this.title = title;
	}

	@Override
	public Component getTabTitle() {
		return this.title;
	}

	@Override
	public void visitChildren(Consumer<AbstractWidget> consumer) {
		this.layout.visitWidgets(consumer);
	}

	/** Lays the grid out centred in the given area. */
	public void doLayout(int x, int y, int width) {
		this.layout.arrangeElements();
		this.layout.setX(x + (width - this.layout.getWidth()) / 2);
		this.layout.setY(y);
		this.layout.arrangeElements();
	}
}
