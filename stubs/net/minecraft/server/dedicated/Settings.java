// Stand-in for Minecraft's Settings: a properties file whose reads put the default of a missing key back into it.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Settings<T extends Settings<T>> {
	private static final Logger LOGGER = LogManager.getLogger();
	protected final Properties properties;

	public Settings(Properties properties) {
		this.properties = properties;
	}

	/** Reads the file; a missing or unreadable file gives empty properties. */
	public static Properties loadFromFile(Path path) {
		Properties properties = new Properties();
		if (Files.exists(path)) {
			try (InputStream in = Files.newInputStream(path)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.error("Failed to load properties from file: {}", path, e);
			}
		}
		return properties;
	}

	public void store(Path path) {
		try (OutputStream out = Files.newOutputStream(path)) {
			this.properties.store(out, "Minecraft server properties");
		} catch (IOException e) {
			LOGGER.error("Failed to store properties to file: {}", path);
		}
	}

	protected String get(String key, String defaultValue) {
		String value = this.properties.getProperty(key);
		if (value == null) {
			this.properties.setProperty(key, defaultValue);
			return defaultValue;
		}
		return value;
	}

	/**
	 * A value that does not parse is read as the default (as false for a boolean), but its text
	 * stays in the properties; the game's Settings stores the value it read in its place.
	 */
	protected int get(String key, int defaultValue) {
		try {
			return Integer.parseInt(this.get(key, Integer.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	protected long get(String key, long defaultValue) {
		try {
			return Long.parseLong(this.get(key, Long.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	protected boolean get(String key, boolean defaultValue) {
		return Boolean.parseBoolean(this.get(key, Boolean.toString(defaultValue)));
	}
}
