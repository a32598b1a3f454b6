// Stand-in for Minecraft's MultiPackResourceManager: the data of several data packs, each a folder holding
// data/<namespace>/<path>; a later pack wins.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements CloseableResourceManager {
	private final List<Path> packs;

	public MultiPackResourceManager(List<Path> packs) {
		this.packs = List.copyOf(packs);
	}

	@Override
	public Optional<Resource> getResource(ResourceLocation location) {
		for (int i = this.packs.size() - 1; i >= 0; i--) {
			Path file = this.packs.get(i).resolve("data").resolve(location.getNamespace()).resolve(location.getPath());
			if (Files.isRegularFile(file)) return Optional.of(new Resource(this.packs.get(i).getFileName().toString(), () -> Files.newInputStream(file)));
		}
		return Optional.empty();
	}

	@Override
	public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> result = new TreeMap<>();
		for (Path pack : this.packs) {
			Path data = pack.resolve("data");
			if (!Files.isDirectory(data)) continue;
			try (Stream<Path> namespaces = Files.list(data)) {
				for (Path namespace : namespaces.toList()) {
					Path folder = namespace.resolve(path);
					if (!Files.isDirectory(folder)) continue;
					try (Stream<Path> files = Files.walk(folder)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), namespace.relativize(file).toString().replace('\\', '/'));
							if (filter.test(id)) result.put(id, new Resource(pack.getFileName().toString(), () -> Files.newInputStream(file)));
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return result;
	}

	/**
	 * The body is empty here. Minecraft's MultiPackResourceManager closes each of its packs on
	 * close, but this stub's packs are plain folders that are opened only for each read.
	 */
	@Override
	public void close() {
	}
}
