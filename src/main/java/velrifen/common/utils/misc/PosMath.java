/*
 * Converts between block, chunk and region coordinates with arithmetic shifts (16 blocks per
 * chunk, 32 chunks per region, 512 blocks per region) and packs local positions into small ints.
 * Right shifts floor negative coordinates, so block -1 lies in chunk -1 and region -1, while masks
 * with 15 or 31 give the non-negative offset inside the cell. Packed 2D and 3D chunk-local
 * positions share the same low eight bits, so blockX and blockZ decode both.
 */
package velrifen.common.utils.misc;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class PosMath {

    /**
     * bit shift required to convert block 2D to chunk 2D
     */
    public static final int BLOCK_TO_CHUNK = 4;
    /**
     * bit shift required to convert chunk 2D to region 2D
     */
    public static final int CHUNK_TO_REGION = 5;
    /**
     * bit shift required to convert block 2D to region 2D
     */
    public static final int BLOCK_TO_REGION = BLOCK_TO_CHUNK + CHUNK_TO_REGION;

    /**
     * Floors to the containing chunk and packs it with ChunkPos.asLong; block (-1, 17) is chunk
     * (-1, 1).
     */
    public static long blockToChunk(BlockPos pos) {
        return ChunkPos.asLong(pos.getX() >> BLOCK_TO_CHUNK, pos.getZ() >> BLOCK_TO_CHUNK);
    }

    /**
     * Takes a packed BlockPos long, not a packed ChunkPos.
     */
    public static long blockToChunk(long pos) {
        return ChunkPos.asLong(BlockPos.getX(pos) >> BLOCK_TO_CHUNK, BlockPos.getZ(pos) >> BLOCK_TO_CHUNK);
    }

    public static long blockToChunk(int x, int z) {
        return ChunkPos.asLong(x >> BLOCK_TO_CHUNK, z >> BLOCK_TO_CHUNK);
    }

    public static int blockInChunk(BlockPos pos) {
        return blockInChunk(pos.getX(), pos.getZ());
    }

    public static int blockInChunk(long pos) {
        return blockInChunk(BlockPos.getX(pos), BlockPos.getZ(pos));
    }

    /**
     * Packs local x into bits 0-3 and local z into bits 4-7, giving 0..255; x=17, z=-3 gives
     * 13<<4|1 = 209.
     */
    public static int blockInChunk(int x, int z) {
        return (z & 15) << 4 | x & 15;
    }

    public static int blockX(int blockInChunk) {
        return blockInChunk & 15;
    }

    public static int blockY(int blockInChunk) {
        // Reads the 16 bits stored by block3DInChunk as unsigned, so a packed y of -64 decodes as
        // 65472.
        return (blockInChunk >> 8) & 0xFFFF;
    }

    public static int blockZ(int blockInChunk) {
        return (blockInChunk >> 4) & 15;
    }

    public static int block3DInChunk(BlockPos pos) {
        return block3DInChunk(pos.getX(), pos.getY(), pos.getZ());
    }

    public static int block3DInChunk(long pos) {
        return block3DInChunk(BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));
    }

    public static int block3DInChunk(int x, int y, int z) {
        // Local x and z as in blockInChunk, with the low 16 bits of y placed from bit 8 upward.
        return (y & 0xFFFF) << 8 | (z & 15) << 4 | x & 15;
    }

    public static int biomeInChunk(BlockPos pos) {
        return biomeInChunk(pos.getX(), pos.getZ());
    }

    public static int biomeInChunk(long pos) {
        return biomeInChunk(BlockPos.getX(pos), BlockPos.getZ(pos));
    }

    public static int biomeInChunk(int x, int z) {
        // Index 0..15 of the 4x4-block biome cell within the chunk: x=7 and z=13 fall in cells 1
        // and 3, giving 3<<2|1 = 13.
        return ((z & 15) >> 2) << 2 | (x & 15) >> 2;
    }

    public static int biomeX(int biomeInChunk) {
        // Returns the local block x of the cell's corner, cell times 4: biomeX(13) is 4 and
        // biomeZ(13) is 12.
        return (biomeInChunk & 3) << 2;
    }

    public static int biomeZ(int biomeInChunk) {
        return ((biomeInChunk >> 2) & 3) << 2;
    }

    public static int chunkToBlockX(long pos) {
        // Lowest block x of the chunk; the offset variants add a local offset, e.g. chunk -2 with
        // offset 5 is block -27.
        return ChunkPos.getX(pos) << BLOCK_TO_CHUNK;
    }

    public static int chunkToBlockZ(long pos) {
        return ChunkPos.getZ(pos) << BLOCK_TO_CHUNK;
    }

    public static int chunkToBlockX(long pos, int offset) {
        return (ChunkPos.getX(pos) << BLOCK_TO_CHUNK) + offset;
    }

    public static int chunkToBlockZ(long pos, int offset) {
        return (ChunkPos.getZ(pos) << BLOCK_TO_CHUNK) + offset;
    }

    public static long blockToRegion(BlockPos pos) {
        // Shifts by 9, so blocks 0..511 are region 0 and -512..-1 region -1.
        return ChunkPos.asLong(pos.getX() >> BLOCK_TO_REGION, pos.getZ() >> BLOCK_TO_REGION);
    }

    public static long blockToRegion(long pos) {
        return ChunkPos.asLong(BlockPos.getX(pos) >> BLOCK_TO_REGION, BlockPos.getZ(pos) >> BLOCK_TO_REGION);
    }

    public static long blockToRegion(int x, int z) {
        return ChunkPos.asLong(x >> BLOCK_TO_REGION, z >> BLOCK_TO_REGION);
    }

    public static long chunkToRegion(ChunkPos pos) {
        return chunkToRegion(pos.x, pos.z);
    }

    public static long chunkToRegion(long pos) {
        return chunkToRegion(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }

    public static long chunkToRegion(int x, int z) {
        // Same packing as ChunkPos.asLong, but the long holds region coordinates.
        return ChunkPos.asLong(x >> CHUNK_TO_REGION, z >> CHUNK_TO_REGION);
    }

    /**
     * returns chunks position in a region it corresponds block's position
     */
    public static int chunkBlockInRegion(BlockPos pos) {
        return chunkInRegion(pos.getX() >> BLOCK_TO_CHUNK, pos.getZ() >> BLOCK_TO_CHUNK);
    }

    /**
     * returns chunks position in a region it corresponds block's position
     */
    public static int chunkBlockInRegion(long pos) {
        return chunkInRegion(BlockPos.getX(pos) >> BLOCK_TO_CHUNK, BlockPos.getZ(pos) >> BLOCK_TO_CHUNK);
    }

    /**
     * returns chunks position in a region it corresponds block's position
     */
    public static int chunkBlockInRegion(int x, int z) {
        return chunkInRegion(x >> BLOCK_TO_CHUNK, z >> BLOCK_TO_CHUNK);
    }

    public static int chunkInRegion(ChunkPos pos) {
        return chunkInRegion(pos.x, pos.z);
    }

    public static int chunkInRegion(long pos) {
        return chunkInRegion(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }

    public static int chunkInRegion(int x, int z) {
        // Unlike blockInChunk, x takes the high bits (5-9) and z the low bits (0-4); chunk (33,
        // -1) packs to 1<<5|31 = 63.
        return (x & 31) << CHUNK_TO_REGION | (z & 31);
    }

    public static int chunkX(int chunkInRegion) {
        // chunkX(63) is 1 and chunkZ(63) is 31, recovering the local offsets inside the region,
        // not the absolute chunk.
        return (chunkInRegion >> CHUNK_TO_REGION) & 31;
    }

    public static int chunkZ(int chunkInRegion) {
        return (chunkInRegion) & 31;
    }

    public static int regionToBlockX(long pos) {
        // Lowest block x of the region: region -1 starts at block -512.
        return ChunkPos.getX(pos) << BLOCK_TO_REGION;
    }

    public static int regionToBlockZ(long pos) {
        return ChunkPos.getZ(pos) << BLOCK_TO_REGION;
    }

    public static int regionToBlockX(long pos, int offset) {
        return (ChunkPos.getX(pos) << BLOCK_TO_REGION) + offset;
    }

    public static int regionToBlockZ(long pos, int offset) {
        return (ChunkPos.getZ(pos) << BLOCK_TO_REGION) + offset;
    }

    public static int regionToChunkX(long pos) {
        // First chunk x of the region, region times 32; the offset variants add a local chunk
        // offset.
        return ChunkPos.getX(pos) << CHUNK_TO_REGION;
    }

    public static int regionToChunkZ(long pos) {
        return ChunkPos.getZ(pos) << CHUNK_TO_REGION;
    }

    public static int regionToChunkX(long pos, int offset) {
        return (ChunkPos.getX(pos) << CHUNK_TO_REGION) + offset;
    }

    public static int regionToChunkZ(long pos, int offset) {
        return (ChunkPos.getZ(pos) << CHUNK_TO_REGION) + offset;
    }

    public static int chessboardDistance(ChunkPos first, long second) {
        return chessboardDistance(first.x, first.z, ChunkPos.getX(second), ChunkPos.getZ(second));
    }

    public static int chessboardDistance(ChunkPos first, int x, int z) {
        return chessboardDistance(first.x, first.z, x, z);
    }

    public static int chessboardDistance(long first, long second) {
        return chessboardDistance(ChunkPos.getX(first), ChunkPos.getZ(first), ChunkPos.getX(second),
                ChunkPos.getZ(second));
    }

    public static int chessboardDistance(long first, int x, int z) {
        return chessboardDistance(ChunkPos.getX(first), ChunkPos.getZ(first), x, z);
    }

    /**
     * Chebyshev distance in whatever units the inputs use: (0, 0) to (3, -5) is 5.
     */
    public static int chessboardDistance(int firstX, int firstZ, int secondX, int secondZ) {
        return Math.max(Math.abs(firstX - secondX), Math.abs(firstZ - secondZ));
    }

    public static <T> void mapChunkToRegion(long chunkPos, Long2ObjectMap<T> map, Supplier<T> generator,
            ObjIntConsumer<T> action) {
        // Looks up the chunk's region entry, creating and storing one through generator only when
        // absent, then passes that entry and the chunk's chunkInRegion index to action.
        action.accept(map.computeIfAbsent(chunkToRegion(chunkPos), k -> generator.get()), chunkInRegion(chunkPos));
    }

}
