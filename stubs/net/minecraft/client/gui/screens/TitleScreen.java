// Stand-in for Minecraft's TitleScreen: the main menu, with its Singleplayer button only.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.translatable("narrator.screen.title"));
	}

	/** Singleplayer opens the world creation, as the game's world list does when there is no world yet (the list is left out). */
	@Override
	protected void init() {
		this.addRenderableWidget(Button.builder(Component.translatableWithFallback("menu.singleplayer", "Singleplayer"), button -> CreateWorldScreen.openFresh(this.minecraft, this))
				.bounds(this.width / 2 - 100, this.height / 4 + 48, 200, 20).build());
	}
}
