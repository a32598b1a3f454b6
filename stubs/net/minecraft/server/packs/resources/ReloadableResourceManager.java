// Stand-in for Minecraft's ReloadableResourceManager: the client's resources, read from assets/<namespace>/<path> on the
// class path (the mod's own assets are its only resource pack), and the listeners a reload runs.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.InactiveProfiler;

public class ReloadableResourceManager implements ResourceManager {
	private final ClassLoader loader;
	private final List<PreparableReloadListener> listeners = new ArrayList<>();

	public ReloadableResourceManager(ClassLoader loader) {
		this.loader = loader;
	}

	public void registerReloadListener(PreparableReloadListener listener) {
		this.listeners.add(listener);
	}

	/** Runs every listener: preparing on the background executor, applying on the game executor. */
	public CompletableFuture<Void> createReload(Executor backgroundExecutor, Executor gameExecutor) {
		List<CompletableFuture<Void>> steps = new ArrayList<>();
		// The barrier given here hands each value straight back, so one listener may apply before
		// the others finish preparing. In Minecraft the barrier holds every listener until all
		// have prepared.
		for(PreparableReloadListener listener : this.listeners)
			steps.add(listener.reload(CompletableFuture::completedFuture, this, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, backgroundExecutor, gameExecutor));
		return CompletableFuture.allOf(steps.toArray(CompletableFuture[]::new));
	}

	@Override
	public Optional<Resource> getResource(ResourceLocation location) {
		URL url = this.loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
		return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
	}

	@Override
	public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> result = new TreeMap<>();
		try {
			Enumeration<URL> roots = this.loader.getResources("assets");
			while(roots.hasMoreElements()) {
				Path assets = toPath(roots.nextElement());
				try(Stream<Path> namespaces = Files.list(assets)) {
					for(Path namespace : (Iterable<Path>) namespaces::iterator) {
						Path folder = namespace.resolve(path);
						if(!Files.isDirectory(folder))
							continue;
						try(Stream<Path> files = Files.walk(folder)) {
							for(Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
								ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName().toString().replace("/", "") + ":" + path + "/" + folder.relativize(file).toString().replace('\\', '/'));
								// When two class-path roots hold the same asset, putIfAbsent keeps
								// the first root found. Minecraft's manager lets the later pack
								// win instead.
								if(id != null && filter.test(id))
									result.putIfAbsent(id, new Resource("classpath", () -> Files.newInputStream(file)));
							}
						}
					}
				}
			}
		}
		catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return result;
	}

	private static Path toPath(URL url) throws IOException {
		try {
			if(url.getProtocol().equals("jar")) {
				try {
					FileSystem system = FileSystems.newFileSystem(url.toURI(), Collections.emptyMap());
					return system.provider().getPath(url.toURI());
				}
				catch(FileSystemAlreadyExistsException e) {
					return Path.of(url.toURI());
				}
			}
			return Path.of(url.toURI());
		}
		catch(URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
