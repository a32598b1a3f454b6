// Stand-in for Minecraft's Util: the shared background executor and the small helpers this mod calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public class Util {
	private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
	private static final ExecutorService BACKGROUND_EXECUTOR = new ForkJoinPool(Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), pool -> {
		ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
		thread.setName("Worker-Main-" + WORKER_COUNT.getAndIncrement());
		return thread;
	}, null, true);

	public static ExecutorService backgroundExecutor() {
		return BACKGROUND_EXECUTOR;
	}

	/** Copies the file or folder at path, which lies in the source folder, to the same place in the target folder. */
	public static void copyBetweenDirs(java.nio.file.Path source, java.nio.file.Path target, java.nio.file.Path path) throws java.io.IOException {
		java.nio.file.Path destination = target.resolve(source.relativize(path).toString());
		if (java.nio.file.Files.isDirectory(path)) java.nio.file.Files.createDirectories(destination);
		else {
			java.nio.file.Files.createDirectories(destination.getParent());
			java.nio.file.Files.copy(path, destination);
		}
	}

	/** The translation key of a registered thing: type.namespace.path with the path's slashes as dots. */
	public static String makeDescriptionId(String type, ResourceLocation id) {
		return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	public static <T> T make(T object, Consumer<? super T> initializer) {
		initializer.accept(object);
		return object;
	}

	public static OS getPlatform() {
		return OS.UNKNOWN;
	}

	/** The operating system; there is no desktop here, so opening a link reports it on standard output. */
	public enum OS {
		UNKNOWN;

		public void openUri(String uri) {
			System.out.println("Open link: " + uri);
		}
	}
}
