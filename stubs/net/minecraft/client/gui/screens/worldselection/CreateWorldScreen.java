// Stand-in for Minecraft's CreateWorldScreen: the world-creation screen with its Game and World tabs; the Game tab is shown.
package net.minecraft.client.gui.screens.worldselection;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

public class CreateWorldScreen extends Screen {
	private final Screen lastScreen;
	private TabNavigationBar tabNavigationBar;
	private Path tempDataPackDir;
	private final WorldCreationUiState uiState;

	public CreateWorldScreen(Minecraft minecraft, Screen lastScreen) {
		super(Component.translatable("selectWorld.create"));
		this.lastScreen = lastScreen;
		RegistryAccess.Frozen registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
		LayeredRegistryAccess<RegistryLayer> layers = new LayeredRegistryAccess<>(List.of(RegistryLayer.values()), Collections.nCopies(RegistryLayer.values().length, registries));
		this.uiState = new WorldCreationUiState(minecraft.getLevelSource().getBaseDir(), new WorldCreationContext(new WorldOptions(new Random().nextLong()), layers, new ReloadableServerResources(registries), WorldDataConfiguration.DEFAULT));
	}

	public WorldCreationUiState getUiState() {
		return this.uiState;
	}

	public static void openFresh(Minecraft minecraft, Screen lastScreen) {
		// Opens at once here; Minecraft first loads the data packs and world presets behind a
		// preparing screen.
		minecraft.setScreen(new CreateWorldScreen(minecraft, lastScreen));
	}

	@Override
	protected void init() {
		GameTab game = new GameTab();
		// The tab bar is never added as a widget, so no tab row is drawn or clickable and only the
		// Game tab's widgets exist; Minecraft switches tabs through it.
		this.tabNavigationBar = new TabNavigationBar(this.width, ImmutableList.of(game, new WorldTab()));
		game.doLayout(0, 24, this.width);
		game.visitChildren(this::addRenderableWidget);
		// Only Cancel is built; Minecraft's footer also has a Create New World button.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose()).bounds(this.width / 2 + 5, this.height - 28, 150, 20).build());
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.lastScreen);
	}

	class GameTab extends GridLayoutTab {
		private final EditBox nameEdit;

		GameTab() {
			super(Component.translatable("createWorld.tab.game.title"));
			GridLayout.RowHelper rowHelper = this.layout.rowSpacing(8).createRowHelper(1);
			this.nameEdit = rowHelper.addChild(new EditBox(CreateWorldScreen.this.font, 208, 20, Component.translatable("selectWorld.enterName")));
			this.nameEdit.setValue(CreateWorldScreen.this.uiState.getName());
			this.nameEdit.setResponder(CreateWorldScreen.this.uiState::setName);
		}
	}

	class WorldTab extends GridLayoutTab {
		private final EditBox seedEdit;

		WorldTab() {
			super(Component.translatable("createWorld.tab.world.title"));
			GridLayout.RowHelper rowHelper = this.layout.rowSpacing(8).createRowHelper(1);
			this.seedEdit = rowHelper.addChild(new EditBox(CreateWorldScreen.this.font, 308, 20, Component.translatable("selectWorld.enterSeed")));
			this.seedEdit.setValue(CreateWorldScreen.this.uiState.getSeed());
			this.seedEdit.setResponder(CreateWorldScreen.this.uiState::setSeed);
		}
	}
}
