package launcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import velrifen.base.mixins.common.chunk.BlockStateMixin;
import velrifen.base.mixins.common.chunk.ChunkHolderMixin;
import velrifen.base.mixins.common.chunk.ChunkSectionMixin;
import velrifen.base.mixins.common.forge.BiomeModifierRemoverMixin;
import velrifen.base.mixins.common.forge.StructureModifierRemoverMixin;
import velrifen.base.mixins.common.server.ChunkMapAccessorMixin;
import velrifen.base.mixins.common.server.ChunkMapMixin;
import velrifen.base.mixins.common.server.ChunkQueueSorterMixin;
import velrifen.base.mixins.common.server.DedicatedServerMixin;
import velrifen.base.mixins.common.server.LevelStemMixin;
import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.base.mixins.common.server.ServerPropertiesMixin;
import velrifen.base.mixins.common.storage.ChunkLoaderMixin;
import velrifen.base.mixins.common.storage.ChunkManagerMixin;
import velrifen.base.mixins.common.storage.IOWorkerMixin;
import velrifen.base.mixins.common.storage.RegionFileCacheMixin;
import velrifen.base.mixins.common.storage.RegionFileMixin;
import velrifen.base.mixins.common.storage.RegionSectionCacheMixin;
import velrifen.base.mixins.common.storage.ServerChunkProviderMixin;
import velrifen.base.mixins.common.storage.SimpleRegionStorageMixin;
import velrifen.base.mixins.common.storage.TicketManagerMixin;

/**
 * The launcher started in its own process on a folder of a test, for job tests: lines are typed
 * into its standard input and its standard output is read line by line.
 */
public final class LaunchedGame implements AutoCloseable {
	/** What the started process runs (the host, the server and the common mixins), named so that the tools compile it with the test. */
	static final Class<?>[] STARTED = {Main.class, PropertyService.class, net.minecraft.server.Main.class, BlockStateMixin.class, ChunkHolderMixin.class, ChunkSectionMixin.class,
			BiomeModifierRemoverMixin.class, StructureModifierRemoverMixin.class, ChunkMapAccessorMixin.class, ChunkMapMixin.class, ChunkQueueSorterMixin.class, DedicatedServerMixin.class,
			LevelStemMixin.class, MinecraftServerMixin.class, ServerPropertiesMixin.class, ChunkLoaderMixin.class, ChunkManagerMixin.class, IOWorkerMixin.class, RegionFileCacheMixin.class,
			RegionFileMixin.class, RegionSectionCacheMixin.class, ServerChunkProviderMixin.class, SimpleRegionStorageMixin.class, TicketManagerMixin.class};
	private static final String EXITED = "\u0000exited";
	private final Process process;
	private final Writer input;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final List<String> output = new ArrayList<>();

	private LaunchedGame(Process process) {
		this.process = process;
		this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = out.readLine(); line != null; line = out.readLine()) this.lines.add(line);
			} catch (IOException e) {
				// the process is gone
			}
			this.lines.add(EXITED);
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts the dedicated server in dir on the world folder dir/world; jvmArgs go before the main class. */
	public static LaunchedGame server(Path dir, String... jvmArgs) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath()));
		command.addAll(List.of(jvmArgs));
		command.addAll(List.of(Main.class.getName(), "server", "world"));
		LaunchedGame game = new LaunchedGame(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start());
		game.await("For help, type");
		return game;
	}

	/** The class path of the running tests: the JVM's own and that of the class loaders they run in. */
	private static String classPath() {
		Set<String> entries = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
		for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent()) {
			if (!(loader instanceof URLClassLoader urls)) continue;
			for (URL url : urls.getURLs()) {
				try {
					entries.add(Path.of(url.toURI()).toString());
				} catch (URISyntaxException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return String.join(File.pathSeparator, entries);
	}

	/** Types one line into the console. */
	public void send(String line) throws IOException {
		this.input.write(line + "\n");
		this.input.flush();
	}

	/** Reads output until a line that contains text, and returns that line; fails after a minute. */
	public String await(String text) {
		long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		try {
			for (String line = ""; !line.contains(text); ) {
				line = this.lines.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
				if (line == null || line == EXITED) fail((line == null ? "Timed out" : "The process ended") + " waiting for \"" + text + "\". Output:\n" + String.join("\n", this.output));
				this.output.add(line);
				if (line.contains(text)) return line;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return fail("Interrupted");
	}

	/** Every line read so far. */
	public List<String> output() {
		return this.output;
	}

	/** Types stop and waits for the process to end; returns its exit code. */
	public int stop() throws IOException, InterruptedException {
		this.send("stop");
		if (!this.process.waitFor(1, TimeUnit.MINUTES)) fail("The server did not stop. Output:\n" + String.join("\n", this.output));
		this.lines.drainTo(this.output);
		this.output.remove(EXITED);
		return this.process.exitValue();
	}

	@Override
	public void close() {
		this.process.destroyForcibly();
	}
}
