/*
 * Drives a dedicated server started through the launcher with eight processors, sending console
 * commands and waiting for the matching output lines. One long test walks the task commands in
 * order: listing, unlisten while a short task finishes, start, pause beside a second task, resume,
 * listen, stop, continue, clear and autolisten. Each step relies on the state the previous one
 * left. quiet checks that no progress line of a task appeared after a saved output index.
 */
package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import launcher.LaunchedGame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * The commands that steer tasks (taskList, pause, resume, stop, continue, clear, info) and the
 * bare /pregen and processors, typed into the console while a large task runs.
 */
class ControlJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;
    /**
     * Progress lines of the task named long contain this text.
     */
    static final String PROGRESS = "[Task: long]";

    @Test
    void aRunningTaskIsPausedStoppedContinuedAndCleared(@TempDir Path dir) throws Exception {
        // Eight processors give two task processors by the default threading rule (8 / 4).
        try (LaunchedGame game = LaunchedGame.server(dir, "-XX:ActiveProcessorCount=8")) {
            // The bare command answers with the documentation pointer, and both task lists start
            // empty.
            game.send("pregen");
            game.await("The documentation of every command is found here");
            game.send("pregen processors");
            game.await("Processors available to the JVM: 8, processors used by the pregenerator: 2");
            game.send("pregen taskList gen");
            game.await("There are no tasks");
            game.send("pregen taskList deletion");
            game.await("There are no tasks");

            // Unlistened, the console hears nothing of the task while it runs to its end.
            game.send("pregen start gen radius short SQUARE -16000 -16000 8");
            // The first progress report shows that the short task runs and the console still
            // listens before unlisten.
            game.await("[Task: short]");
            game.send("pregen info unlisten");
            // The processors answer marks that the unlisten sent before it has been handled, so
            // the output index taken next starts after it.
            game.send("pregen processors");
            game.await("Processors available to the JVM");
            int unlistened = game.output().size();
            // The task list is polled until it reports no tasks; each await takes either the short
            // task's entry, with radius 8, or the empty list, and the loop repeats on the former.
            do game.send("pregen taskList gen");
            while (!game.await(line -> line.contains("There are no tasks") || line.contains("Radius: 8]"), "the task list").contains("There are no tasks"));
            // No progress line of the short task may have reached the console since the unlisten.
            quiet(game, unlistened, "[Task: short]");

            game.send("pregen start gen radius long SQUARE 16000 16000 40");
            game.await("Starting the task long");
            game.await(PROGRESS);
            game.send("pregen taskList gen");
            // The active mark shows the long task really runs.
            game.await("Radius: 40] (active)");

            // An unknown name pauses nothing.
            game.send("pregen pause nowhere");
            game.await("No Tasks Paused");
            game.send("pregen pause long");
            game.await("Pausing [long] Task");
            // The second processor works beside the paused task and reports every 20 ticks, as a
            // running task would; no report of the paused one comes between.
            int paused = game.output().size();
            game.send("pregen start gen radius clock SQUARE 0 0 20 minecraft:the_nether");
            game.await("Starting the task clock");
            // Two reports of the clock task show time passing at report pace, while the check
            // below finds no report of the paused task in that span.
            game.await("[Task: clock]");
            game.await("[Task: clock]");
            quiet(game, paused, PROGRESS);
            // The helper task is removed before resuming.
            game.send("pregen clear clock");
            game.await("Deleted [1] Tasks");
            // A stop ends every listening.
            game.send("pregen info listen");
            game.send("pregen resume nowhere");
            game.await("No Tasks Resuming");
            // Without a name, resume picks up the paused long task.
            game.send("pregen resume");
            game.await("Resuming [long] Task");
            game.await(PROGRESS);

            // Unlistening and then listening again brings the progress lines back.
            game.send("pregen info unlisten");
            game.send("pregen info listen");
            game.await(PROGRESS);

            // Stop with an unknown name answers with the same line as pause.
            game.send("pregen stop nowhere");
            game.await("No Tasks Paused");
            game.send("pregen stop");
            game.await("Stopping [long] Task");
            game.send("pregen taskList gen");
            // After a stop the task stays in the list without the active mark.
            assertFalse(game.await("Radius: 40]").contains("(active)"));
            // Continue restarts a stopped task both without a name and by name.
            game.send("pregen continue");
            game.await("Starting the task long");
            game.send("pregen stop long");
            game.await("Stopping [long] Task");
            game.send("pregen continue long");
            game.await("Starting the task long");

            game.send("pregen clear nowhere");
            game.await("No Tasks Deleted");
            game.send("pregen clear long");
            game.await("Deleted [1] Tasks");
            game.send("pregen taskList gen");
            game.await("There are no tasks");

            game.send("pregen info autolisten");
            game.await("Server automatically listens to task updates");
            game.send("pregen info autolisten disable");
            game.await("Server no longer listens to task updates");
            // A second disable is reported as no change, and after reset the console is reported
            // as not listening automatically.
            game.send("pregen info autolisten disable");
            game.await("Server is already not listening to task updates");
            game.send("pregen info autolisten reset");
            game.await("The listening state of Server was reset");
            game.send("pregen info autolisten");
            game.await("Server does not automatically listen to task updates");
            // The server must shut down with exit code 0.
            assertEquals(0, game.stop());
        }
    }

    /** No progress line of the task has arrived since the output line from. */
    static void quiet(LaunchedGame game, int from, String progress) {
        // Only the output from the saved index onward is checked, and all of it is printed if the
        // check fails.
        List<String> lines = game.output().subList(from, game.output().size());
        assertTrue(lines.stream().noneMatch(line -> line.contains(progress)), String.join("\n", lines));
    }
}
