/*
 * Drives three groups of console commands on one dedicated server. A square is generated and
 * flushed, then /pregen utils cleanpois must remove sections once and none the second time.
 * Retrogen features are then added, shown, listed and removed; a removal is refused while a nether
 * task is still running and accepted once /pregen clear has deleted it. The benchmark commands are
 * refused because the console is not a player. The steps depend on their order, since each
 * retrogen check reads the state left by the one before.
 */
package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * /pregen utils cleanpois, /pregen retrogen ... and /pregen start benchmark ..., typed into the
 * console.
 */
class UtilJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;

    @Test
    void poisAreCleanedRetrogenFeaturesChosenAndBenchmarksNeedAPlayer(@TempDir Path dir) throws Exception {
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            // Radius 2 around chunk 100, 100 yields 16 chunks.
            GenJobsTest.generate(game, "pregen start gen radius base SQUARE 1600 1600 2", "base", 16);

            // A flushing save unloads the task's chunks; their sections stay in the storage until cleaned.
            game.send("save-all flush");
            game.await("Saved the game");
            game.send("pregen utils cleanpois minecraft:overworld");
            game.await("Cleaning up points of interest");
            game.await("Saved the points of interest");
            String removed = game.await("point of interest sections of unloaded chunks");
            // The pattern requires a count starting with 1..9, so a report of 0 removed sections
            // fails.
            assertTrue(removed.matches(".*Removed [1-9][\\d,]* point.*"), removed);
            game.send("pregen utils cleanpois minecraft:overworld");
            // The first run has already removed the sections, so the second finds none.
            game.await("Removed 0 point of interest sections");
            game.send("pregen utils cleanpois minecraft:nowhere");
            game.await("The dimension does not exist");

            game.send("pregen retrogen show");
            game.await("No feature is enabled for retrogen");
            game.send("pregen retrogen list");
            // Keeps the number of disabled features from the summary line for the later count
            // check.
            int all = Integer.parseInt(game.await("features are disabled for retrogen").replaceAll(".*: (\\d+) features.*", "$1"));
            game.await("minecraft minecraft:ore_iron");
            game.send("pregen retrogen add minecraft:nowhere");
            game.await("Invalid retrogen type");
            game.send("pregen retrogen add minecraft:ore_iron");
            game.await("Added minecraft:ore_iron to retrogen");
            game.send("pregen retrogen show");
            game.await("1 features are enabled for retrogen");
            game.await("minecraft:ore_iron [Disable]");
            game.send("pregen retrogen list sorted");
            game.await("Mod: Minecraft");
            game.send("pregen retrogen list sorted minecraft");
            // After one feature was added, the filtered list must report one disabled feature
            // fewer than the full count read above.
            game.await((all - 1) + " features are disabled for retrogen");
            GenJobsTest.generate(game, "pregen start gen radius retro SQUARE 1600 1600 2 minecraft:overworld RETROGEN", "retro", 16);
            // Radius 40 gives 80 by 80 = 6400 chunks, so the task is still running when the
            // removal below is attempted.
            game.send("pregen start gen radius long SQUARE 16000 16000 40 minecraft:the_nether");
            game.await("Starting the task long");
            game.send("pregen retrogen remove minecraft:ore_iron");
            game.await("Retrogen is already active");
            game.send("pregen clear long");
            // Only after the running task is cleared may the feature be removed.
            game.await("Deleted [1] Tasks");
            game.send("pregen retrogen remove minecraft:ore_iron");
            game.await("Removed minecraft:ore_iron from retrogen");

            game.send("pregen start benchmark info");
            game.await("The benchmark generates a test area");
            game.send("pregen start benchmark start");
            // Sent from the console, so both benchmark forms are refused.
            game.await("Only a player can run a benchmark");
            game.send("pregen start benchmark start_single minecraft:the_end");
            game.await("Only a player can run a benchmark");
            assertEquals(0, game.stop());
        }
    }
}
