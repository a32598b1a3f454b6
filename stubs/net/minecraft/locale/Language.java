// Stand-in for Minecraft's Language: the en_us texts of every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
	private static volatile Language instance;
	private final Map<String, String> texts;

	private Language(Map<String, String> texts) {
		this.texts = texts;
	}

	public static Language getInstance() {
		if (instance == null) instance = loadDefault();
		return instance;
	}

	/** Reads assets/<namespace>/lang/en_us.json of each namespace folder on the class path. */
	private static Language loadDefault() {
		Map<String, String> texts = new HashMap<>();
		try {
			Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
			while (roots.hasMoreElements()) {
				for (Path file : langFiles(roots.nextElement())) {
					try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
						for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
							// Each text is stored exactly as written. The game's default loader
							// rewrites numeric format codes such as %d or %.1f into %s while
							// reading, so strings built from these texts with String.format can
							// behave differently.
							texts.put(entry.getKey(), entry.getValue().getAsString());
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Language(texts);
	}

	/** The en_us.json files under an assets folder of the class path (none for a folder inside a jar). */
	private static List<Path> langFiles(URL assets) throws IOException {
		try (Stream<Path> dirs = Files.list(Path.of(assets.toURI()))) {
			return dirs.map(dir -> dir.resolve("lang/en_us.json")).filter(Files::exists).toList();
		} catch (URISyntaxException | FileSystemNotFoundException e) {
			return List.of();
		}
	}

	public String getOrDefault(String key, String fallback) {
		return this.texts.getOrDefault(key, fallback);
	}

	public String getOrDefault(String key) {
		return this.getOrDefault(key, key);
	}

	public boolean has(String key) {
		return this.texts.containsKey(key);
	}
}
