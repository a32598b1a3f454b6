/*
 * Checks that config values survive a round trip through the config file on disk. FML's paths are
 * pointed at a temp folder, and the shared PregenConfig.INSTANCE is initialised and then changed
 * through its API. A permission rule is added by editing the written file as text. A second init
 * reloads everything from the file. Because the instance is shared, each step depends on the order
 * of the init calls.
 */
package velrifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.common.utils.config.internal.PermissionRule;
import velrifen.common.utils.config.internal.SpeedEntry;
import velrifen.common.utils.misc.PregenAction;

class PregenConfigTest {

	@Test
	void storedSpeedAndRulesComeBackFromTheFile(@TempDir Path dir) throws Exception {
		// This must run before init, because the config file is then placed at
		// dir/config/pregen/base.cfg, which the test reads back.
		FMLPaths.loadAbsolutePaths(dir);
		PregenConfig config = PregenConfig.INSTANCE;
		config.init();
		config.threadingRule.set(1);
		config.storeSpeed(Level.NETHER, 2.5F);

		Path file = dir.resolve("config/pregen/base.cfg");
		UUID player = UUID.fromString("0f5d1e3c-2a4b-4c6d-8e9f-0a1b2c3d4e5f");
		String text = Files.readString(file);
		assertTrue(text.contains("# Defines how many dimensions can be generated based on how many threads the CPU has."));
		// The edit relies on the file holding the empty default "player-permissions=[]". If it did
		// not, nothing would be replaced, the lookup below would return null and hasAction would
		// throw.
		Files.writeString(file, text.replace("player-permissions=[]", "player-permissions=[{PlayerId=" + player + ", Permissions=[COMMANDS, CHUNK_TP]}]"));

		// The second init rereads the edited file, so every value checked below must come from
		// disk.
		config.init();
		assertEquals(1, config.threadingRule.get());
		List<SpeedEntry> speeds = config.speedConfig.get();
		// Only the Nether speed was stored, yet the list still holds all three dimensions in this
		// order.
		assertEquals(List.of(Level.OVERWORLD, Level.NETHER, Level.END), speeds.stream().map(SpeedEntry::getDimension).toList());
		assertEquals(2.5F, config.mappedSpeedConfig.get(Level.NETHER).getSpeed());
		PermissionRule rule = config.permissionRules.get(player);
		assertTrue(rule.hasAction(PregenAction.COMMANDS) && rule.hasAction(PregenAction.CHUNK_TP));
		assertFalse(rule.hasAction(PregenAction.ALL_DELETION));
		// A player without a rule gets null, not an empty rule.
		assertNull(config.permissionRules.get(UUID.randomUUID()));
	}
}
