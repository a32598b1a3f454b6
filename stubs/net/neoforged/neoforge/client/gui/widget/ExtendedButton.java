// Stand-in for NeoForge's ExtendedButton: a Button with the plain constructor.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ExtendedButton extends Button {
	public ExtendedButton(int x, int y, int width, int height, Component message, OnPress handler) {
		super(x, y, width, height, message, handler, DEFAULT_NARRATION);
	}
}
