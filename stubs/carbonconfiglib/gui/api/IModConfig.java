// Stand-in for carbonconfiglib's IModConfig: one mod config as the config screens show it.
package carbonconfiglib.gui.api;

import carbonconfiglib.config.ConfigHandler;

public interface IModConfig {
	String getModId();

	ConfigHandler getHandler();

	static IModConfig carbon(String modId, ConfigHandler handler) {
		return new IModConfig() {
			@Override
			public String getModId() {
				return modId;
			}

			@Override
			public ConfigHandler getHandler() {
				return handler;
			}
		};
	}
}
