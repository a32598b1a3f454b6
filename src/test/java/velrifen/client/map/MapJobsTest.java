package velrifen.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import launcher.LaunchedGame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map jobs, run in one client session on a world whose map was enabled and whose chunks were
 * generated in the session before: typed keys, clicks at GUI places of the 427x240 screen (the map's
 * controls are icons, so they are named by place) and typed text in, the printed screen, HUD, chat
 * and the files the client stores out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapJobsTest {
	static final Pattern READOUT = Pattern.compile("text \"X: (-?\\d+), Y: (\\S+), Z: (-?\\d+)\"");
	@TempDir
	static Path dir;
	static LaunchedGame game;

	/** The map is enabled on the server and some chunks generated, then the client comes back with the info lines it wants on its HUD. */
	@BeforeAll
	static void prepareTheWorld() throws Exception {
		try (LaunchedGame first = LaunchedGame.client(dir)) {
			first.command("/pregen map enable");
			first.await("chat The world map is now enabled");
			first.command("/pregen start gen radius mapped SQUARE 0 0 3");
			first.await("chat Task finished");
			assertEquals(0, first.stop());
		}
		Path hud = dir.resolve("config/pregen/minimap.cfg");
		Files.writeString(hud, Files.readString(hud).replaceAll("Displayed Overlays=.*", "Displayed Overlays=[gametime, fps, dimension, position, chunkxyzrelative, regionrelative, lightlevel, padding, map]"));
		game = LaunchedGame.client(dir);
		game.await("Started Loading Map");
	}

	@AfterAll
	static void leave() throws Exception {
		try (LaunchedGame last = game) {
			assertEquals(0, last.stop());
		}
	}

	@Test
	@Order(1)
	void theClientDownloadsTheMapOfTheGeneratedChunks() throws Exception {
		// The four regions around the generated square, each written to the client's copy of the map.
		long stored = 0;
		for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); stored < 4 && System.nanoTime() < end;) {
			game.command("wait 5");
			try (Stream<Path> files = Files.find(dir.resolve("pregen/server_map_cache"), 6, (file, attributes) -> file.getParent().endsWith("data/minecraft/overworld") && attributes.size() > 0)) {
				stored = files.filter(file -> List.of("r.-1.-1.dat", "r.-1.0.dat", "r.0.-1.dat", "r.0.0.dat").contains(file.getFileName().toString())).count();
			}
		}
		assertEquals(4, stored, "map regions stored by the client");
		// The map shows the downloaded ground under the cursor once it has read it from them: its height, biome and block.
		List<String> map = until(line -> line.startsWith("text \"Plains"), "key key.chunk_pregen.map.key", "scroll 200 150 0", "screen");
		assertHas(map, "screen " + FullMapScreen.class.getName());
		assertTrue(readout(map)[1].equals("64"), String.join("\n", map));
	}

	@Test
	@Order(2)
	void theFullMapPansZoomsSwitchesModesDimensionsAndOverlays() throws Exception {
		openMap();
		String[] start = readout(run("scroll 200 150 0", "screen"));
		// Left arrow held: the map moves right under the cursor; a drag carries the point under the cursor along.
		String[] panned = readout(run("keydown left", "wait 10", "keyup left", "screen"));
		assertTrue(Integer.parseInt(panned[0]) < Integer.parseInt(start[0]) && panned[2].equals(start[2]), panned[0] + " " + start[0]);
		String[] dragged = readout(run("drag 200 150 100 100", "screen"));
		assertEquals(List.of(panned[0], panned[2]), List.of(dragged[0], dragged[2]));
		// Zoom in halves the blocks between two points, zoom out widens them again; follow comes back to the player.
		int wide = span();
		game.command("click 405 99");
		int zoomed = span();
		game.command("click 405 141");
		assertTrue(zoomed < wide * 0.6 && span() > zoomed, wide + " " + zoomed);
		List<String> followed = run("click 405 120", "scroll 213 120 0", "screen");
		assertHas(followed, "widget PregenIconButton \"\" x=395 y=110 w=20 h=20 active=false");
		assertTrue(Math.abs(Integer.parseInt(readout(followed)[0])) <= 1, String.join("\n", followed));
		// Draw modes: biome hides the day/night pair, layered shows the cave layer slider, block brings day/night back.
		List<String> biome = run("click 165 17", "screen");
		assertHas(biome, "widget PregenIconButton \"\" x=158 y=11 w=14 h=14 active=false");
		assertNoLine(biome, "widget PregenIconButton \"\" x=99 y=11");
		assertHas(run("click 193 17", "screen"), "widget PregenSlider \"Cave Layer: Y ");
		List<String> block = run("click 137 17", "screen");
		assertHas(block, "widget PregenIconButton \"\" x=99 y=11 w=14 h=14 active=false");
		assertNoLine(block, "widget PregenSlider \"Cave Layer");
		// The dimension button cycles to the nether, which has no map where the overworld's shows, and on round to the overworld.
		until(line -> line.contains(", Y: 64, "), "scroll 200 150 0", "screen");
		List<String> nether = run("click 213 21", "scroll 200 150 0", "screen");
		assertHas(nether, "widget CycleIconButton \"\" x=203 y=11 w=20 h=20 active=true focused=true value=ResourceKey[minecraft:dimension / minecraft:the_nether]");
		assertEquals("?", readout(nether)[1]);
		assertHas(run("click 213 21", "click 213 21", "screen"), "widget CycleIconButton \"\" x=203 y=11 w=20 h=20 active=true focused=true value=ResourceKey[minecraft:dimension / minecraft:overworld]");
		// Overlays: players off hides the player's name; the chunk age overlay brings its slider and its tooltip.
		assertNoLine(run("click 405 120", "click 275 18", "screen"), "text \"Player\"");
		assertHas(run("click 275 18", "screen"), "text \"Player\"");
		List<String> age = until(line -> line.equals("text \"Chunk Age\""), "click 361 221", "scroll 200 150 0", "screen");
		assertHas(age, "widget PregenSlider \"Max Age: ");
		assertHas(age, "text \"Chunk Age\"");
		assertNoLine(run("click 361 221", "screen"), "widget PregenSlider \"Max Age: ");
		// Stats: the lists of the viewed area, one at a time.
		List<String> stats = until(line -> line.equals("text \"100% (Plains)\""), "click 19 19", "click 30 64", "screen");
		assertHas(stats, "widget PregenButton \"Biomes\" x=14 y=59 w=41 h=12 active=false");
		assertNoLine(run("click 19 19", "screen"), "widget PregenButton \"Biomes\"");
		// A right click on the frame, outside the map, opens no menu.
		assertHas(run("click 5 120 1", "screen"), "screen " + FullMapScreen.class.getName());
	}

	@Test
	@Order(3)
	void theRightClickMenusOfALocationAPlayerAndAWaypoint() throws Exception {
		openMap();
		// Location: its entries and the chunk submenu; a click beside the menus closes the top one and does nothing else.
		List<String> location = run("click 60 100 1", "screen");
		String[] target = readout(location);
		assertHas(location, "text \"Teleport Here\"");
		List<String> chunk = run("click 70 139", "screen");
		assertHas(chunk, "text \"Redraw Chunk\"");
		assertHas(chunk, "text \"Delete Local Map\"");
		assertNoLine(run("click 400 30", "screen"), "text \"Redraw Chunk\"");
		// Teleport Here: the server moves the player there.
		until(line -> line.startsWith("hud chunkpregen:pregen_map \"Position: " + target[0] + ", "), "click 70 127", "hud");
		// Player (the map follows the player, in the middle): a message starts in a chat over the map, the path shows the trail panel.
		assertHas(run("click 213 120 1", "screen"), "text \"View Path\"");
		List<String> message = run("click 220 134", "type hi", "screen");
		assertHas(message, "widget EditBox \"chat.editBox\" x=4 y=228 w=423 h=12 active=true focused=true value=\"/msg Player hi\"");
		assertHas(run("key escape", "screen"), "screen " + FullMapScreen.class.getName());
		assertHas(run("click 213 120 1", "click 220 146", "screen"), "text \"Player Trails\"");
		// The player's name comes with the server's answer of known players.
		until(line -> line.startsWith("widget DropDownMenu \"Players:  Player\""), "screen");
		// Waypoint: one added from the location menu, then disabled from its own menu.
		assertHas(run("click 300 150 1", "click 310 152", "key enter", "screen"), "text \"New Waypoint\"");
		assertHas(run("click 300 150 1", "screen"), "text \"Disable\"");
		assertNoLine(run("click 310 189", "screen"), "text \"New Waypoint\"");
		assertTrue(Files.readString(waypoints()).contains("\"enabled\": false"));
	}

	@Test
	@Order(4)
	void theWaypointListCreatesEditsAndDeletesWaypoints() throws Exception {
		closeScreens();
		assertHas(run("key key.chunk_pregen.map.manager", "screen"), "screen " + WaypointListScreen.class.getName());
		// Create: a comma in the name and a letter in a coordinate are refused as they are typed.
		List<String> create = run("click 48 227", "screen");
		assertHas(create, "screen " + WaypointCreateScreen.class.getName());
		List<String> typed = new ArrayList<>();
		for (int i = 0; i < 12; i++) typed.add("key backspace");
		typed.addAll(List.of("type Tower, top", "click 175 92", "key end", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace", "type 12x", "screen"));
		List<String> filled = run(typed.toArray(String[]::new));
		assertHas(filled, "widget PregenText \"\" x=118 y=42 w=185 h=20 active=true focused=false value=\"Tower top\"");
		assertHas(filled, "widget PregenText \"\" x=118 y=82 w=65 h=20 active=true focused=true value=\"12\"");
		assertHas(run("key enter", "screen"), "text \"Tower top\"");
		assertTrue(Files.readString(waypoints()).contains("\"x\": 12,"));
		// The dimension filter: no waypoint is in the end; picking it again shows all.
		assertNoLine(run("click 150 227", "click 150 212", "screen"), "text \"Tower top\"");
		assertHas(run("click 150 227", "click 150 212", "screen"), "text \"Tower top\"");
		// Edit the second card (the new one), then delete it from its edit screen.
		List<String> edit = run("click " + at(run("screen"), "PregenButton \"Edit\"", 1), "key backspace", "key backspace", "key backspace", "type hill", "key enter", "screen");
		assertHas(edit, "text \"Tower hill\"");
		assertHas(run("click " + at(edit, "PregenButton \"Edit\"", 1), "screen"), "widget PregenButton \"Delete\" x=241 y=199");
		assertNoLine(run("click 270 209", "screen"), "text \"Tower hill\"");
		// Delete from the list: the first card goes too.
		List<String> list = run("screen");
		assertNoLine(run("click " + at(list, "PregenButton \"Delete\"", 0), "screen"), "text \"New Waypoint\"");
		assertFalse(Files.readString(waypoints()).contains("Tower"));
	}

	@Test
	@Order(5)
	void aWaypointSharedInChatIsClickedOpen() throws Exception {
		closeScreens();
		List<String> typed = new ArrayList<>(List.of("key key.chunk_pregen.map.create"));
		for (int i = 0; i < 12; i++) typed.add("key backspace");
		typed.addAll(List.of("type Camp", "key enter", "key key.chunk_pregen.map.manager"));
		List<String> list = run(typed.toArray(String[]::new));
		List<String> chat = run("click " + at(run("screen"), "PregenButton \"Share in Chat\"", 0), "screen");
		assertHas(chat, "widget EditBox \"chat.editBox\" x=4 y=228 w=423 h=12 active=true focused=true value=\"[Name=Camp,X=");
		game.command("key enter");
		String shared = game.await("chat [");
		// A text in brackets without the waypoint's keys stays plain text.
		game.command("chat [Name=Bad,X=1]");
		game.await("chat <Player> [Name=Bad,X=1]");
		assertTrue(shared.matches("chat \\[-?\\d+, -?\\d+, -?\\d+\\]"), shared + "\n" + String.join("\n", list));
		// The older line, one above the newest, opens the waypoint in the creator.
		List<String> opened = run("key t", "click 10 186", "screen");
		assertHas(opened, "screen " + WaypointCreateScreen.class.getName());
		assertHas(opened, "widget PregenText \"\" x=118 y=42 w=185 h=20 active=true focused=true value=\"Camp\"");
	}

	@Test
	@Order(6)
	void theHudMinimapFollowsItsKeysAndShowsItsInfoLines() throws Exception {
		closeScreens();
		List<String> hud = run("hud");
		for (String line : new String[] {"FPS: ", "Overworld", "Position: ", "Chunk: ", "Region: ", "Light: ", "N"}) assertHas(hud, "hud chunkpregen:pregen_map \"" + line);
		assertNoLine(run("key key.chunk_pregen.map.toggleMap", "hud"), "hud chunkpregen:pregen_map");
		assertHas(run("key key.chunk_pregen.map.toggleMap", "hud"), "hud chunkpregen:pregen_map \"Position: ");
		// Zoom in stops at its most (4), zoom out halves; the draw and cave types step on.
		run("key key.chunk_pregen.map.zoom_in", "key key.chunk_pregen.map.zoom_in", "key key.chunk_pregen.map.zoom_in");
		assertTrue(hudConfig().contains("map-zoom=4.0"));
		run("key key.chunk_pregen.map.zoom_out", "key key.chunk_pregen.map.toggleSurface", "key key.chunk_pregen.map.toggleCave");
		String config = hudConfig();
		assertTrue(config.contains("map-zoom=2.0") && config.contains("draw-type=MAP_BLOCK") && config.contains("cave-type=MAP_BLOCK"), config);
	}

	@Test
	@Order(7)
	void teleportHereIntoTheNetherTakesThePlayerThere() throws Exception {
		openMap();
		// The map shows the nether; the location menu's Teleport Here moves the player there, and the client's level with it.
		run("click 213 21", "click 60 100 1", "click 70 127");
		closeScreens();
		List<String> hud = run("hud");
		for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); !hud.contains("hud chunkpregen:pregen_map \"The Nether\"") && System.nanoTime() < end;) hud = run("wait 1", "hud");
		assertHas(hud, "hud chunkpregen:pregen_map \"The Nether\"");
	}

	private static String hudConfig() throws IOException {
		return Files.readString(dir.resolve("config/pregen/minimap.cfg"));
	}

	private static Path waypoints() throws IOException {
		try (Stream<Path> files = Files.find(dir.resolve("pregen/server_map_cache"), 2, (file, attributes) -> file.endsWith("waypoints.json"))) {
			return files.findFirst().orElseThrow();
		}
	}

	/** Blocks between the cursor readouts 200 pixels apart across the middle of the map. */
	private static int span() throws IOException {
		int left = Integer.parseInt(readout(run("scroll 113 120 0", "screen"))[0]);
		return Integer.parseInt(readout(run("scroll 313 120 0", "screen"))[0]) - left;
	}

	private static void closeScreens() throws IOException {
		for (int i = 0; i < 5 && !run("screen").contains("screen none"); i++) game.command("key escape");
	}

	private static void openMap() throws IOException {
		closeScreens();
		assertHas(run("key key.chunk_pregen.map.key", "screen"), "screen " + FullMapScreen.class.getName());
	}

	/** The middle of the index-th widget whose line contains what, as "x y". */
	private static String at(List<String> screen, String what, int index) {
		Matcher place = Pattern.compile("x=(-?\\d+) y=(-?\\d+) w=(\\d+) h=(\\d+)").matcher(screen.stream().filter(line -> line.contains(what)).skip(index).findFirst().orElseThrow(() -> new AssertionError(what + " in:\n" + String.join("\n", screen))));
		assertTrue(place.find());
		return (Integer.parseInt(place.group(1)) + Integer.parseInt(place.group(3)) / 2) + " " + (Integer.parseInt(place.group(2)) + Integer.parseInt(place.group(4)) / 2);
	}

	/** The map's cursor readout: x, y (or ?) and z. */
	private static String[] readout(List<String> screen) {
		for (String line : screen) {
			Matcher matcher = READOUT.matcher(line);
			if (matcher.matches()) return new String[] {matcher.group(1), matcher.group(2).replace(",", ""), matcher.group(3)};
		}
		throw new AssertionError("no cursor readout in:\n" + String.join("\n", screen));
	}

	/** Runs the lines, then the last one again every 5 ticks until it prints the wanted line, for at most a minute (what the map reads in the background or the server answers). */
	private static List<String> until(Predicate<String> wanted, String... lines) throws IOException {
		List<String> output = run(lines);
		for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); output.stream().noneMatch(wanted) && System.nanoTime() < end;) output = run("wait 5", lines[lines.length - 1]);
		assertTrue(output.stream().anyMatch(wanted), "Not the wanted line in:\n" + String.join("\n", output));
		return output;
	}

	private static List<String> run(String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}

	private static void assertHas(List<String> lines, String start) {
		assertTrue(lines.stream().anyMatch(line -> line.startsWith(start)), "No line starting with " + start + " in:\n" + String.join("\n", lines));
	}

	private static void assertNoLine(List<String> lines, String start) {
		assertFalse(lines.stream().anyMatch(line -> line.startsWith(start)), "A line starts with " + start + " in:\n" + String.join("\n", lines));
	}
}
