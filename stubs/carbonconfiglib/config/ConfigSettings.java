// Stand-in for carbonconfiglib's ConfigSettings: where a config file is kept.
package carbonconfiglib.config;

public class ConfigSettings {
	final String folder;

	private ConfigSettings(String folder) {
		this.folder = folder;
	}

	/** The file goes to config/<folder>/<name>.cfg. */
	public static ConfigSettings withFolder(String folder) {
		return new ConfigSettings(folder);
	}
}
