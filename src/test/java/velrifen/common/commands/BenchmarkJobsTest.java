package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /pregen start benchmark start|start_single, typed by the player of the client start (the console
 * has no sender id to run them under): the small task in every dimension, then in one.
 */
class BenchmarkJobsTest {
	static final String RESULT = "chat %s: 4,096 chunks, terrain in \\d\\d:\\d\\d:\\d\\d\\.\\d{3}, total \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\([\\d,.]+ chunks per second\\)";

	@Test
	void benchmarksRunToTheirEndAndReportToThePlayer(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			game.command("/pregen start benchmark start SMALL_TASK");
			game.await("chat Starting the task BenchmarkTest_0");
			// Only one benchmark runs at a time.
			game.command("/pregen start benchmark start_single minecraft:the_end SMALL_TASK");
			game.await("chat A benchmark is already running");
			for (String dimension : List.of("Overworld", "The Nether", "The End")) {
				String result = game.await("chat " + dimension + ": ");
				assertTrue(result.matches(String.format(RESULT, dimension)), result);
			}
			assertTrue(game.await("chat Benchmark finished: ").startsWith("chat Benchmark finished: 12,288 chunks in "));

			int from = game.output().size();
			game.command("/pregen start benchmark start_single minecraft:the_end SMALL_TASK");
			assertTrue(game.await("chat Benchmark finished: ").startsWith("chat Benchmark finished: 4,096 chunks in "));
			List<String> results = game.output().subList(from, game.output().size()).stream().filter(line -> line.matches(String.format(RESULT, ".*"))).toList();
			assertEquals(1, results.size(), String.join("\n", results));
			assertTrue(results.get(0).matches(String.format(RESULT, "The End")), results.get(0));
			assertEquals(0, game.stop());
		}
	}
}
