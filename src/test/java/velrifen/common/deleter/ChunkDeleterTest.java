/*
 * Writes an 8 by 8 block of chunks into one region file with RegionFile, deletes a 2 by 5 area
 * through ChunkDeleter and reads the file back. Each chunk's tag is built from its coordinates, so
 * a chunk read back can be compared with the one written. The deleter is created, init is given
 * the shape, and then getNextTask entries are updated until none remain, summing what each removed
 * or skipped. Afterwards exactly the shape's chunks must be missing and all others unchanged.
 */
package velrifen.common.deleter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.common.generator.ChunkShapeBuilder;
import velrifen.common.manager.IProcess;

class ChunkDeleterTest {
    /**
     * JUnit gives every test run a new empty folder, so the region file starts empty.
     */
    @TempDir
    Path world;

    static CompoundTag chunk(int x, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", x);
        tag.putInt("zPos", z);
        tag.putString("Status", "minecraft:full");
        // Data derived from both coordinates gives each chunk different content; e.g. chunk 5, 3
        // holds 158, -5, 3.
        tag.putLongArray("data", new long[] {x * 31L + z, -x, z});
        return tag;
    }

    static CompoundTag read(RegionFile file, ChunkPos pos) throws Exception {
        try (DataInputStream input = file.getChunkDataInputStream(pos)) {
            // A chunk that was never written has no stream, and the helper returns null for it.
            return input == null ? null : NbtIo.read(input);
        }
    }

    @Test
    void deletionRemovesTheShapeAndKeepsTheRest() throws Exception {
        Path region = Files.createDirectories(this.world.resolve("region"));
        Path file = region.resolve("r.0.0.mca");
        try (RegionFile regionFile = new RegionFile(null, file, region, false)) {
            for (int x = 0; x < 8; x++) {
                for (int z = 0; z < 8; z++) {
                    try (DataOutputStream output = regionFile.getChunkDataOutputStream(new ChunkPos(x, z))) {
                        NbtIo.write(chunk(x, z), output);
                    }
                }
            }
        }
        // Reopened to confirm the writes are on disk, and that chunk 9, 0, outside the written
        // block, reads as absent.
        try (RegionFile regionFile = new RegionFile(null, file, region, false)) {
            assertEquals(chunk(5, 3), read(regionFile, new ChunkPos(5, 3)));
            assertNull(read(regionFile, new ChunkPos(9, 0)));
        }

        // x 1..2 and z 2..6: not symmetric, so bits read transposed would hit other chunks.
        Long2ObjectMap<BitSet> shape = ChunkShapeBuilder.genSquareArea(1, 2, 3, 7, new IProcess.PrepareProgress());
        ChunkDeleter deleter = new ChunkDeleter(Level.OVERWORLD, this.world, null).init(shape, new ChunkPos(0, 0), new IProcess.PrepareProgress());
        // The shape holds x 1..2 by z 2..6, 2 * 5 = 10 chunks.
        assertEquals(10, deleter.getTotal());
        long removed = 0;
        long skipped = 0;
        ChunkDeleter.DeleterEntry entry;
        // getNextTask returns null once every entry has been handed out; update() performs that
        // entry's deletion before its counts are read.
        while ((entry = deleter.getNextTask()) != null) {
            entry.update();
            removed += entry.getRemoved();
            skipped += entry.getSkipped();
        }
        assertEquals(10, removed);
        // Every chunk of the shape exists in the file, so none may be skipped.
        assertEquals(0, skipped);

        try (RegionFile regionFile = new RegionFile(null, file, region, false)) {
            for (int x = 0; x < 8; x++) {
                for (int z = 0; z < 8; z++) {
                    // The same bounds as the shape: x 1..2 and z 2..6, the upper ends excluded.
                    boolean inShape = x >= 1 && x < 3 && z >= 2 && z < 7;
                    assertEquals(inShape ? null : chunk(x, z), read(regionFile, new ChunkPos(x, z)), x + "," + z);
                }
            }
        }
    }
}
