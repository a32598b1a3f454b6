package velrifen.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.LaunchedGame;
import launcher.SavedChunks;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure viewer (Options Gui > Server Data > Structures) through the client start, on the
 * structures of the stand-in generator (a start in every chunk whose x and z are multiples of 16).
 */
class StructureScreenJobsTest {
	static final Class<?> SCREEN = StructureScreen.class;

	@Test
	void theViewerListsTheStructuresByTypeAndDeletesOne(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			// The spawn holds the village at chunk 0, 0; the area of chunks 16, 0 to 16, 16 (blocks 256, 0 to 272, 272) an outpost at 16, 0 and a village at 16, 16.
			game.command("/pregen start gen area s SQUARE 256 0 272 272");
			game.await("Task finished in");
			run(game, "key Options Gui", "click 97 23");
			press(game, "widget PregenButton \"Open\" x=104 y=136");
			assertHas(screenWith(game, "text \"minecraft:pillager_outpost\""), "text \"minecraft:village_plains\"");
			// The search opens the tree down to the matching type: each start with its block position.
			run(game, "click 211 50", "type outpost");
			screenWith(game, screen -> positions(screen).equals(List.of("256, 0")), "the outpost at 256, 0");
			run(game, "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "type village");
			List<String> villages = screenWith(game, screen -> positions(screen).stream().sorted().toList().equals(List.of("0, 0", "256, 256")), "the villages at 0, 0 and 256, 256");
			// Remove on the village at 0, 0 drops it from the server's list, as the refreshed list (opened again) shows.
			click(game, removeButtons(villages).get(positions(villages).indexOf("0, 0")));
			game.await("chat Removed minecraft:village_plains at 0, 0");
			press(game, "widget PregenButton \"Refresh\"");
			press(game, "    widget PregenButton \"+\"");
			List<String> left = screenWith(game, screen -> positions(screen).equals(List.of("256, 256")), "only the village at 256, 256");
			// With shift held, Remove also deletes the chunks under the structure: 15, 15 to 17, 17.
			run(game, "keydown left_shift");
			click(game, removeButtons(left).get(0));
			run(game, "keyup left_shift");
			game.await("chat Removed minecraft:village_plains at 256, 256");
			assertTrue(game.await("Deletion finished in").endsWith(", 9 chunks processed"));
			assertEquals(0, game.stop());
		}
		Map<ChunkPos, String> saved = SavedChunks.read(dir.resolve("world/region"));
		assertEquals("minecraft:full", saved.get(new ChunkPos(16, 14)));
		assertEquals(null, saved.get(new ChunkPos(16, 15)));
		assertEquals(null, saved.get(new ChunkPos(16, 16)));
	}

	private static List<String> removeButtons(List<String> screen) {
		return screen.stream().filter(line -> line.startsWith("    widget PregenButton \"Remove\"")).toList();
	}

	/** The "x, z" of each listed start, from its X and Z lines. */
	private static List<String> positions(List<String> screen) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i + 1 < screen.size(); i++) {
			if (screen.get(i).startsWith("text \"X: ") && screen.get(i + 1).startsWith("text \"Z: ")) result.add(screen.get(i).substring(9, screen.get(i).length() - 1) + ", " + screen.get(i + 1).substring(9, screen.get(i + 1).length() - 1));
		}
		return result;
	}

	private static List<String> run(LaunchedGame game, String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}

	/** Prints the screen every 5 ticks until a line starts with start (the server's answer may take a while). */
	private static List<String> screenWith(LaunchedGame game, String start) throws IOException {
		return screenWith(game, screen -> screen.stream().anyMatch(line -> line.startsWith(start)), start);
	}

	private static List<String> screenWith(LaunchedGame game, Predicate<List<String>> wanted, String what) throws IOException {
		List<String> screen = List.of();
		for (int i = 0; i < 40 && !wanted.test(screen); i++) screen = run(game, "wait 5", "screen");
		assertTrue(wanted.test(screen), "No " + what + " in:\n" + String.join("\n", screen));
		return screen;
	}

	/** Clicks the middle of the widget whose line starts with start once it is active (the menu's buttons wait for the server's permissions). */
	private static void press(LaunchedGame game, String start) throws IOException {
		Predicate<String> active = line -> line.startsWith(start) && line.contains(" active=true");
		click(game, screenWith(game, screen -> screen.stream().anyMatch(active), start).stream().filter(active).findFirst().orElseThrow());
	}

	private static void click(LaunchedGame game, String widget) throws IOException {
		Matcher place = Pattern.compile(" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)").matcher(widget);
		assertTrue(place.find(), widget);
		game.command("click " + (Integer.parseInt(place.group(1)) + Integer.parseInt(place.group(3)) / 2) + " " + (Integer.parseInt(place.group(2)) + Integer.parseInt(place.group(4)) / 2));
	}

	private static void assertHas(List<String> lines, String start) {
		assertTrue(lines.stream().anyMatch(line -> line.startsWith(start)), "No line starting with " + start + " in:\n" + String.join("\n", lines));
	}
}
