package velrifen.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import launcher.LaunchedGame;
import launcher.SavedChunks;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pregen menu and the screens it opens, driven through the client start with typed lines: the
 * key, clicks at the widgets' places (GUI coordinates of the 427x240 screen) and typed text.
 */
class MenuJobsTest {
	static final Class<?> MENU = PregenMenu.class;

	@Test
	void theMenuShowsTheServersDataAndGatesItsButtonsByPermission(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			// Info > Misc: the listening states as the server holds them (the buttons start at Listening and No). The
			// menu takes them from the first answer after it opens: the answer to the login's request comes before the reply.
			run(game, "/pregen info listen", "/pregen info autolisten");
			game.await("chat Player ignores task updates");
			run(game, "key Options Gui", "click 230 43");
			assertHas(screenWith(game, "widget CycleButton \"Yes\""), "widget CycleButton \"Ignoring\"");
			// Commands > Actions: Pause All pauses the task on the server, the counters follow it.
			run(game, "/pregen start gen radius big SQUARE 20000 20000 100");
			game.await("chat Starting the task big");
			run(game, "click 170 23", "click 205 43");
			screenWith(game, "text \"Active Tasks: 1\"");
			press(game, "widget PregenButton \"Pause All\"");
			game.await("chat Pausing [big] Task");
			List<String> paused = screenWith(game, "text \"Paused Tasks: 1\"");
			assertHas(paused, "text \"Active Tasks: 1\"");
			assertHas(paused, "text \"Stored Tasks: 1\"");
			press(game, "widget PregenButton \"Remove All\"");
			game.await("chat Deleted [1] Tasks");
			screenWith(game, "text \"Stored Tasks: 0\"");
			assertEquals(0, game.stop());
		}
		try (LaunchedGame game = LaunchedGame.client(Files.createDirectory(dir.resolve("guest")), "--no-cheats")) {
			// Without the permission the task creators stay inactive and say why (the click only moves the mouse over one).
			run(game, "key Options Gui", "click 170 23", "click 159 79");
			List<String> creators = screenWith(game, "text \"You do not have the permission for this\"");
			assertHas(creators, "widget PregenButton \"Create\" x=129 y=72 w=60 h=14 active=false");
			assertEquals(0, game.stop());
		}
	}

	@Test
	void theTaskScreenPausesResumesStopsStartsAndDeletesATask(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "/pregen start gen radius big SQUARE 20000 20000 100");
			game.await("chat Starting the task big");
			run(game, "key Options Gui", "click 170 23", "click 145 43");
			press(game, "widget PregenButton \"View Tasks\"");
			screenWith(game, "text \"Tasks: 1\"");
			run(game, "click 63 57");
			screenWith(game, "text \"Name: big\"");
			// A search that matches no task hides it.
			assertFalse(run(game, "click 211 27", "type zzz", "screen").contains("text \"Name: big\""));
			assertHas(run(game, "key backspace", "key backspace", "key backspace", "type bi", "screen"), "text \"Name: big\"");
			// The screen asks for the tasks every 40 ticks; Pause shows once an answer has the task running.
			screenWith(game, "    widget PregenButton \"Pause\"");
			// Each button acts on the server, which answers in the chat; the buttons follow the task's state.
			for (String[] step : new String[][] {{"100", "Pausing [big] Task", "Resume"}, {"100", "Resuming [big] Task", "Pause"}, {"160", "Stopping [big] Task", "Start"}, {"100", "Starting the task big", "Stop"}}) {
				game.command("click " + step[0] + " 131");
				game.await("chat " + step[1]);
				screenWith(game, "    widget PregenButton \"" + step[2] + "\"");
			}
			game.command("click 220 131");
			game.await("chat Deleted [1] Tasks");
			List<String> deleted = screenWith(game, "text \"Tasks\"");
			assertFalse(deleted.contains("text \"Name: big\""), String.join("\n", deleted));
			assertEquals(0, game.stop());
		}
	}

	@Test
	void theTaskCreatorsStartTasksThatRunOnTheServer(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "key Options Gui", "click 170 23");
			press(game, "widget PregenButton \"Create\" x=129 y=72");
			// Letters do not go into the radius and an empty name is refused: Start stays inactive and says why.
			run(game, "click 150 102", "key backspace", "key backspace", "key backspace", "type abc", "click 160 218");
			List<String> wrong = screenWith(game, "text \"The task needs a name\"");
			assertTrue(wrong.stream().anyMatch(line -> line.startsWith("widget PregenText \"\" x=123 y=96") && line.endsWith(" value=\"\"")), String.join("\n", wrong));
			assertHas(wrong, "widget PregenButton \"Start\" x=123 y=213 w=80 h=12 active=false");
			assertHas(wrong, "text \"The radius is too small\"");
			// Chunk 300, 300 (centre X and Z in chunks), radius 2, named far.
			run(game, "click 150 77", "key backspace", "type 300", "click 240 77", "key backspace", "type 300", "click 150 102", "type 2", "click 160 154", "type far", "click 160 218");
			assertTrue(game.await("Task finished in").endsWith(", 16 chunks processed"));
			run(game, "key Options Gui", "click 170 23");
			press(game, "widget PregenButton \"Create\" x=129 y=88");
			run(game, "click 150 77", "key backspace", "type 300", "click 240 77", "key backspace", "type 300",
					"click 150 102", "key backspace", "key backspace", "key backspace", "type 0", "click 160 154", "type cut", "click 160 218");
			// Radius 0 is refused too.
			assertHas(screenWith(game, "text \"The radius is too small\""), "screen velrifen.client.gui.commands.DeleteCommandScreen");
			run(game, "click 150 102", "key backspace", "type 1", "click 160 218");
			assertTrue(game.await("Deletion finished in").endsWith(", 4 chunks processed"));
			assertEquals(0, game.stop());
		}
		// The square of radius 2 around chunk 300, 300 was generated, the inner square of radius 1 deleted again.
		Map<ChunkPos, String> saved = SavedChunks.read(dir.resolve("world/region"));
		for (int x = 298; x < 302; x++) {
			for (int z = 298; z < 302; z++) {
				boolean deleted = x >= 299 && x < 301 && z >= 299 && z < 301;
				assertEquals(deleted ? null : "minecraft:full", saved.get(new ChunkPos(x, z)), x + ", " + z);
			}
		}
	}

	@Test
	void theRetrogenSelectorEnablesAFeatureOnTheServer(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "key Options Gui", "click 170 23", "click 145 43", "click 164 95");
			screenWith(game, "text \"Minecraft\"");
			assertFalse(run(game, "click 213 30", "type zzz", "screen").contains("text \"Minecraft\""));
			run(game, "key backspace", "key backspace", "key backspace", "type coal");
			// The search opened the tree down to the one feature: its Enable button.
			List<String> feature = run(game, "click 311 104", "screen");
			assertHas(feature, "text \"minecraft:ore_coal\"");
			assertHas(feature, "    widget PregenButton \"Enable\" x=286 y=97 w=50 h=14 active=false");
			game.command("/pregen retrogen show");
			game.await("chat 1 features are enabled for retrogen");
			game.await("chat minecraft:ore_coal [Disable]");
			assertEquals(0, game.stop());
		}
	}

	@Test
	void theDiskViewerShowsTheWorldsFiles(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			game.command("/pregen start gen radius far SQUARE 4800 4800 2");
			game.await("Task finished in");
			run(game, "key Options Gui", "click 97 23", "click 115 43");
			press(game, "widget PregenButton \"Open\" x=114 y=72");
			screenWith(game, "text \"World\"");
			List<String> disk = run(game, "click 63 44", "screen");
			// The dimensions' branch counts the files of the overworld's data, entities, poi and region folders and of the other dimensions' folders.
			long files = 0;
			for (String folder : new String[] {"data", "entities", "poi", "region", "DIM-1", "DIM1"}) {
				if (Files.isDirectory(dir.resolve("world").resolve(folder))) try (Stream<Path> walk = Files.walk(dir.resolve("world").resolve(folder))) {
					files += walk.filter(Files::isRegularFile).count();
				}
			}
			assertTrue(Files.exists(dir.resolve("world/region/r.9.9.mca")));
			int dimensions = disk.indexOf("text \"Dimensions\"");
			assertTrue(dimensions > 0, String.join("\n", disk));
			assertEquals("text \"Files: " + files + "\"", disk.get(dimensions + 2), String.join("\n", disk));
			assertEquals(0, game.stop());
		}
	}

	@Test
	void theDimensionAndChunkViewersListTeleportAndDelete(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "key Options Gui", "click 97 23");
			press(game, "widget PregenButton \"Open\" x=104 y=88");
			List<String> blocks = screenWith(game, "text \"block.minecraft.grass_block\"");
			assertHas(blocks, "text \"block.minecraft.grass_block\"");
			assertHas(blocks, "text \"Random Ticking\"");
			assertFalse(run(game, "click 211 50", "type zzz", "screen").contains("text \"block.minecraft.grass_block\""));
			// The chunk viewer lists the loaded chunks nearest first; TP on the fifth (one of those 25 blocks away) moves the player there.
			game.command("key escape");
			press(game, "widget PregenButton \"Open\" x=104 y=120");
			String fifth = chunkRows(screenWith(game, "text \"Chunk:")).get(4);
			assertTrue(fifth.endsWith(", Distance: 25\""), fifth);
			assertHas(run(game, "click 367 139", "screen"), "screen none");
			run(game, "key Options Gui", "click 97 23");
			press(game, "widget PregenButton \"Open\" x=104 y=120");
			assertEquals(fifth.replace("Distance: 25", "Distance: 0"), chunkRows(screenWith(game, "text \"Chunk:")).get(0));
			// Shift-click on the stone of that chunk asks first; No keeps it, Yes deletes it on the server.
			run(game, "click 58 75", "click 72 107");
			List<String> asked = run(game, "keydown left_shift", "click 90 130", "keyup left_shift", "screen");
			String question = asked.stream().filter(line -> line.startsWith("text \"This deletes ")).findFirst().orElse("");
			assertTrue(question.endsWith(" entries of block.minecraft.stone. Are you\""), String.join("\n", asked));
			String count = question.substring("text \"This deletes ".length(), question.indexOf(" entries"));
			// A reply that the server sends after anything No could have sent.
			run(game, "click 293 146", "/pregen info autolisten");
			game.await("chat Player ignores task updates");
			assertHas(run(game, "screen"), "screen velrifen.client.gui.ChunkScreen");
			assertFalse(game.output().stream().anyMatch(line -> line.startsWith("chat Deleted")), String.join("\n", game.output()));
			run(game, "keydown left_shift", "click 90 130", "keyup left_shift", "click 133 146");
			game.await("chat Deleted " + count + " of block.minecraft.stone");
			assertEquals(0, game.stop());
		}
	}

	@Test
	void theTrackerOverlayShowsTheServerAndClosesOnItsButton(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "key Options Gui", "click 157 43", "click 187 79", "key escape");
			List<String> hud = screenWith(game, "hud chunkpregen:tracker_overlay \"Server Tracker\"");
			assertTrue(hud.stream().anyMatch(line -> line.matches("hud chunkpregen:tracker_overlay \"TPS: [\\d.]+\"")), String.join("\n", hud));
			assertTrue(hud.stream().anyMatch(line -> line.matches("hud chunkpregen:tracker_overlay \"RAM: [\\d,]+ MB / [\\d,]+ MB\"")), String.join("\n", hud));
			assertTrue(hud.stream().anyMatch(line -> line.matches("hud chunkpregen:tracker_overlay \"Tick: [\\d.]+ ms \\([\\d,]+ \u00b5s\\)\"")), String.join("\n", hud));
			// Its close button (the X in the top right corner) takes clicks only while the chat is open.
			assertHas(run(game, "click 420 5", "hud"), "hud chunkpregen:tracker_overlay \"Server Tracker\"");
			List<String> closed = run(game, "key key.chat", "click 420 5", "key escape", "hud");
			assertFalse(closed.stream().anyMatch(line -> line.startsWith("hud chunkpregen:tracker_overlay")), String.join("\n", closed));
			assertEquals(0, game.stop());
		}
		assertTrue(Files.readString(dir.resolve("config/pregen/base.cfg")).contains("[client.tracker-overlay]\n# Defines if the Overlay is enabled\nenabled=false"));
	}

	@Test
	void theWorldCreationsPreviewButtonAsksBeforeOpeningItsLink(@TempDir Path dir) throws Exception {
		for (boolean open : new boolean[] {false, true}) {
			try (LaunchedGame game = LaunchedGame.client(Files.createDirectory(dir.resolve(open ? "open" : "back")), "--title")) {
				List<String> create = run(game, "click 213 118", "screen");
				assertHas(create, "screen net.minecraft.client.gui.screens.worldselection.CreateWorldScreen");
				assertHas(create, "widget ExtendedButton \"Preview World\"");
				List<String> missing = run(game, "click 213 60", "screen");
				assertHas(missing, "text \"This screen is not part of this version of the mod.\"");
				// Back (the first time) or Open the Wiki and Open in Browser; either way the button is gone afterwards.
				List<String> after = open ? run(game, "click 133 146", "click 133 146", "screen") : run(game, "click 293 146", "screen");
				assertHas(after, "screen net.minecraft.client.gui.screens.worldselection.CreateWorldScreen");
				assertFalse(after.stream().anyMatch(line -> line.startsWith("widget ExtendedButton")), String.join("\n", after));
				assertEquals(open, after.contains("Open link: https://tracker.example/issues"));
				assertEquals(0, game.stop());
			}
		}
	}

	@Test
	void theValuePickerSetsTheDimensionOfTheGenerationCreator(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			run(game, "key Options Gui", "click 170 23");
			press(game, "widget PregenButton \"Create\" x=129 y=72");
			// Control-click opens the picker; Cancel keeps the value.
			List<String> picker = run(game, "keydown left_control", "click 200 130", "keyup left_control", "screen");
			assertHas(picker, "screen velrifen.base.impl.SelectorScreen");
			assertHas(picker, "text \"The Nether\"");
			assertHas(run(game, "click 258 220", "screen"), "widget CycleButton \"Overworld\" x=123 y=124");
			List<String> picked = run(game, "keydown left_control", "click 200 130", "keyup left_control", "click 213 78", "click 167 220", "screen");
			assertHas(picked, "widget CycleButton \"The Nether\" x=123 y=124");
			run(game, "click 150 102", "key backspace", "key backspace", "key backspace", "type 1", "click 160 154", "type hot", "click 160 218");
			assertTrue(game.await("Task finished in").endsWith(", 4 chunks processed"));
			assertEquals(0, game.stop());
		}
		Map<ChunkPos, String> saved = SavedChunks.read(dir.resolve("world/DIM-1/region"));
		for (int x = -1; x < 1; x++) for (int z = -1; z < 1; z++) assertEquals("minecraft:full", saved.get(new ChunkPos(x, z)));
	}

	@Test
	void theStructureViewerListsTheStructuresByTypeAndDeletesOne(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			// The spawn holds the village at chunk 0, 0; the area of chunks 16, 0 to 16, 16 (blocks 256, 0 to 272, 272) an outpost at 16, 0 and a village at 16, 16.
			game.command("/pregen start gen area s SQUARE 256 0 272 272");
			game.await("Task finished in");
			run(game, "key Options Gui", "click 97 23");
			press(game, "widget PregenButton \"Open\" x=104 y=136");
			assertHas(screenWith(game, "text \"minecraft:pillager_outpost\""), "text \"minecraft:village_plains\"");
			// The search opens the tree down to the matching type: each start with its block position.
			run(game, "click 211 50", "type outpost");
			screenWhere(game, screen -> positions(screen).equals(List.of("256, 0")), "the outpost at 256, 0");
			run(game, "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "type village");
			List<String> villages = screenWhere(game, screen -> positions(screen).stream().sorted().toList().equals(List.of("0, 0", "256, 256")), "the villages at 0, 0 and 256, 256");
			// Remove on the village at 0, 0 drops it from the server's list, as the refreshed list (opened again) shows.
			click(game, removeButtons(villages).get(positions(villages).indexOf("0, 0")));
			game.await("chat Removed minecraft:village_plains at 0, 0");
			press(game, "widget PregenButton \"Refresh\"");
			press(game, "    widget PregenButton \"+\"");
			List<String> left = screenWhere(game, screen -> positions(screen).equals(List.of("256, 256")), "only the village at 256, 256");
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

	/** Types the lines one by one; returns what they printed. */
	private static List<String> run(LaunchedGame game, String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}

	private static List<String> chunkRows(List<String> screen) {
		return screen.stream().filter(line -> line.startsWith("text \"Chunk:")).toList();
	}

	/** Prints the screen every 5 ticks until a line starts with start (what the server sends may take a while); returns that print. */
	private static List<String> screenWith(LaunchedGame game, String start) throws IOException {
		return screenWith(game, line -> line.startsWith(start), start);
	}

	private static List<String> screenWith(LaunchedGame game, Predicate<String> wanted, String what) throws IOException {
		return screenWhere(game, screen -> screen.stream().anyMatch(wanted), what);
	}

	/** Prints the screen every 5 ticks until the whole print is the wanted one (for at most a minute); returns that print. */
	private static List<String> screenWhere(LaunchedGame game, Predicate<List<String>> wanted, String what) throws IOException {
		List<String> screen = List.of();
		for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); !wanted.test(screen) && System.nanoTime() < end;) screen = run(game, "wait 5", "screen");
		assertTrue(wanted.test(screen), "No " + what + " in:\n" + String.join("\n", screen));
		return screen;
	}

	/** Clicks the middle of the widget whose line starts with start once it is active (the menu's buttons wait for the server's permissions). */
	private static void press(LaunchedGame game, String start) throws IOException {
		Predicate<String> active = line -> line.startsWith(start) && line.contains(" active=true");
		click(game, screenWith(game, active, start).stream().filter(active).findFirst().orElseThrow());
	}

	/** Clicks the middle of the widget of the printed line. */
	private static void click(LaunchedGame game, String widget) throws IOException {
		Matcher place = Pattern.compile(" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)").matcher(widget);
		assertTrue(place.find(), widget);
		game.command("click " + (Integer.parseInt(place.group(1)) + Integer.parseInt(place.group(3)) / 2) + " " + (Integer.parseInt(place.group(2)) + Integer.parseInt(place.group(4)) / 2));
	}

	/** Fails unless a printed line starts with start. */
	private static void assertHas(List<String> lines, String start) {
		assertTrue(lines.stream().anyMatch(line -> line.startsWith(start)), "No line starting with " + start + " in:\n" + String.join("\n", lines));
	}
}
