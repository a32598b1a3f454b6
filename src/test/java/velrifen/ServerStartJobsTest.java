/*
 * Runs a real dedicated server as its own process in a temp folder and checks the console lines it
 * prints at startup. The first test starts twice in one folder. The first start raises the
 * watchdog and writes it to server.properties, and the second start finds the stored value and
 * stays quiet. The second test checks that a watchdog turned off in advance is left alone. The
 * third test limits the JVM to one processor, so the single-core warning appears both at startup
 * and when a task starts.
 */
package velrifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What ChunkVelrifen.onServerStart does to a dedicated server through the mixins: the watchdog
 * raise (written back to server.properties) and the warning when the JVM sees a single core.
 */
class ServerStartJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;
    static final String WATCHDOG = "Upgraded Server Watchdog time to 10 Minutes";
    static final String SINGLE_CORE = "It was detected that the JVM can only see a single Core on this Server";

    @Test
    void theWatchdogIsRaisedOnceAndStoredInTheServerProperties(@TempDir Path dir) throws Exception {
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            assertTrue(game.output().stream().anyMatch(line -> line.contains(WATCHDOG)), String.join("\n", game.output()));
            // The absence of the warning is only checked on a host with more than one core, since
            // a single-core host would print it.
            if (Runtime.getRuntime().availableProcessors() > 1) assertFalse(game.output().stream().anyMatch(line -> line.contains(SINGLE_CORE)));
            assertEquals(0, game.stop());
        }
        // Ten minutes written in milliseconds: 10 * 60 * 1000 = 600000.
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("max-tick-time=600000"));
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            // The value stored by the first run is already at the raised time, so the second start
            // prints no upgrade message.
            assertFalse(game.output().stream().anyMatch(line -> line.contains(WATCHDOG)), String.join("\n", game.output()));
            assertEquals(0, game.stop());
        }
    }

    @Test
    void aWatchdogTheAdminTurnedOffStaysOff(@TempDir Path dir) throws Exception {
        // A file holding only this key is written before the first start, so the server finds the
        // watchdog already turned off.
        Files.writeString(dir.resolve("server.properties"), "max-tick-time=-1\n");
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            assertFalse(game.output().stream().anyMatch(line -> line.contains(WATCHDOG)), String.join("\n", game.output()));
            assertEquals(0, game.stop());
        }
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("max-tick-time=-1"));
    }

    @Test
    void aSingleCoreIsWarnedAboutAtStartAndWhenATaskStarts(@TempDir Path dir) throws Exception {
        // LaunchedGame.server puts this flag before the main class, so inside the started JVM
        // availableProcessors reports 1.
        try (LaunchedGame game = LaunchedGame.server(dir, "-XX:ActiveProcessorCount=1")) {
            assertTrue(game.output().stream().anyMatch(line -> line.contains(SINGLE_CORE)), String.join("\n", game.output()));
            game.send("pregen processors");
            game.await("Processors available to the JVM: 1,");
            // The awaits consume lines in order, so the warning must appear before the task's
            // "Task finished in" line, and all of it within a minute.
            game.send("pregen start gen radius one SQUARE 0 0 1");
            game.await("The JVM can only see a single core on this server");
            game.await("Task finished in");
            assertEquals(0, game.stop());
        }
    }
}
