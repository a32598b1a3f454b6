package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import launcher.LaunchedGame;
import launcher.SavedChunks;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * /pregen start delete with each shape, typed into the console, on chunks generated in the nether
 * (where no spawn chunks stay loaded); the region files keep exactly the rest.
 */
class DeleteJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;
    static final String NETHER = " minecraft:the_nether";

    @Test
    void eachShapeDeletesItsChunksAndKeepsTheRest(@TempDir Path dir) throws Exception {
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            game.send("pregen start gen radius base SQUARE 0 0 8" + NETHER);
            game.await("Task finished in");
            game.send("save-all flush");
            game.await("Saved the game");
            delete(game, "pregen start delete radius hole SQUARE 0 0 2" + NETHER, 16);
            delete(game, "pregen start delete expansion ring SQUARE 0 0 3 4" + NETHER, 28);
            // Trims keep the square of the radius, edges included: -7..7, then -6..6.
            delete(game, "pregen start delete trim edge 0 0 7" + NETHER, -1);
            delete(game, "pregen start delete timedtrim unused 0 0 6 10s" + NETHER, 56);

            game.send("pregen start delete radius big SQUARE 0 0 30000" + NETHER);
            game.await("Integer must not be more than 25000");
            game.send("pregen start delete expansion inverted SQUARE 0 0 5 3" + NETHER);
            game.await("The minimum radius is bigger than the maximum radius");
            game.send("pregen start delete trim nowhere 0 0 5 minecraft:nowhere");
            game.await("The dimension does not exist");
            game.send("pregen start delete timedtrim nowhere 0 0 5 10s minecraft:nowhere");
            game.await("The dimension does not exist");
            assertEquals(0, game.stop());
        }
        Set<ChunkPos> expected = new HashSet<>();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                // Squares of radius r hold the rings 0..r-1: radius 2 took rings 0 and 1, the expansion ring 3.
                int ring = Math.max(x < 0 ? -x - 1 : x, z < 0 ? -z - 1 : z);
                if (ring == 2 || ring >= 4) expected.add(new ChunkPos(x, z));
            }
        }
        assertEquals(expected, SavedChunks.read(dir.resolve("world/DIM-1/region")).keySet());
    }

    @Test
    void deletingAWholeRegionKeepsItsLoadedSpawnChunks(@TempDir Path dir) throws Exception {
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            game.send("pregen start gen radius far SQUARE 256 256 1");
            game.await("Task finished in");
            // Chunks 0..31 both ways: all of region 0,0, which holds the loaded spawn chunks.
            delete(game, "pregen start delete radius region SQUARE 256 256 16", 1024);
            assertEquals(0, game.stop());
        }
        Set<ChunkPos> saved = SavedChunks.read(dir.resolve("world/region")).keySet();
        assertTrue(saved.contains(new ChunkPos(0, 0)), saved.toString());
        assertFalse(saved.contains(new ChunkPos(16, 16)), saved.toString());
    }

    /** Waits for the deletion to finish; with chunks >= 0 it must name that many. */
    static void delete(LaunchedGame game, String command, int chunks) throws IOException {
        game.send(command);
        String end = game.await("Deletion finished in");
        assertTrue(chunks < 0 || end.endsWith(", " + chunks + " chunks processed"), end);
    }
}
