/*
 * Runs a dedicated server twice in one temporary folder. The first run checks the replies to
 * disabling a dimension (first time, repeat, and refusal for the overworld), then starts a long
 * square task and stops once a progress line shows. The config must then hold
 * auto-restart-tasks=true. The second run must log that the End was not loaded, resume the task,
 * report the End as missing to a scan and accept re-enabling it. It then deletes the task, after
 * which the flag must be false.
 */
package velrifen.common.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * What carries over a restart of the dedicated server: a task still running at stop (auto-restart
 * is switched on while tasks run) and the dimensions disabled with /pregen utils dimensions.
 */
class RestartJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;

    @Test
    void aRunningTaskContinuesAndDisabledDimensionsStayUnloadedAfterARestart(@TempDir Path dir) throws Exception {
        // Each server run must end with exit code 0.
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            game.send("pregen utils dimensions info");
            game.await("Disabled dimensions are not loaded by tasks");
            game.send("pregen utils dimensions disable minecraft:the_end");
            game.await("The End is disabled, starting with the next server start");
            game.send("pregen utils dimensions disable minecraft:the_end");
            game.await("The End is already disabled");
            game.send("pregen utils dimensions disable minecraft:overworld");
            game.await("The overworld can not be disabled");
            game.send("pregen start gen radius long SQUARE 16000 16000 40");
            game.await("Starting the task long");
            // A progress line proves the task was running when the server stopped, so there is
            // something to restart.
            game.await("[Task: long]");
            assertEquals(0, game.stop());
        }
        // The flag is read from the file the first run left behind, before the second run starts.
        assertTrue(Files.readString(dir.resolve("config/pregen/base.cfg")).contains("auto-restart-tasks=true"));
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            assertTrue(game.output().stream().anyMatch(line -> line.contains("Dimension [minecraft:the_end] is disabled and was not loaded")), String.join("\n", game.output()));
            // The start line may already be in the output gathered during startup, so it is
            // awaited only when it is absent.
            if (game.output().stream().noneMatch(line -> line.contains("Starting the task long"))) game.await("Starting the task long");
            game.await("[Task: long]");
            // With the End left unloaded, a scan of it finds no such dimension.
            game.send("pregen scan worldsize minecraft:the_end");
            game.await("The dimension does not exist");
            game.send("pregen utils dimensions enable minecraft:the_end");
            game.await("The End is enabled, starting with the next server start");
            game.send("pregen utils dimensions enable minecraft:the_end");
            game.await("The End is already enabled");
            game.send("pregen clear long");
            game.await("Deleted [1] Tasks");
            assertEquals(0, game.stop());
        }
        // Once the only task is cleared, the flag is written back as false.
        assertTrue(Files.readString(dir.resolve("config/pregen/base.cfg")).contains("auto-restart-tasks=false"));
    }
}
