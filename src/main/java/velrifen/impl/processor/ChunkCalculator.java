/*
 * Turns a pregeneration or deletion shape into the set of chunks it covers, grouped by 32x32
 * region. Each shape walks a grid of offsets and grows progress once per examined cell, not per
 * included chunk. Each cell that passes the shape test goes to create, which keys the region in
 * the map and sets that chunk's bit in a 1024-bit set. LinkedHashMap keeps regions in the order
 * they were first reached.
 */
package velrifen.impl.processor;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.math.ChunkPos;

import velrifen.impl.misc.FilePos;

public class ChunkCalculator {

    public static Map<Long, BitSet> getSquareShape(int xPos, int zPos, int radius, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        // Bounds are half-open: radius 3 covers offsets -3 to 2, a 6x6 block of 36 chunks shifted
        // by xPos and zPos.
        for (int x = -radius; x < radius; x++) {
            for (int z = -radius; z < radius; z++) {
                create(x + xPos, z + zPos, result);
                progress.growValue(1);
            }
        }
        return result;
    }

    public static Map<Long, BitSet> getSquareExspansionShape(int xPos, int zPos, int minRadius, int maxRadius, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        for (int x = -maxRadius; x < maxRadius; x++) {
            for (int z = -maxRadius; z < maxRadius; z++) {
                progress.growValue(1);
                // Keeps only cells outside the inner square [-minRadius, minRadius); with
                // minRadius 1 and maxRadius 2 that is 16 cells minus 4, giving 12 chunks.
                if (x < -minRadius || x >= minRadius || z < -minRadius || z >= minRadius) {
                    create(x + xPos, z + zPos, result);
                }
            }
        }
        return result;
    }

    public static Map<Long, BitSet> getCircleShape(int xPos, int zPos, int radius, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        for (int x = -radius; x < radius; x++) {
            for (int z = -radius; z < radius; z++) {
                progress.growValue(1);
                // With radius 2, (-2,0) has squared distance 4, not below 4, so it is left out;
                // (-1,-1) has 2 and is kept.
                if (!isNotInReach(x, z, radius)) {
                    create(x + xPos, z + zPos, result);
                }
            }
        }
        return result;
    }

    public static Map<Long, BitSet> getCircleExpansionShape(int xPos, int zPos, int minRadius, int maxRadius, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        for (int x = -maxRadius; x < maxRadius; x++) {
            for (int z = -maxRadius; z < maxRadius; z++) {
                progress.growValue(1);
                // Keeps a ring: a cell is kept when its squared distance is at least minRadius
                // squared and below maxRadius squared.
                if (!isNotInRange(x, z, minRadius, maxRadius)) {
                    create(x + xPos, z + zPos, result);
                }
            }
        }
        return result;
    }

    public static Map<Long, BitSet> genSquareArea(int minX, int minZ, int maxX, int maxZ, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                create(x, z, result);
                progress.growValue(1);
            }
        }
        return result;
    }

    public static Map<Long, BitSet> genCircleArea(int minX, int minZ, int maxX, int maxZ, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        // These are the full width and depth of the area; the ellipse test fits the ellipse inside
        // this rectangle.
        int xRadius = maxX - minX;
        int zRadius = maxZ - minZ;
        for (int x = 0; x < xRadius; x++) {
            for (int z = 0; z < zRadius; z++) {
                progress.growValue(1);
                if (!isNotInReachEllipse(x, z, xRadius, zRadius)) {
                    create(x + minX, z + minZ, result);
                }
            }
        }
        return result;
    }

    public static Map<Long, BitSet> genSpecific(Collection<Long> chunks, PrepareProgress progress) {
        Map<Long, BitSet> result = new LinkedHashMap<>();
        for (Long value : chunks) {
            progress.growValue(1);
            // Each packed position is unpacked with FilePos; duplicates just set the same bit
            // again but still grow progress.
            create(FilePos.getX(value), FilePos.getZ(value), result);
        }
        return result;
    }

    // Groups chunks by 32x32 region and marks the chunk's bit within that region
    static void create(int x, int z, Map<Long, BitSet> map) {
        // The shift floors for negatives, so chunk x=-1 falls in region -1 with local x 31; chunk
        // (33,2) lands in region (1,0) at bit 2*32+1=65.
        long value = ChunkPos.func_77272_a(x >> 5, z >> 5);
        BitSet set = map.get(value);
        if (set == null) {
            set = new BitSet(1024);
            map.put(value, set);
        }
        set.set((z & 31) * 32 + (x & 31));
    }

    static boolean isNotInRange(int x, int y, int minRadius, int maxRadius) {
        long distance = x * x + y * y;
        return distance >= maxRadius * maxRadius || distance < minRadius * minRadius;
    }

    static boolean isNotInReachEllipse(int x, int y, int width, int height) {
        double posX = x / (double) width - 0.5;
        double posY = y / (double) height - 0.5;
        // Maps each axis into [-0.5, 0.5) and tests against 0.5 squared; with width and height 4,
        // cell (0,2) gives 0.25 and is excluded.
        return posX * posX + posY * posY >= 0.25;
    }

    static boolean isNotInReach(int x, int y, int radius) {
        return x * x + y * y >= radius * radius;
    }
}
