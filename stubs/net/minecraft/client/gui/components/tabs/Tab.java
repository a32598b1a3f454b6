// Stand-in for Minecraft's Tab: one page of a tabbed screen.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public interface Tab {
	Component getTabTitle();

	void visitChildren(Consumer<AbstractWidget> consumer);
}
