package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

import velrifen.base.mixins.common.server.DedicatedServerMixin;
import velrifen.client.gui.PregenMenu;

class LauncherTest {
	@Test
	void theServerStartsWithTheModsMixinsAppliedAndStopsOnTheConsolesStop(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.server(dir, "-Dmixin.debug.export=true")) {
			assertEquals(0, game.stop());
			assertTrue(game.output().stream().anyMatch(line -> line.contains("Stopping the server")), String.join("\n", game.output()));
		}
		ClassNode server = read(dir.resolve(".mixin.out/class/net/minecraft/server/dedicated/DedicatedServer.class"));
		assertTrue(server.interfaces.contains(Type.getInternalName(DedicatedServerMixin.class)));
		assertTrue(server.methods.stream().anyMatch(method -> method.name.equals("getSettingsProvider")));
	}

	@Test
	void theClientPlaysItsWorldAndOpensThePregenMenuOnItsKey(@TempDir Path dir) throws Exception {
		try (LaunchedGame game = LaunchedGame.client(dir)) {
			game.command("key Options Gui");
			List<String> screen = game.command("screen");
			assertTrue(screen.contains("screen " + PregenMenu.class.getName() + " title=\"Unused\""), String.join("\n", screen));
			assertTrue(screen.stream().anyMatch(line -> line.startsWith("widget PregenButton \"Server Data\"")), String.join("\n", screen));
			assertEquals(0, game.stop());
		}
		assertTrue(Files.exists(dir.resolve("world/level.dat")));
	}

	private static ClassNode read(Path file) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
		return node;
	}
}
