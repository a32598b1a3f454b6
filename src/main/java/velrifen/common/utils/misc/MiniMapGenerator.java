/*
 * Builds a 337-byte minimap of one chunk: a leading byte of 1, then 256 pixels at full size, 64
 * pixels at half scale and 16 pixels at quarter scale. Each pixel packs a map color id in its
 * upper bits and a 0–2 shade in its low two bits. The shade comes from comparing a column's height
 * with its +x and +z neighbours. While the full-size pass runs, it counts colors per 2×2 and 4×4
 * cell, and each scaled pixel takes the most frequent color in its cell. Dimensions with a ceiling
 * use downward scans from y=64 instead of heightmaps.
 */
package velrifen.common.utils.misc;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public class MiniMapGenerator {
    public static byte[] toBytes(ServerLevel world, ChunkAccess chunk)
    {
        // In a dimension with a ceiling the heightmaps would find the roof, so block scans are
        // used instead.
        boolean roof = world.dimensionType().hasCeiling();
        // The byte count is 1 + 16·16 + 8·8 + 4·4 = 337.
        byte[] colors = new byte[337];
        colors[0]  = 1;
        // Index 0 collects 2×2 cells and index 1 collects 4×4 cells; each maps a cell index to a
        // count per color id.
        Int2ObjectMap<Int2IntLinkedOpenHashMap>[] scaledColors = new Int2ObjectLinkedOpenHashMap[]{
                new Int2ObjectLinkedOpenHashMap(),
                new Int2ObjectLinkedOpenHashMap()
        };
        int xPos = chunk.getPos().x;
        int zPos = chunk.getPos().z;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                // Row-major index, stored one byte later because byte 0 is the leading value.
                int index = z * 16 + x;
                int posX = xPos * 16 + x;
                int posZ = zPos * 16 + z;
                // Both branches give the first position above the surface, so the block at `y - 1`
                // is the surface block.
                int y = roof ? findLowestBlock(chunk, posX, posZ) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(x, z);
                BlockPos pos = new BlockPos(posX, y - 1, posZ);
                BlockState state = chunk.getBlockState(pos);
                int colorState = state.isAir() ? MapColor.NONE.id : state.getMapColor(chunk, pos).id;
                // The shade is measured on the ocean-floor height, or the first motion-blocking
                // block under a ceiling, against neighbours one block away.
                int heightState = getHeightState(world, posX, posZ, 1, roof ? findLowestFluid(chunk, posX, posZ) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(x, z), roof);

                // For example, color 12 with shade 2 gives 12<<2|2 = 50; this needs color ids
                // below 64 to fit in the byte.
                colors[index + 1] = (byte) (colorState << 2 | heightState);
                appendColor(x, z, colorState, scaledColors);
            }
        // The scaled pixels start at 257 = 1+256 and at 321 = 257+64.
        pourCompressedData(scaledColors[0], world, chunk, xPos * 16, zPos * 16, 1, colors, 257);
        pourCompressedData(scaledColors[1], world, chunk, xPos * 16, zPos * 16, 2, colors, 321);
        return colors;
    }

    private static void pourCompressedData(Int2ObjectMap<Int2IntLinkedOpenHashMap> map, ServerLevel world, ChunkAccess chunk, int xPos, int zPos, int scale, byte[] colors, int offset)
    {
        boolean roof = world.dimensionType().hasCeiling();
        // Cells per row: scale 1 gives 8 and scale 2 gives 4.
        int mod = 16 >> scale;
        for (Int2ObjectMap.Entry<Int2IntLinkedOpenHashMap> entry : map.int2ObjectEntrySet()) {
            int index = entry.getIntKey();
            // Turns the cell index back into the world position of the cell's corner: with scale 1
            // and index 19, x = (3<<1)+xPos = xPos+6 and z = (2<<1)+zPos = zPos+4.
            int x = (index % mod << scale) + xPos;
            int z = (index / mod << scale) + zPos;
            Int2IntLinkedOpenHashMap value = entry.getValue();
            int count = 0;
            int colorState = 0;
            for (Int2IntMap.Entry subEntry: value.int2IntEntrySet()) {
                int entryCount = subEntry.getIntValue();
                // The strict comparison keeps the earliest-inserted color on a tie, since the
                // linked map iterates in insertion order.
                if (entryCount > count) {
                    count = entryCount;
                    colorState = subEntry.getIntKey();
                }
            }
            // Neighbours are one cell width (`1 << scale`) away, so the shade compares adjacent
            // scaled pixels.
            int heightState = getHeightState(world, x, z, 1 << scale, roof ? findLowestFluid(chunk, x, z) : (chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z)  + 1), roof);
            colors[index + offset] = (byte) (colorState << 2 | heightState);
        }
    }

    private static void appendColor(int x, int z, int colorState, Int2ObjectMap<Int2IntLinkedOpenHashMap>[] colors)
    {
        for (int i = 1; i < 3; i++) {
            // Cell index at scale i: with x=5 and z=3, i=1 gives 1·8+2 = 10 and i=2 gives 0·4+1 =
            // 1.
            Int2IntLinkedOpenHashMap map = colors[i - 1].computeIfAbsent((z >> i) * (16 >> i) + (x >> i), key -> new Int2IntLinkedOpenHashMap());
            map.addTo(colorState, 1);
        }
    }


    private static int getHeightState(ServerLevel world, int x, int z, int offset, int base, boolean roof)
    {
        // The neighbours are at +x and +z; each falls back to `base` when its chunk is not loaded,
        // which counts as the same height.
        int left = getHeight(world, x + offset, z, roof, base);
        int bottom = getHeight(world, x, z + offset, roof, base);
        // Returns 1 when `base` is 1–3 above a neighbour and 2 when a neighbour is 1–3 above
        // `base`, with the first case taking priority; gaps over 3 count as the same height.
        if (isEnoughSmaller(base, bottom) || isEnoughSmaller(base, left))
            return 1; //Lower
        else if (isEnoughBigger(base, bottom) || isEnoughBigger(base, left))
            return 2; //Higher
        return 0; //Same
    }

    private static int getHeight(LevelReader reader, int x, int z, boolean roof, int defaultValue)
    {
        // With create set to false, no chunk is loaded or generated here; a missing chunk yields
        // null.
        ChunkAccess chunk = reader.getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null)
            return defaultValue;

        return roof ? findLowestFluid(chunk, x, z) : chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
    }

    protected static boolean isEnoughBigger(int base, int other)
    {
        return base < other && (other - base) <= 3;
    }

    protected static boolean isEnoughSmaller(int base, int other)
    {
        return base > other && (base - other) <= 3;
    }

    private static int findLowestBlock(BlockGetter chunk, int x, int z)
    {
        // Scans down through air from y=64 to the first non-air block or the minimum build height,
        // then returns one above it, matching the heightmap convention.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, 64, z);
        while (chunk.getBlockState(mutable).isAir() && mutable.getY() > chunk.getMinBuildHeight()) {
            mutable.move(Direction.DOWN);
        }
        return mutable.getY() + 1;
    }


    private static int findLowestFluid(BlockGetter chunk, int x, int z)
    {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, 64, z);
        while (mutable.getY() > chunk.getMinBuildHeight()) {
            BlockState state = chunk.getBlockState(mutable);
            // Stops at the first block that blocks motion, scanning down from y=64, so fluids
            // are passed through.
            if (!state.isAir() && state.blocksMotion())
                break;
            mutable.move(Direction.DOWN);
        }
        // Unlike `findLowestBlock`, this returns the stopping block's own y, not one above it.
        return mutable.getY();
    }
}
