// Stand-in for carbonconfiglib's ModConfigs: the configs of one mod, listed by the config screen.
package carbonconfiglib.gui.impl.carbon;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;

import carbonconfiglib.config.ConfigHandler;
import carbonconfiglib.gui.api.IModConfig;

public class ModConfigs {
	final ModContainer container;
	final List<IModConfig> configs = new ArrayList<>();

	public ModConfigs(ModContainer container) {
		this.container = container;
	}

	public void addConfig(ConfigHandler handler) {
		this.configs.add(IModConfig.carbon(this.container.getModId(), handler));
	}

	public List<IModConfig> getConfigs() {
		return this.configs;
	}
}
