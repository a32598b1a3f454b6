// Stand-in for NeoForge's FMLPaths: the game folder (the working directory of the start) and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR(""),
	CONFIGDIR("config");

	private final String relative;
	private Path path;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public static void loadAbsolutePaths(Path gameDir) {
		for (FMLPaths value : values()) {
			value.path = gameDir.resolve(value.relative).toAbsolutePath().normalize();
			try {
				Files.createDirectories(value.path);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public Path get() {
		if (this.path == null) loadAbsolutePaths(Path.of(""));
		return this.path;
	}
}
