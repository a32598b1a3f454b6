// Stand-in for carbonconfiglib's ConfigListScreen: a plain screen naming the configs (and the section) it was opened
// for and where their files are; closing it returns to the parent screen.
package carbonconfiglib.gui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import carbonconfiglib.gui.api.IModConfig;
import carbonconfiglib.gui.impl.carbon.ModConfigs;

public class ConfigListScreen extends Screen {
	final Screen parent;
	final List<IModConfig> configs;
	final String[] path;

	public ConfigListScreen(Screen parent, ModConfigs configs) {
		this(parent, configs.getConfigs(), new String[0]);
	}

	public ConfigListScreen(Screen parent, IModConfig config, String[] path) {
		this(parent, List.of(config), path);
	}

	private ConfigListScreen(Screen parent, List<IModConfig> configs, String[] path) {
		super(Component.literal("Configs"));
		this.parent = parent;
		this.configs = configs;
		this.path = path;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		super.render(graphics, mouseX, mouseY, partialTicks);
		int y = 10;
		for(IModConfig config : this.configs) {
			String section = this.path.length == 0 ? "" : " [" + String.join(".", this.path) + "]";
			graphics.drawString(this.font, config.getModId() + ": " + config.getHandler().getConfig().getName() + section, 10, y, 0xFFFFFFFF);
			graphics.drawString(this.font, config.getHandler().getConfigFile().toString(), 10, y + 10, 0xFFA0A0A0);
			y += 25;
		}
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}
}
