/*
 * Starts a dedicated server in a temporary folder, types each generation shape into its console
 * and then reads the saved region files. generate() sends one command and waits for the task's
 * start, a progress line and its end, checking the chunk count in the last two; square() and the
 * inline loops add the chunks each task should produce to one shared expected set. After the
 * server stops, every expected chunk must be saved as minecraft:full. Every other saved chunk must
 * lie near the origin or touch an expected chunk. The world border must be centred and sized
 * before the worldborder tasks run, and widened only after them.
 */
package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import launcher.LaunchedGame;
import launcher.SavedChunks;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * /pregen start gen with each shape, typed into the console of a fresh dedicated server; the
 * region files hold the chunks afterwards.
 */
class GenJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;

    @Test
    void eachShapeGeneratesItsChunksToTheEnd(@TempDir Path dir) throws Exception {
        // Filled task by task; at the end it is both the set that must be fully generated and the
        // area that stray saved chunks are measured against.
        Set<ChunkPos> expected = new HashSet<>();
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            // Centres and corners are block positions; 1600 is chunk 100.
            generate(game, "pregen start gen radius square SQUARE 1600 1600 2", "square", 16);
            // Radius 2 around chunk 100, 100 gives x and z in 98..101, 4 by 4 = 16 chunks, the
            // count passed to generate.
            square(expected, 100, 100, 2, 0);
            generate(game, "pregen start gen radius circle CIRCLE 0 -3200 3", "circle", 25);
            // Block -3200 is chunk -200. Of the 6 by 6 offsets -3..2, those with x*x+z*z below 9
            // number 5+5+5+5+5 = 25 (x = -2..2, with none at x = -3), matching the count above.
            for (int x = -3; x < 3; x++) for (int z = -3; z < 3; z++) if (x * x + z * z < 9) expected.add(new ChunkPos(x, z - 200));
            generate(game, "pregen start gen expansion ring SQUARE -3200 0 2 3", "ring", 20);
            // Square of radius 3 minus the inner square of radius 2: 36 - 16 = 20 chunks around
            // chunk -200, 0.
            square(expected, -200, 0, 3, 2);
            generate(game, "pregen start gen area area SQUARE -1600 1600 -1520 1680", "area", 25);
            // Block corners -1600..-1520 and 1600..1680 become chunks -100..-96 and 100..104; the
            // far corner's chunk is left out, so 5 by 5 = 25.
            for (int x = -100; x < -95; x++) for (int z = 100; z < 105; z++) expected.add(new ChunkPos(x, z));
            // Centre block -3200, -3200 is chunk -200, -200; a border 96 blocks wide is 6 chunks,
            // radius 3, so 36 chunks.
            game.send("worldborder center -3200 -3200");
            game.await("Set the center of the world border");
            game.send("worldborder set 96");
            game.await("Set the world border to 96");
            generate(game, "pregen start gen worldborder border", "border", 36);
            square(expected, -200, -200, 3, 0);
            // The nether follows the overworld's border, its centre at an eighth: block -400, chunk -25.
            generate(game, "pregen start gen worldborder nether minecraft:the_nether", "nether", 36);

            // Each rejected command is awaited for its message before the next one is sent, so the
            // lines are not mixed up.
            game.send("pregen start gen radius big SQUARE 0 0 501");
            game.await("The radius is too big");
            game.send("pregen start gen expansion inverted SQUARE 0 0 5 3");
            game.await("The minimum radius is bigger than the maximum radius");
            game.send("pregen start gen area nowhere SQUARE 0 0 16 16 minecraft:nowhere");
            game.await("The dimension does not exist");
            // Widened only after both worldborder tasks; 20000 blocks makes the derived radius
            // exceed the limit checked by the next command.
            game.send("worldborder set 20000");
            game.await("Set the world border to 20000");
            game.send("pregen start gen worldborder wide");
            game.await("The radius is too big");
            // stop() must return 0 for the test to pass.
            assertEquals(0, game.stop());
        }
        Map<ChunkPos, String> nether = SavedChunks.read(dir.resolve("world/DIM-1/region"));
        // The nether expectation is checked separately and kept out of expected, so the overworld
        // neighbour check below ignores it.
        for (ChunkPos pos : square(new HashSet<>(), -25, -25, 3, 0)) assertEquals("minecraft:full", nether.get(pos), pos.toString());
        Map<ChunkPos, String> saved = SavedChunks.read(dir.resolve("world/region"));
        for (ChunkPos pos : expected) assertEquals("minecraft:full", saved.get(pos), pos.toString());
        // Beside the tasks' chunks only their direct neighbours and the spawn chunks were saved.
        for (ChunkPos pos : saved.keySet()) {
            // Chunks within 3 of the origin count as the spawn area and are allowed.
            boolean near = Math.abs(pos.x) <= 3 && Math.abs(pos.z) <= 3;
            // Tries the 3 by 3 block around the saved chunk, itself included, and stops as soon as
            // one offset hits an expected chunk.
            for (int x = -1; x <= 1 && !near; x++) for (int z = -1; z <= 1 && !near; z++) near = expected.contains(new ChunkPos(pos.x + x, pos.z + z));
            assertTrue(near, pos + " lies outside every task");
        }
    }

    /** Waits for the task's start, a progress line and its end, each naming its chunk count. */
    static void generate(LaunchedGame game, String command, String name, int chunks) throws IOException {
        game.send(command);
        game.await("Starting the task " + name);
        String progress = game.await("[Task: " + name + "]");
        // The progress line must name the same total as the end line.
        assertTrue(progress.contains(" of " + chunks + " chunks"), progress);
        String end = game.await("Task finished in");
        assertTrue(end.endsWith(", " + chunks + " chunks processed"), end);
    }

    /** The chunks of the square radius around a centre chunk, without the square minRadius. */
    static Set<ChunkPos> square(Set<ChunkPos> chunks, int centerX, int centerZ, int radius, int minRadius) {
        // Offsets run from -radius to radius-1, e.g. -2..1 for radius 2, so the square is 2*radius
        // wide and not centred on one chunk.
        for (int x = -radius; x < radius; x++) {
            for (int z = -radius; z < radius; z++) {
                // Skips offsets inside -minRadius..minRadius-1 on both axes; with minRadius 0 no
                // offset is skipped, because x < 0 or x >= 0 always holds.
                if (x < -minRadius || x >= minRadius || z < -minRadius || z >= minRadius) chunks.add(new ChunkPos(centerX + x, centerZ + z));
            }
        }
        // Returns the set it was given, so a call can both fill and hand on a new set.
        return chunks;
    }
}
