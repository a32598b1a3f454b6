// Stand-in for Minecraft's PackRepository: the data packs a world can use, here the folders of its datapacks folder.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository implements AutoCloseable {
	private final Path folder;

	public PackRepository(Path folder) {
		this.folder = folder;
	}

	/** The pack folders, sorted by name. */
	public List<Path> getPackFolders() {
		if (!Files.isDirectory(this.folder)) return List.of();
		try (Stream<Path> packs = Files.list(this.folder)) {
			return packs.filter(Files::isDirectory).sorted().toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
	}
}
