/*
 * Runs a dedicated server, turns the world map off, generates a square around chunk 100, 100 and
 * then types each scan into the console. worldsize must report bounds that contain block 1600,
 * 1600. worldage must report its counts, and worldcorruption must find nothing until one chunk's
 * data is overwritten on disk. The continue command then deletes that chunk. After the server
 * stops, the region files, the map folder and the map config are checked. The map is enabled again
 * only before the worldmap scan, so the earlier check can prove it wrote nothing while disabled.
 */
package velrifen.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import launcher.LaunchedGame;
import launcher.SavedChunks;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.ChunkVelrifen;

/**
 * /pregen scan worldsize|worldage|worldcorruption|worldmap and /pregen map enable|disable|ignore,
 * typed into the console, on a square generated around chunk 100, 100.
 */
class ScanJobsTest {
    static final Class<?> MOD = ChunkVelrifen.class;
    /**
     * Group 1 is From or To; groups 2 and 3 are signed numbers that may carry thousands
     * separators.
     */
    static final Pattern BOUND = Pattern.compile("(From|To) X: (-?[\\d,]+), Z: (-?[\\d,]+)");

    @Test
    void scansReportTheGeneratedWorldAndTheMapIsFilledOnDemand(@TempDir Path dir) throws Exception {
        Path map = dir.resolve("world/pregen/server_map/minecraft/overworld");
        try (LaunchedGame game = LaunchedGame.server(dir)) {
            game.send("pregen map disable");
            game.await("The world map is now disabled");
            // Radius 13 around chunk 100 covers chunks 87..112, blocks 1392..1807, so a lower
            // bound at most 1600 and an upper bound above 1600 fit.
            game.send("pregen start gen radius land SQUARE 1600 1600 13");
            game.await("Task finished in");
            game.send("save-all flush");
            game.await("Saved the game");
            // Checked after the flushing save, so anything the map would write has had its chance.
            assertFalse(hasMapRegions(map), "the map was written while disabled");

            // Islands too small for the inner square print no bounds, so the first is the square's.
            game.send("pregen scan worldsize minecraft:overworld");
            game.await("separate generated areas");
            int[] from = bound(game.await("From X:"));
            int[] to = bound(game.await("To X:"));
            assertTrue(from[0] <= 1600 && from[1] <= 1600 && to[0] > 1600 && to[1] > 1600, from[0] + ", " + from[1] + " to " + to[0] + ", " + to[1]);
            game.await("Suggested world border radius");

            game.send("pregen scan worldage minecraft:overworld");
            String total = game.await("Scanned ");
            assertTrue(total.matches(".*Scanned [\\d,]+ chunks in Overworld:"), total);
            game.await("Inhabited at most 0 ticks:");
            game.await("Not fully generated:");

            game.send("pregen scan worldcorruption minecraft:overworld");
            game.await("No corrupted chunks found");
            // Region 3, 3 holds chunks 96..127 on each axis, so local 4, 4 is chunk 100, 100, the
            // chunk the scan must then name.
            corrupt(dir.resolve("world/region/r.3.3.mca"), 4, 4);
            game.send("pregen scan worldcorruption minecraft:overworld");
            game.await("Found 1 corrupted chunks");
            game.await("Chunk 100, 100 (4, 4 in its region)");
            game.await("[Delete the corrupted chunks]");
            // Runs the deletion offered by the scan's link; exactly that one chunk must be
            // processed.
            game.send("pregen continue corrupt_deletion");
            assertTrue(game.await("Deletion finished in").endsWith(", 1 chunks processed"));

            game.send("pregen map enable");
            game.await("The world map is now enabled");
            game.send("pregen scan worldmap minecraft:overworld");
            game.await("Scan progress: 100%");
            game.send("pregen map ignore");
            game.await("The world map notification will not be shown again");
            // toggle is not a map subcommand, so parsing fails with the generic argument error.
            game.send("pregen map toggle");
            game.await("Incorrect argument for command");

            game.send("pregen scan worldsize minecraft:nowhere");
            game.await("The dimension does not exist");
            assertEquals(0, game.stop());
        }
        Map<ChunkPos, String> saved = SavedChunks.read(dir.resolve("world/region"));
        // The corrupted chunk is gone while its neighbour remains.
        assertFalse(saved.containsKey(new ChunkPos(100, 100)));
        assertTrue(saved.containsKey(new ChunkPos(101, 100)));
        assertTrue(hasMapRegions(map), "the map scan wrote no map regions");
        String config = Files.readString(dir.resolve("config/pregen/map-common.cfg"));
        // The map settings changed by enable and ignore are written to the config file.
        assertTrue(config.contains("enable-map=true") && config.contains("notify-user=false"), config);
    }

    static int[] bound(String line) {
        Matcher matcher = BOUND.matcher(line);
        assertTrue(matcher.find(), line);
        // Removes the separators before parsing, e.g. "1,600" becomes 1600.
        return new int[] {Integer.parseInt(matcher.group(2).replace(",", "")), Integer.parseInt(matcher.group(3).replace(",", ""))};
    }

    /** Overwrites the start of a chunk's compressed data in its region file. */
    static void corrupt(Path region, int localX, int localZ) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "rw")) {
            // The region header holds one 4-byte entry per chunk at index localX + localZ * 32;
            // local 4, 4 is entry 132, byte 528.
            file.seek((localX + localZ * 32) * 4L);
            // The top three bytes of the entry give the sector where the chunk starts, sectors
            // being 4096 bytes.
            long sector = file.readInt() >>> 8;
            // Skips the chunk's 4-byte length and 1-byte compression type, so the bytes written
            // land in the compressed data.
            file.seek(sector * 4096 + 5);
            file.write(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        }
    }

    static boolean hasMapRegions(Path folder) throws IOException {
        // A folder not yet created counts as having no map regions.
        if (!Files.isDirectory(folder)) return false;
        try (Stream<Path> files = Files.list(folder)) {
            // Matches region file names with signed coordinates, such as r.0.-1.dat.
            return files.anyMatch(file -> file.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.dat"));
        }
    }
}
