// Stand-in for Minecraft's WorldCreationUiState: what the world-creation screen has chosen so far.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * Keeps the world-creation screen's choices; hardcore forces hard difficulty and no commands, and
 * the target folder is worked out from the disk on each call. Unlike the game's, it notifies no
 * change listeners.
 */
public class WorldCreationUiState {
	private final Path savesFolder;
	private WorldCreationContext settings;
	private String name = "New World";
	private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
	private Difficulty difficulty = Difficulty.NORMAL;
	private boolean allowCommands;
	private String seed = "";
	private GameRules gameRules = new GameRules();

	public WorldCreationUiState(Path savesFolder, WorldCreationContext settings) {
		this.savesFolder = savesFolder;
		this.settings = settings;
	}

	public WorldCreationContext getSettings() {
		return this.settings;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** A folder name made from the world name that no world in the saves folder uses yet. */
	public String getTargetFolder() {
		String base = this.name.trim().replaceAll("[\\\\/:*?\"<>|.]", "_");
		if (base.isEmpty()) base = "World";
		String folder = base;
		for (int i = 1; Files.exists(this.savesFolder.resolve(folder)); i++) folder = base + " (" + i + ")";
		return folder;
	}

	public SelectedGameMode getGameMode() {
		return this.gameMode;
	}

	public boolean isHardcore() {
		return this.gameMode == SelectedGameMode.HARDCORE;
	}

	public Difficulty getDifficulty() {
		return this.isHardcore() ? Difficulty.HARD : this.difficulty;
	}

	public boolean isAllowCommands() {
		return !this.isHardcore() && this.allowCommands;
	}

	public GameRules getGameRules() {
		return this.gameRules;
	}

	public String getSeed() {
		return this.seed;
	}

	/** Takes the seed text; the world options get its number (any other text by its hash, none for a random seed). */
	public void setSeed(String seed) {
		this.seed = seed;
		String text = seed.trim();
		OptionalLong value;
		if (text.isEmpty()) value = OptionalLong.empty();
		else {
			long number;
			try {
				number = Long.parseLong(text);
			} catch (NumberFormatException e) {
				number = text.hashCode();
			}
			value = OptionalLong.of(number);
		}
		this.settings = this.settings.withOptions(options -> options.withSeed(value));
	}

	public enum SelectedGameMode {
		SURVIVAL("survival", GameType.SURVIVAL),
		HARDCORE("hardcore", GameType.SURVIVAL),
		CREATIVE("creative", GameType.CREATIVE),
		DEBUG("spectator", GameType.SPECTATOR);

		public final GameType gameType;
		private final String name;

		SelectedGameMode(String name, GameType gameType) {
			this.name = name;
			this.gameType = gameType;
		}
	}
}
