package velrifen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * The pregen overlay on the HUD (top left) while a generation task runs, and its pause button,
 * which takes clicks only while the chat is open.
 */
class PregenOverlayTest {
	static final Class<?> MOD = ChunkVelrifen.class;
	static final String LAYER = "hud chunkpregen:pregen_overlays ";

	@Test
	void theOverlayShowsARunningTaskAndItsPauseButtonPausesIt(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			game.command("/pregen start gen radius hud SQUARE 0 0 25");
			List<String> hud = List.of();
			// Once the task has its working area the overlay shows it running (the Pause button in the bottom row).
			for (int i = 0; i < 100 && !hud.contains(LAYER + "\"Working Area\""); i++) hud = run(game, "wait 2", "hud");
			assertTrue(hud.contains(LAYER + "\"Task: hud\""), String.join("\n", hud));
			assertTrue(hud.contains(LAYER + "\"Dimension: Overworld\""), String.join("\n", hud));
			assertTrue(hud.stream().anyMatch(line -> line.matches(LAYER + "\"Progress: [\\d,]+ / 2,500\"")), String.join("\n", hud));
			assertTrue(hud.contains(LAYER + "\"Pause\""), String.join("\n", hud));
			// A click on Pause without the chat open goes to the game: the task keeps running (no pause came before the reply to a later chat line).
			int from = game.output().size();
			run(game, "click 67 84", "chat after");
			game.await("chat <Player> after");
			List<String> running = run(game, "hud");
			assertTrue(game.output().subList(from, game.output().size()).stream().noneMatch(line -> line.startsWith("chat Pausing")), String.join("\n", game.output()));
			assertTrue(running.contains(LAYER + "\"Pause\"") && !running.contains(LAYER + "\"Paused\""), String.join("\n", running));
			if (!run(game, "key key.chat", "click 67 84", "key escape").contains("chat Pausing [hud] Task")) game.await("chat Pausing [hud] Task");
			List<String> paused = List.of();
			for (int i = 0; i < 100 && !paused.contains(LAYER + "\"Paused\""); i++) paused = run(game, "wait 2", "hud");
			assertTrue(paused.contains(LAYER + "\"Paused\""), String.join("\n", paused));
			assertTrue(paused.contains(LAYER + "\"Resume\""), String.join("\n", paused));
			assertEquals(0, game.stop());
		}
	}

	private static List<String> run(LaunchedGame game, String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}
}
