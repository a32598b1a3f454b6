// Stand-in for carbonconfiglib's Config: a named config file made of top-level sections.
package carbonconfiglib.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
	final String name;
	final Map<String, ConfigSection> sections = new LinkedHashMap<>();

	public Config(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/** The section of that name, made on first use. */
	public ConfigSection add(String name) {
		return this.sections.computeIfAbsent(name, ConfigSection::new);
	}
}
