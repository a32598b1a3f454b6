// Stand-in for carbonconfiglib's CarbonConfig entry point: makes config handlers and opens a config screen.
package carbonconfiglib;

import net.minecraft.client.Minecraft;

import carbonconfiglib.config.Config;
import carbonconfiglib.config.ConfigHandler;
import carbonconfiglib.config.ConfigSettings;
import carbonconfiglib.gui.api.IModConfig;
import carbonconfiglib.gui.screens.ConfigListScreen;

public class CarbonConfig {
	public static final CarbonConfig CONFIGS = new CarbonConfig();

	/** The handler that loads and saves the config; entries are added to the config before its register(). */
	public ConfigHandler createConfig(Config config, ConfigSettings settings) {
		return new ConfigHandler(config, settings);
	}

	/** Opens the config screen at the section path over the current screen. */
	public static void openLocalConfigFolder(IModConfig config, String[] path) {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.setScreen(new ConfigListScreen(minecraft.screen, config, path));
	}
}
