package velrifen.plugins.journeyplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import journeymap.common.Journeymap;
import launcher.LaunchedGame;
import net.minecraft.world.level.ChunkPos;

import velrifen.client.map.WaypointCreateScreen;

/**
 * The JourneyMap jobs, typed into the client with JourneyMap's stand-in installed: the plugin loads
 * only then and with its toggle on, the fullscreen map's popup starts generations and deletions on
 * the server, generated chunks reach JourneyMap's region images and deleted ones leave them, its
 * waypoint links in chat open the waypoint editor, and a stopped task's buffered chunks are dropped.
 * The fullscreen map shows one block per GUI pixel around the player (block 0, 0 at 213, 120).
 */
class JourneyMapJobsTest {
	/** Found by the mod scan only, so named here for the tools to compile them. */
	static final Class<?>[] STARTED = {JourneyMapPlugin.class, Journeymap.class};
	static final String JOURNEYMAP = "-Djourneymap=true";
	static final String DAY_MAPS = "journeymap/data/sp/world/minecraft~overworld/day/";

	@Test
	void thePluginLoadsOnlyWithJourneyMapAndItsToggleOn(@TempDir Path dir) throws Exception {
		Path absent = Files.createDirectories(dir.resolve("absent"));
		try (LaunchedGame game = LaunchedGame.client(absent)) {
			game.command("/pregen start gen area none SQUARE 8192 8192 8256 8256");
			game.await("chat Task finished in");
			assertEquals(0, game.stop());
		}
		assertFalse(Files.exists(absent.resolve("journeymap")), "without JourneyMap nothing reaches its maps");
		Path off = Files.createDirectories(dir.resolve("off/config/pregen")).getParent().getParent();
		Files.writeString(off.resolve("config/pregen/base.cfg"), "[Plugins]\njourney=false\n");
		try (LaunchedGame game = LaunchedGame.client(off, JOURNEYMAP)) {
			assertEquals(List.of(), popup(game));
		}
		try (LaunchedGame game = LaunchedGame.client(Files.createDirectories(dir.resolve("on")), JOURNEYMAP)) {
			assertEquals(List.of("widget Button \"Pregen\""), popup(game));
		}
	}

	@Test
	void theFullscreenPopupStartsAGenerationAndADeletionWithTheAreaPicker(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir, JOURNEYMAP)) {
			game.command("key key.journeymap.fullscreen_toggle");
			// (370, 60) is block (156, -60), chunk (9, -4): past the chunks the player keeps loaded.
			menu(game, "Pregen", "Gen", "Generate Area");
			// A right click in the preview cancels the pick: no popup, no question.
			pick(game, 400, 100, 1);
			assertFalse(game.command("screen").stream().anyMatch(line -> line.startsWith("widget")));
			menu(game, "Pregen", "Gen", "Generate Area");
			pick(game, 420, 150, 0);
			assertTrue(game.command("screen").contains("text \"Generate chunks from 156, -60 to 206, 30\""));
			press(game, "Yes");
			game.await("Starting the task journeyMap_gen_area_9_-4");
			assertTrue(game.await("Task finished in").endsWith(", 15 chunks processed"));
			menu(game, "Pregen", "Deleter", "Delete Area");
			pick(game, 395, 90, 0);
			assertTrue(game.command("screen").contains("text \"Delete chunks from 156, -60 to 181, -30\""));
			press(game, "Yes");
			game.await("Starting the task journeyMap_delete_area_9_-4");
			game.await("Deletion finished in");
			assertTrue(game.output().stream().anyMatch(line -> line.trim().equals("[Deleted: 4, Failed: 0, Total: 4]")), String.join("\n", game.output()));
			assertEquals(0, game.stop());
		}
	}

	@Test
	void generatedChunksReachJourneyMapsImagesAndDeletedOnesLeaveThem(@TempDir Path dir) throws Exception {
		Path region = dir.resolve(DAY_MAPS + "16,16.png");
		try (LaunchedGame game = LaunchedGame.client(dir, JOURNEYMAP)) {
			game.command("/pregen start gen area mapped SQUARE 8192 8192 8256 8256");
			// The server posts a region's chunks before it sends the chat line, and JourneyMap maps them in the client tick that shows it.
			game.await("chat Task finished in");
			assertEquals(square(512, 4), tiles(region));
			for (String map : List.of("night", "topo", "biome", "0")) assertTrue(Files.exists(region.resolveSibling("../" + map + "/16,16.png")), map);
			game.command("/pregen start delete radius part SQUARE 8208 8208 1");
			// The deletion's end is logged, not sent to the player: the reply to a later chat line comes after it.
			game.await("Deletion finished in");
			game.command("chat part");
			game.await("chat <Player> part");
			Set<ChunkPos> left = square(512, 4);
			left.removeAll(square(512, 2));
			assertEquals(left, tiles(region));
			game.command("/pregen start delete radius rest SQUARE 8224 8224 2");
			game.await("Deletion finished in");
			game.command("chat rest");
			game.await("chat <Player> rest");
			assertFalse(Files.exists(region), "a region image left blank is deleted");
		}
	}

	@Test
	void journeyMapWaypointsInChatOpenTheWaypointEditor(@TempDir Path dir) throws Exception {
		// Waypoints are kept on the client while the server map is on.
		Files.createDirectories(dir.resolve("config/pregen"));
		Files.writeString(dir.resolve("config/pregen/map-common.cfg"), "[general]\nenable-map=true\n");
		try (LaunchedGame game = LaunchedGame.client(dir, JOURNEYMAP)) {
			game.await("Started Loading Map");
			game.command("chat [x:1, z:2]");
			game.await("chat <Player> [x:1, z:2]");
			game.command("chat [x:120, y:70, z:-45]");
			game.await("chat <Player> [x:120, y:70, z:-45]");
			game.command("key key.chat");
			// The newest chat line stands 40 pixels above the bottom (240), the one before 9 higher;
			// text from x 4, 6 pixels a character, so both brackets start at 58 after "<Player> ".
			game.command("keydown left_shift");
			game.command("click 61 186");
			assertTrue(game.command("screen").get(0).startsWith("screen net.minecraft.client.gui.screens.ChatScreen"), "no waypoint without y");
			game.command("click 61 195");
			game.command("keyup left_shift");
			List<String> screen = game.command("screen");
			assertTrue(screen.contains("screen " + WaypointCreateScreen.class.getName() + " title=\"\""), String.join("\n", screen));
			for (String value : List.of("120, -45", "120", "70", "-45")) assertTrue(screen.stream().anyMatch(line -> line.startsWith("widget PregenText") && line.endsWith("value=\"" + value + "\"")), value);
		}
	}

	@Test
	void aStoppedTaskDropsTheChunksItBufferedForJourneyMap(@TempDir Path dir) throws Exception {
		// Regions 16 and 17 both ways, two at a time; a region is mapped once all its chunks are done.
		List<Path> regions = List.of(dir.resolve(DAY_MAPS + "16,16.png"), dir.resolve(DAY_MAPS + "17,16.png"), dir.resolve(DAY_MAPS + "16,17.png"), dir.resolve(DAY_MAPS + "17,17.png"));
		Pattern generated = Pattern.compile("Generated: ([\\d,]+) of");
		try (LaunchedGame game = LaunchedGame.client(dir, JOURNEYMAP)) {
			game.command("/pregen start gen area big SQUARE 8192 8192 9216 9216");
			// Stopped once chunks were generated, whose regions are not all done.
			for (String count = "0"; count.equals("0");) {
				Matcher progress = generated.matcher(game.await("[Task: big]"));
				assertTrue(progress.find());
				count = progress.group(1);
			}
			game.command("/pregen stop big");
			game.await("chat Stopping [big] Task");
			int done = 1024 * (int) regions.stream().filter(Files::exists).count();
			game.command("/pregen continue big");
			Matcher end = Pattern.compile(", (\\d+) chunks processed").matcher(game.await("chat Task finished in"));
			assertTrue(end.find());
			int mapped = 0;
			for (Path region : regions) mapped += tiles(region).size();
			// The regions done before the stop and the chunks generated after it are mapped, not
			// the ones generated before it in the unfinished regions.
			assertEquals(done + Integer.parseInt(end.group(1)), mapped);
		}
	}

	/** Opens the fullscreen map, right-clicks in its middle and returns the popup's entries. */
	private static List<String> popup(LaunchedGame game) throws IOException {
		game.command("key key.journeymap.fullscreen_toggle");
		game.command("click 213 120 1");
		return game.command("screen").stream().filter(line -> line.startsWith("widget")).map(line -> line.substring(0, line.indexOf(" x="))).toList();
	}

	/** Right-clicks the fullscreen map at (370, 60) and presses the popup's entries in turn. */
	private static void menu(LaunchedGame game, String... entries) throws IOException {
		game.command("click 370 60 1");
		for (String entry : entries) press(game, entry);
	}

	/** Clicks the shown button with that text, near its left end (the popup's buttons reach past the screen's right edge). */
	private static void press(LaunchedGame game, String text) throws IOException {
		Matcher button = Pattern.compile("widget Button \"" + Pattern.quote(text) + "\" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)").matcher(String.join("\n", game.command("screen")));
		assertTrue(button.find(), text);
		game.command("click " + (Integer.parseInt(button.group(1)) + 5) + " " + (Integer.parseInt(button.group(2)) + Integer.parseInt(button.group(4)) / 2));
	}

	/** The second corner of an area pick: the mouse moves there, the preview follows it in the tick after that line, then the click. */
	private static void pick(LaunchedGame game, int x, int y, int button) throws IOException {
		game.command("scroll " + x + " " + y + " 0");
		game.command("click " + x + " " + y + " " + button);
	}

	/** The chunks of the square of that size from chunk (from, from). */
	private static Set<ChunkPos> square(int from, int size) {
		Set<ChunkPos> chunks = new HashSet<>();
		for (int x = from; x < from + size; x++) for (int z = from; z < from + size; z++) chunks.add(new ChunkPos(x, z));
		return chunks;
	}

	/** The chunks drawn in a region image (x,z.png): those whose 16x16 tile is not transparent; none without the file. */
	private static Set<ChunkPos> tiles(Path image) throws IOException {
		Set<ChunkPos> chunks = new HashSet<>();
		if (!Files.exists(image)) return chunks;
		BufferedImage pixels = ImageIO.read(image.toFile());
		String[] region = image.getFileName().toString().replace(".png", "").split(",");
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				if (pixels.getRGB(x * 16 + 8, z * 16 + 8) >>> 24 != 0) chunks.add(new ChunkPos(Integer.parseInt(region[0]) * 32 + x, Integer.parseInt(region[1]) * 32 + z));
			}
		}
		return chunks;
	}
}
