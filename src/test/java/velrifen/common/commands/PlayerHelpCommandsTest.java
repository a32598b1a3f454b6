package velrifen.common.commands;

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
 * The commands a player types in the client: /pregen_info below level 3, bare /pregen for an
 * operator (its documentation link, clicked in the chat).
 */
class PlayerHelpCommandsTest {
	static final Class<?> MOD = ChunkVelrifen.class;

	@Test
	void aPlayerWithoutThePermissionIsToldSo(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir, "--no-cheats")) {
			game.command("/pregen_info");
			game.await("chat You are missing the permission to use this command");
			// /pregen is not there for such a player.
			game.command("/pregen start gen radius t SQUARE 0 0 2");
			game.await("chat Unknown command");
			assertEquals(0, game.stop());
		}
	}

	@Test
	void bareCommandLinksTheDocumentation(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			game.command("/pregen");
			game.await("chat The documentation of every command is found here: [Click me]");
			// [Click me] is the newest chat line, at the left end: it asks, then opens the link.
			List<String> asked = run(game, "key key.chat", "click 10 195", "screen");
			assertTrue(asked.contains("text \"https://docs.example/wiki\""), String.join("\n", asked));
			List<String> opened = run(game, "click 130 146", "screen");
			assertTrue(opened.contains("Open link: https://docs.example/wiki"), String.join("\n", opened));
			assertTrue(opened.contains("screen net.minecraft.client.gui.screens.ChatScreen title=\"chat_screen.title\""), String.join("\n", opened));
			// /pregen_info is there only below level 3.
			run(game, "key escape", "/pregen_info");
			game.await("chat Unknown command");
			assertEquals(0, game.stop());
		}
	}

	private static List<String> run(LaunchedGame game, String... lines) throws IOException {
		List<String> output = new ArrayList<>();
		for (String line : lines) output.addAll(game.command(line));
		return output;
	}
}
