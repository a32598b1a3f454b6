// Stand-in for carbonconfiglib's ConfigHandler: loads and saves one config as config/<folder>/<name>.cfg under the
// game's config dir, writing every entry with its comment, and runs the loaded-listeners after each load.
package carbonconfiglib.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.TextForm;

public class ConfigHandler {
	private static final Logger LOGGER = LogManager.getLogger("CarbonConfig");
	final Config config;
	final ConfigSettings settings;
	final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public ConfigHandler(Config config, ConfigSettings settings) {
		this.config = config;
		this.settings = settings;
	}

	public Config getConfig() {
		return this.config;
	}

	public Path getConfigFile() {
		return FMLPaths.CONFIGDIR.get().resolve(this.settings.folder).resolve(this.config.getName() + ".cfg");
	}

	/** Entries present at this point are read from the file, and the file is written with all of them. */
	public void register() {
		this.load();
	}

	public void addLoadedListener(Runnable listener) {
		this.listeners.add(listener);
	}

	public synchronized void load() {
		Path file = this.getConfigFile();
		if(Files.exists(file)) {
			try {
				this.read(Files.readAllLines(file, StandardCharsets.UTF_8));
			}
			catch(IOException e) {
				LOGGER.error("Couldn't read config " + file, e);
			}
		}
		this.save();
		this.listeners.forEach(Runnable::run);
	}

	public synchronized void save() {
		List<String> lines = new ArrayList<>();
		lines.add("# Config: " + this.config.getName());
		for(ConfigSection section : this.config.sections.values())
			this.write(lines, section, section.name);
		Path file = this.getConfigFile();
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, lines, StandardCharsets.UTF_8);
		}
		catch(IOException e) {
			LOGGER.error("Couldn't write config " + file, e);
		}
	}

	private void write(List<String> lines, ConfigSection section, String path) {
		lines.add("");
		for(String comment : section.comment)
			lines.add("# " + comment);
		lines.add("[" + path + "]");
		for(ConfigEntry<?> entry : section.entries.values()) {
			for(String comment : entry.comment)
				lines.add("# " + comment);
			lines.add(entry.key + "=" + entry.save());
		}
		for(ConfigSection child : section.children.values())
			this.write(lines, child, path + "." + child.name);
	}

	private void read(List<String> lines) {
		ConfigSection section = null;
		for(int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			if(line.startsWith("[") && line.endsWith("]")) {
				section = this.findSection(line.substring(1, line.length() - 1).trim());
				continue;
			}
			int split = line.indexOf('=');
			if(split < 0)
				continue;
			StringBuilder value = new StringBuilder(line.substring(split + 1).trim());
			while(TextForm.depth(value) > 0 && i + 1 < lines.size())
				value.append('\n').append(lines.get(++i).trim());
			ConfigEntry<?> entry = section == null ? null : section.entries.get(line.substring(0, split).trim());
			if(entry == null)
				continue;
			ParseResult<?> result = entry.load(value.toString());
			if(result.hasError())
				LOGGER.warn("Config " + this.config.getName() + ": entry [" + entry.key + "] keeps " + entry.save() + ", " + result);
		}
	}

	private ConfigSection findSection(String path) {
		Map<String, ConfigSection> sections = this.config.sections;
		ConfigSection section = null;
		for(String name : path.split("\\.")) {
			section = sections.get(name);
			if(section == null)
				return null;
			sections = section.children;
		}
		return section;
	}
}
