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
import java.util.function.Predicate;
import java.util.stream.Stream;

import velrifen.ChunkVelrifen;
import velrifen.base.mixins.client.BufferBuilderMixin;
import velrifen.base.mixins.client.ChatMixin;
import velrifen.base.mixins.client.CreateNewWorldMixin;
import velrifen.base.mixins.client.GameModeMixin;
import velrifen.base.mixins.client.GameTabAddMixin;
import velrifen.base.mixins.client.GameTabMixin;
import velrifen.base.mixins.client.GraphicsMixin;
import velrifen.base.mixins.client.MinecraftMixin;
import velrifen.base.mixins.client.NativeImageMixin;
import velrifen.base.mixins.client.NavbarMixin;
import velrifen.base.mixins.client.WorldTabMixin;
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
	/** What the started client runs beside that: its main with the text window, the mod and the client mixins. */
	static final Class<?>[] CLIENT_STARTED = {net.minecraft.client.main.Main.class, ChunkVelrifen.class, BufferBuilderMixin.class, ChatMixin.class, CreateNewWorldMixin.class, GameModeMixin.class,
			GameTabAddMixin.class, GameTabMixin.class, GraphicsMixin.class, MinecraftMixin.class, NativeImageMixin.class, NavbarMixin.class, WorldTabMixin.class};
	private static final String EXITED = "\u0000exited";
	private final Process process;
	private final String stopLine;
	private final Writer input;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final List<String> output = new ArrayList<>();

	private LaunchedGame(Process process, String stopLine) {
		this.process = process;
		this.stopLine = stopLine;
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
		return start(dir, List.of(jvmArgs), List.of("server", "world"), "For help, type", "stop");
	}

	/**
	 * Starts the client in dir on the world folder dir/world and waits for its text window; arguments
	 * starting with -D or -X go to the JVM, the others (--no-cheats) to the launcher.
	 */
	public static LaunchedGame client(Path dir, String... args) throws IOException {
		List<String> launcherArgs = new ArrayList<>(List.of("client", "world"));
		launcherArgs.addAll(Stream.of(args).filter(arg -> !arg.startsWith("-D") && !arg.startsWith("-X")).toList());
		return start(dir, Stream.of(args).filter(arg -> arg.startsWith("-D") || arg.startsWith("-X")).toList(), launcherArgs, "Text window ready", "quit");
	}

	private static LaunchedGame start(Path dir, List<String> jvmArgs, List<String> args, String ready, String stopLine) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath()));
		command.addAll(jvmArgs);
		command.add(Main.class.getName());
		command.addAll(args);
		LaunchedGame game = new LaunchedGame(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start(), stopLine);
		game.await(ready);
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
		return this.await(line -> line.contains(text), "\"" + text + "\"");
	}

	/** Reads output until a line passes test (what names it in the failure), and returns that line; fails after a minute. */
	public String await(Predicate<String> test, String what) {
		long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		try {
			while (true) {
				String line = this.lines.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
				if (line == null || line == EXITED) fail((line == null ? "Timed out" : "The process ended") + " waiting for " + what + ". Output:\n" + String.join("\n", this.output));
				this.output.add(line);
				if (test.test(line)) return line;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return fail("Interrupted");
	}

	/** Types a line into the client's text window; returns the lines read from then to its closing "ok <command>" or "error" line. */
	public List<String> command(String line) throws IOException {
		int from = this.output.size();
		this.send(line);
		String word = line.split(" ")[0];
		this.await(out -> out.equals("ok " + word) || out.startsWith("error "), "the end of " + line);
		return List.copyOf(this.output.subList(from, this.output.size()));
	}

	/** Every line read so far. */
	public List<String> output() {
		return this.output;
	}

	/** Types stop (the client's quit) and waits for the process to end; returns its exit code. */
	public int stop() throws IOException, InterruptedException {
		this.send(this.stopLine);
		if (!this.process.waitFor(1, TimeUnit.MINUTES)) fail("The game did not stop. Output:\n" + String.join("\n", this.output));
		this.lines.drainTo(this.output);
		this.output.remove(EXITED);
		return this.process.exitValue();
	}

	@Override
	public void close() {
		this.process.destroyForcibly();
	}
}
