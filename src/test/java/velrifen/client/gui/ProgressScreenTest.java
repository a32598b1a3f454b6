package velrifen.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The progress screen the server opens for a large block deletion (100,000 blocks or more) from the
 * dimension viewer: it follows the work, Escape does not close it, and its Cancel stops the work.
 */
class ProgressScreenTest {
	static final Class<?> MENU = PregenMenu.class;
	static final Pattern PROGRESS = Pattern.compile("text \"([\\d,]+) / ([\\d,]+)\"");

	@Test
	void aLargeBlockDeletionShowsItsProgressAndItsCancelStopsIt(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			// Server Data > Blocks (opened once the server's permissions came) lists the loaded blocks by count, stone first in
			// the first cell; it asks again every 80 ticks. The counts stay once the 13x13 chunks around the player are loaded:
			// the grass layer, one block a column, then counts 169 * 256.
			run(game, "key Options Gui", "click 97 23");
			screenWith(game, "widget PregenButton \"Open\" x=104 y=88 w=60 h=14 active=true");
			game.command("click 130 95");
			long stone = count(screenWith(game, "text \"43,264\""));
			assertTrue(stone >= 100_000, "stone " + stone);
			run(game, "keydown left_shift", "click 75 95", "keyup left_shift", "click 130 146");
			List<String> screen = List.of();
			long done = 0;
			for (int i = 0; i < 200 && done == 0; i++) {
				screen = game.command("screen");
				Matcher progress = screen.contains("screen " + ProgressScreen.class.getName() + " title=\"Unused\"") ? find(screen) : null;
				if (progress != null) {
					assertEquals(stone, number(progress.group(2)));
					done = number(progress.group(1));
				}
			}
			assertTrue(done > 0, String.join("\n", screen));
			assertTrue(screen.contains("text \"Deleting Blocks\""), String.join("\n", screen));
			// Escape is not a way out of it.
			assertTrue(run(game, "key escape", "screen").contains("screen " + ProgressScreen.class.getName() + " title=\"Unused\""));
			// Cancel: the server stops and the screen returns to the viewer, which shows what is left.
			game.command("click 213 154");
			long left = stone;
			for (int i = 0; i < 200 && left == stone; i++) {
				screen = game.command("screen");
				if (screen.contains("screen " + DimensionScreen.class.getName() + " title=\"Unused\"")) left = count(screen);
			}
			assertTrue(left > 0 && left < stone, left + " of " + stone + " left:\n" + String.join("\n", screen));
			// A viewer opened again asks at once, and its answer comes before the reply to a later chat line: nothing more was deleted.
			run(game, "key escape", "click 130 95", "chat after");
			game.await("chat <Player> after");
			assertEquals(left, count(run(game, "screen")));
			assertEquals(0, game.stop());
		}
	}

	/** The count the dimension viewer shows for stone (the line after its name and mod), 0 when absent. */
	private static long count(List<String> screen) {
		int name = screen.indexOf("text \"block.minecraft.stone\"");
		return name < 0 ? 0 : number(screen.get(name + 2).replace("text \"", "").replace("\"", ""));
	}

	/** Prints the screen every 5 ticks until a line starts with start. */
	private static List<String> screenWith(LaunchedGame game, String start) throws IOException {
		List<String> screen = List.of();
		for (int i = 0; i < 200 && screen.stream().noneMatch(line -> line.startsWith(start)); i++) screen = run(game, "wait 5", "screen");
		assertTrue(screen.stream().anyMatch(line -> line.startsWith(start)), "No " + start + " in:\n" + String.join("\n", screen));
		return screen;
	}

	private static Matcher find(List<String> screen) {
		for (String line : screen) {
			Matcher matcher = PROGRESS.matcher(line);
			if (matcher.matches()) return matcher;
		}
		return null;
	}

	private static long number(String text) {
		return Long.parseLong(text.replace(",", ""));
	}

	private static List<String> run(LaunchedGame game, String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}
}
