/*
 * Holds one region's chunk occupancy as a 1024-bit set, one bit per chunk of a 32 by 32 grid,
 * together with the region's position packed by ChunkPos.asLong. GreedyMesher reads and clears the
 * bits while meshing and uses offset to find neighbouring regions. The static factories build a
 * bitmap from a full grid, an existing BitSet or an array of chunk caches.
 */
package velrifen.client.map.utils.greedy;

import java.util.BitSet;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;

import velrifen.client.map.chunk.MapCache;
import velrifen.client.map.utils.ICacheHolder;
import velrifen.common.utils.misc.PosMath;

public class GridStorage {
    BitSet bit = new BitSet(1024);
    long position;

    public GridStorage(long value) {
        this.position = value;
    }

    public GridStorage copy() {
        GridStorage storage = new GridStorage(position);
        storage.bit.or(bit);
        return storage;
    }

    public int x() {
        // Multiplies the region coordinate by 512 to get the region's first block; region 2 gives
        // 1024.
        return ChunkPos.getX(position) << 9;
    }

    public int z() {
        return ChunkPos.getZ(position) << 9;
    }

    public long position() {
        return position;
    }

    public long offset(int x, int z) {
        return ChunkPos.asLong(ChunkPos.getX(position) + x, ChunkPos.getZ(position) + z);
    }

    public void full() {
        bit.set(0, 1024);
    }

    public void set(int index) {
        bit.set(index);
    }

    public void set(int x, int z) {
        bit.set(PosMath.chunkInRegion(x, z));
    }

    public void clear(int x, int z) {
        bit.clear(PosMath.chunkInRegion(x, z));
    }

    public boolean isSet(ChunkPos pos) {
        // Coordinates outside 0..31 report false, which stops GreedyMesher from growing a
        // rectangle past the region edge.
        return pos.x >= 0 && pos.z >= 0 && pos.x < 32 && pos.z < 32 && isSet(pos.x, pos.z);
    }

    public boolean isSet(int x, int z) {
        return bit.get(PosMath.chunkInRegion(x, z));
    }

    public boolean isFull() {
        return bit.cardinality() == 1024;
    }

    public boolean isEmpty() {
        return bit.isEmpty();
    }

    public boolean hasNext() {
        return !bit.isEmpty();
    }

    /**
     * Uses the lowest set bit; callers check hasNext first, since an empty set yields index -1.
     */
    public ChunkPos nextPos() {
        int index = bit.nextSetBit(0);
        return new ChunkPos(PosMath.chunkX(index), PosMath.chunkZ(index));
    }

    public int next() {
        return bit.nextSetBit(0);
    }

    public static GridStorage full(long pos) {
        GridStorage storage = new GridStorage(pos);
        storage.full();
        return storage;
    }

    public static GridStorage copy(long pos, BitSet set) {
        GridStorage storage = new GridStorage(pos);
        // Copies the words, so later changes to set do not reach this storage.
        storage.bit = BitSet.valueOf(set.toLongArray());
        return storage;
    }

    /**
     * Array index i becomes bit i; null entries and entries the filter rejects stay clear. of does
     * the same with an ICacheHolder filter.
     */
    public static GridStorage direct(long pos, Predicate<MapCache> filter, MapCache[] chunks) {
        GridStorage storage = new GridStorage(pos);
        int m = chunks.length;
        for (int i = 0; i < m; i++) {
            if (chunks[i] != null && filter.test(chunks[i])) {
                storage.set(i);
            }
        }
        return storage;
    }

    public static GridStorage of(long pos, Predicate<ICacheHolder> filter, MapCache[] chunks) {
        GridStorage storage = new GridStorage(pos);
        int m = chunks.length;
        for (int i = 0; i < m; i++) {
            if (chunks[i] != null && filter.test(chunks[i])) {
                storage.set(i);
            }
        }
        return storage;
    }

}
