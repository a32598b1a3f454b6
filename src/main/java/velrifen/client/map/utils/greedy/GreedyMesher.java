/*
 * Merges occupied chunks into a small number of axis-aligned rectangles and reports each one
 * through GreedyOutput in block coordinates. Each region is a GridStorage chunk bitmap keyed by
 * region position, filled through store, addChunk and removeChunk. mesh first joins runs of full
 * regions and removes them from the map. It then meshes the remaining chunk bits and clears them,
 * so each call consumes the stored state. Rectangles can also be packed into longs with encode and
 * read back by the decode methods.
 */
package velrifen.client.map.utils.greedy;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongLists;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.BitSet;
import java.util.StringJoiner;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;

import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;
import velrifen.common.utils.misc.PosMath;

public class GreedyMesher {
    //A whole region in blocks: 32 chunks of 16 blocks on each side
    public static final LongList FULL = LongLists.singleton(encode(0L, 0L, 32*16, 32*16));

    public static void decodeLog(LongList list, StringJoiner joiner) {
        int m = list.size();
        for (int i = 0; i < m; i++) {
            long data = list.getLong(i);
            int x = decodeX(data);
            int y = decodeY(data);
            int width = decodeWidth(data);
            int height = decodeHeight(data);
            joiner.add("From[X=" + x + ", Y=" + y + "], To[X=" + (x + width) + ", Y=" + (y + height) + "]");
        }
    }

    // Utility methods for quadrangle encoding
    public static long encode(long x, long y, long width, long height) {
        // Each field keeps only its low 16 bits, with x highest and height lowest, so values of
        // 65536 or more wrap and negative values decode as large positives.
        return ((x & 65535L) << 48) | ((y & 65535L) << 32) | ((width & 65535L) << 16) | (height & 65535L);
    }

    public static int decodeX(long pos) {
        return (int) ((pos >> 48) & 65535L);
    }

    public static int decodeY(long pos) {
        return (int) ((pos >> 32) & 65535L);
    }

    public static int decodeWidth(long pos) {
        return (int) ((pos >> 16) & 65535L);
    }

    public static int decodeHeight(long pos) {
        return (int) (pos & 65535L);
    }

    /**
     * Shifts each rectangle right by 4 into chunk units and marks every chunk it covers; the
     * result is true only when all 1024 are marked. Sizes round down, so FULL gives 32 by 32
     * chunks, but a 512 by 500 rectangle covers only 31 rows.
     */
    public static boolean isFullRender(LongList list) {
        BitSet area = new BitSet(1024);
        int m = list.size();
        for (int i = 0; i < m; i++) {
            long data = list.getLong(i);
            int x = decodeX(data) >> 4;
            int y = decodeY(data) >> 4;
            int width = decodeWidth(data) >> 4;
            int height = decodeHeight(data) >> 4;
            for (int xOff = 0; xOff < width; xOff++) {
                for (int yOff = 0; yOff < height; yOff++) {
                    area.set(PosMath.chunkInRegion(x + xOff, y + yOff));
                }
            }
        }
        return area.cardinality() == 1024;
    }

    Long2ObjectMap<GridStorage> storages = new Long2ObjectConcurrentOpenHashMap<>();
    public void store(GridStorage storage) {
        storages.put(storage.position(), storage);
    }

    public void addChunk(long chunkPos) {
        storages.computeIfAbsent(PosMath.chunkToRegion(chunkPos), GridStorage::new).set(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    /**
     * Chunks in an unknown region are ignored, and a region whose bits all become clear stays in
     * the map.
     */
    public void removeChunk(long chunkPos) {
        GridStorage storage = storages.get(PosMath.chunkToRegion(chunkPos));
        if (storage == null)
            return;
        storage.clear(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    /**
     * Regions go first because meshChunks clears every bit it covers. After that no region would
     * be full, and rectangles spanning several regions could not form.
     */
    public void mesh(GreedyMesher.GreedyOutput output) {
        meshRegions(storages, output);
        meshChunks(storages, output);
    }

    /**
     * Meshes a copy so the caller's bitmap keeps its bits.
     */
    public static int countMeshChunk(GridStorage storage) {
        int[] data = new int[1];
        meshChunks(storage.copy(), (x, y, z, w) -> data[0]++);
        return data[0];
    }
    /**
     * Takes the lowest set chunk, grows a rectangle from it, clears that rectangle and emits it.
     * The start chunk is always cleared, so the loop ends. isSet(ChunkPos) rejects local
     * coordinates outside 0..31, which keeps every rectangle inside its region.
     */
    public static void meshChunks(GridStorage storage, GreedyOutput output) {
        while (storage.hasNext()) {
            ChunkPos pos = storage.nextPos();
            int[] result = meshEntry(pos, (base, dx, dz) -> new ChunkPos(base.x + dx, base.z + dz), storage::isSet);
            int m = result[0];
            int n = result[1];
            for (int x = 0; x < m; x++)
                for (int z = 0; z < n; z++)
                    storage.clear(pos.x + x, pos.z + z);
            int nextX = storage.x();
            int nextZ = storage.z();
            // Adds 16 blocks per chunk to the region origin: an origin of 512 and local x=3 give
            // 560, and a width of 2 chunks ends at 592.
            int x = nextX + pos.x * 16;
            int z = nextZ + pos.z * 16;
            output.result(x, z, x + result[0] * 16, z + result[1] * 16);
        }
    }

    private void meshChunks(Long2ObjectMap<GridStorage> localStorage, GreedyOutput output) {
        localStorage.values().forEach(storage -> {
            meshChunks(storage, output);
        });
    }

    private void meshRegions(Long2ObjectMap<GridStorage> localStorage, GreedyOutput output) {
        // Iterates over a snapshot, because merged neighbours are removed from the map during the
        // loop and are then skipped.
        for (var entry : new ObjectArrayList<>(localStorage.values())) {
            if (!localStorage.containsKey(entry.position())) {
                continue;
            }
            if (entry.isFull()) {
                int[] result = meshEntry(entry, (base, dx, dz) -> localStorage.get(base.offset(dx, dz)), s -> s != null && s.isFull());
                int m = result[0];
                int n = result[1];
                for (int x = 0; x < m; x++)
                    for (int z = 0; z < n; z++)
                        localStorage.remove(entry.offset(x, z));
                int x = entry.x();
                int z = entry.z();
                // Two full regions along x, starting at region (1, 0), are emitted as (512, 0) to
                // (1536, 512).
                output.result(x, z, x + result[0] * 512, z + result[1] * 512);
            }
        }
    }

    /**
     * Keeps whichever of the x-first and z-first growths covers more area, and the z-first one on
     * a tie. The input cell itself is taken as valid without being tested.
     */
    public static <T> int[] meshEntry(T input, GreedyOffset<T> offset, Predicate<T> validator) {
        int[] xMesh = meshX(input, offset, validator);
        int[] zMesh = meshZ(input, offset, validator);
        return xMesh[0] * xMesh[1] > zMesh[0] * zMesh[1] ? xMesh : zMesh;
    }

    /**
     * Widens row 0 while its cells are valid, then adds rows. If a row fails at column newSize, it
     * is kept with the width cut to newSize only when (zSize + 1) * newSize beats xSize * zSize;
     * otherwise the current size is returned. For example, row 0 valid for 4 cells and row 1 for 3
     * gives 6 > 4, so the result is 3 by 2. A failure at column 0 always returns.
     */
    public static <T> int[] meshX(T input, GreedyOffset<T> offset, Predicate<T> validator) {
        int xSize = 1;
        while (true) {
            T storage = offset.offset(input, xSize, 0);
            if (validator.test(storage)) {
                xSize++;
                continue;
            }
            int zSize = 1;
            while (true) {
                int failure = 0;
                int newSize = 0;
                for (; newSize < xSize; newSize++) {
                    T edge = offset.offset(input, newSize, zSize);
                    if (!validator.test(edge)) {
                        failure = (zSize + 1) * newSize > xSize * zSize ? 2 : 1;
                        break;
                    }
                }
                if (failure > 0) {
                    if (failure == 1) {
                        return new int[] {xSize, zSize};
                    }
                    xSize = newSize;
                }
                zSize++;
            }
        }
    }

    /**
     * Works like meshX with x and z swapped.
     */
    public static <T> int[] meshZ(T input, GreedyOffset<T> offset, Predicate<T> validator) {
        int zSize = 1;
        while (true) {
            T storage = offset.offset(input, 0, zSize);
            if (validator.test(storage)) {
                zSize++;
                continue;
            }
            int xSize = 1;
            while (true) {
                int failure = 0;
                int newSize = 0;
                for (; newSize < zSize; newSize++) {
                    T edge = offset.offset(input, xSize, newSize);
                    if (!validator.test(edge)) {
                        failure = (xSize + 1) * newSize > zSize * xSize ? 2 : 1;
                        break;
                    }
                }
                if (failure > 0) {
                    if (failure == 1) {
                        return new int[] {xSize, zSize};
                    }
                    zSize = newSize;
                }
                xSize++;
            }
        }
    }

    /**
     * Returns the cell x, z steps from the input: a new ChunkPos for chunks, or the neighbouring
     * region for regions, which may be null.
     */
    private interface GreedyOffset<T> {
        T offset(T input, int x, int z);
    }

    public interface GreedyOutput {
        void result(int minX, int minZ, int maxX, int maxZ);
    }
}
