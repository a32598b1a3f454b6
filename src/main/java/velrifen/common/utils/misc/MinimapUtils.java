/*
 * Computes shaded map colours from world data: height accessors read column heights through a
 * ChunkCache, the heightState methods compare a column with its neighbours to pick a shading
 * state, and applyHeightState, darker and brighter turn that state into a darker or lighter ARGB
 * colour. ChunkCache holds a 2x2 block of chunks whose first entry is the origin, and both
 * accessors read only those four chunks without loading, so any neighbour outside them falls back
 * to the caller's default height. Tinting goes through the client's block colour registry, and the
 * remaining helpers pack, mix and multiply colour channels.
 */
package velrifen.common.utils.misc;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.base.mixins.common.storage.ServerChunkProviderMixin;

public class MinimapUtils {

    public static final int OPAQUE_BLACK = 0xFF000000;
    /**
     * Offset order:<br>
     * 0: (-1,0)<br>
     * 1: (0,-1)<br>
     * 2: (-1,-1)
     */
    private static long[] MAIN_OFFSETS = {ChunkPos.asLong(-1, 0), ChunkPos.asLong(0, -1), ChunkPos.asLong(-1, -1)};

    /**
     * Offset order:<br>
     * 0: (-1,-2) 
     * 1: (-2,-1) 
     * 2: (-2,-2)
     * 3: (-2,0)
     * 4: (0,-2)
     */
    private static long[] SUB_OFFSETS = {ChunkPos.asLong(-1, -2), ChunkPos.asLong(-2, -1), ChunkPos.asLong(-2, -2), 
            ChunkPos.asLong(-2, 0), ChunkPos.asLong(0, -2)};

    /**
     * Reads this column's height (0 if its chunk is unavailable) and is true when it stands 1 to 3
     * blocks above the column at z+1 or the one at x+1; unavailable neighbours default to y and so
     * never count.
     */
    public static boolean isDarker(int x, int z, IHeightAccessor provider) {
        int y = provider.get(x, z, 0);
        return isEnoughSmaller(y, provider.get(x, z + 1, y)) || isEnoughSmaller(y, provider.get(x + 1, z, y));
    }

    /**
     * Same test with the column height passed in, saving one lookup.
     */
    public static boolean isDarker(int x, int y, int z, IHeightAccessor provider) {
        return isEnoughSmaller(y, provider.get(x, z + 1, y)) || isEnoughSmaller(y, provider.get(x + 1, z, y));
    }
    //x and z are increased by 1 as it's down-right point of the square
    public static boolean isDarkShadow(int x, int y, int z, IHeightAccessor provider) {
        // True when the column two steps along +x or +z is 1 to 3 blocks higher than y;
        // unavailable columns default to y and never match.
        return isEnoughBigger(y, provider.get(x + 2, z, y)) || isEnoughBigger(y, provider.get(x, z + 2, y));
    }

    /**
     * Mirror of isDarker: true when a neighbour at x+1 or z+1 is 1 to 3 blocks higher than this
     * column.
     */
    public static boolean isBrigther(int x, int z, IHeightAccessor provider) {
        int y = provider.get(x, z, 0);
        return isEnoughBigger(y, provider.get(x + 1, z, y)) || isEnoughBigger(y, provider.get(x, z + 1, y));
    }

    public static boolean isBrigther(int x, int y, int z, IHeightAccessor provider) {
        return isEnoughBigger(y, provider.get(x + 1, z, y)) || isEnoughBigger(y, provider.get(x, z + 1, y));
    }
//x and z are increased by 1 as it's down-right point of the square
public static boolean isBrightShadow(int x, int y, int z, IHeightAccessor provider) {
    // True when the column two steps along +x or +z is 1 to 3 blocks lower than y.
    return isEnoughSmaller(y, provider.get(x + 2, z, y)) || isEnoughSmaller(y, provider.get(x, z + 2, y));
}

    public static int heightState(IHeightAccessor provider, int x, int z) {
        // The darker test runs first, so a column that is higher than one neighbour and lower than
        // the other gets state 1, not 2.
        return isDarker(x, z, provider) ? 1 : (isBrigther(x, z, provider) ? 2 : 0);
    }

    public static int heightState(IHeightAccessor provider, int x, int y, int z) {
        return isDarker(x, y, z, provider) ? 1 : (isBrigther(x, y, z, provider) ? 2 : 0);
    }

    /**
     * Averages the height differences to the neighbours in MAIN_OFFSETS (west, north, north-west)
     * and returns 1 if that average neighbour is 1 to 3 blocks above y, or 2 if 1 to 3 below;
     * otherwise it repeats the test over the five two-step neighbours in SUB_OFFSETS, returning 4
     * for above and 3 for below, and 0 when neither ring decides.
     */
    public static int newHeightState(IHeightAccessor provider, int x, int y, int z) {
        float offset = 0;
        for(int i = 0, s = MAIN_OFFSETS.length; i< s; i++) {
            long pos = MAIN_OFFSETS[i];
            int xOff = ChunkPos.getX(pos),zOff = ChunkPos.getZ(pos);
            // The default y makes an unavailable neighbour count as level with this column.
            int height = provider.get(x + xOff, z + zOff, y);
            if(height != y) {
                offset += (height - y);
            }
        }
        // A zero sum, whether all neighbours are level or rises and drops cancel out, skips
        // straight to the second ring.
        if(offset != 0.0F) {
            // The sum is divided by all three offsets, level ones included, so y=64 with
            // neighbours 66, 64 and 65 gives 3/3=1 and an average of 65, which is 1 above y and
            // yields state 1.
            offset /= MAIN_OFFSETS.length;
            offset += y;
            if(isEnoughBigger(y, offset))
                return 1;
            else if(isEnoughSmaller(y, offset))
                return 2;
        }
        //sub
        offset = 0;
        for(int i = 0, s = SUB_OFFSETS.length; i< s; i++) {
            long pos = SUB_OFFSETS[i];
            int xOff = ChunkPos.getX(pos),zOff = ChunkPos.getZ(pos);
            int height = provider.get(x + xOff, z + zOff, y);
            if(height != y) {
                offset += (height - y);
            }
        }
        if(offset != 0.0F) {
            // Dividing by five dilutes a single rise: one neighbour 4 blocks higher gives an
            // average only 0.8 above y, which still falls inside the window and returns 4.
            offset /= SUB_OFFSETS.length;
            offset += y;
            if(isEnoughBigger(y, offset))
                return 4;
            else if(isEnoughSmaller(y, offset))
                return 3;
        }
        return 0;
    }

    /**
     * True only for a rise greater than 0 and at most 3; equal heights and jumps of more than 3
     * both return false.
     */
    protected static boolean isEnoughBigger(float current, float other) {
        if (current >= other)
            return false;
        return other - current <= 3.0F;
    }

    protected static boolean isEnoughSmaller(float current, float other) {
        if (current <= other)
            return false;
        return current - other <= 3.0F;
    }

    /**
     * Integer twin with the same (0, 3] window, chosen when both heights are whole numbers.
     */
    protected static boolean isEnoughBigger(int current, int other) {
        if (current >= other)
            return false;
        return other - current <= 3;
    }

    protected static boolean isEnoughSmaller(int current, int other) {
        if (current <= other)
            return false;
        return current - other <= 3;
    }

    /**
     * Maps the states from heightState and newHeightState to colour changes: 1 darkens strongly
     * (x0.64), 4 darkens lightly (x0.8), 2 brightens by dividing by 0.8 and 3 only slightly by
     * dividing by 0.95; any other state returns the colour unchanged.
     */
    public static int applyHeightState(int color, int state) {
        switch (state) {
            case 0:
            default:
                return color;
            case 1:
                return darker(color, 0.64f);
            case 2:
                return brighter(color, 0.8f);
            case 3:
                return brighter(color, 0.95f);
            case 4:
                return darker(color, 0.8f);
        }
    }

    /**
     * Converts a 0..1 grey level to an opaque grey, rounding to nearest: 0.5 gives 127.5+0.5, so
     * 128 in each channel.
     */
    public static int color(float gray) {
        int igray = (int) (gray * 255.0F + 0.5F);
        return 0xFF000000 | igray << 16 | igray << 8 | igray;
    }

    /**
     * Linear blend per channel, alpha included; f=0 returns a, f=1 returns b, and results are
     * truncated, e.g. red 200 and 100 at f=0.25 gives 175.
     */
    public static int mix(int a, int b, float f) {
        // Interpolate the RGBA color channels
        float fa = 1 - f, fb = f;
        int red = (int) ((a >> 16 & 0xFF) * fa + (b >> 16 & 0xFF) * fb);
        int green = (int) ((a >> 8 & 0xFF) * fa + (b >> 8 & 0xFF) * fb);
        int blue = (int) ((a & 0xFF) * fa + (b & 0xFF) * fb);
        int alpha = (int) ((a >> 24 & 0xFF) * fa + (b >> 24 & 0xFF) * fb);
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /**
     * Scales each RGB channel by mod and keeps alpha untouched; with mod 0.64 a channel of 200
     * becomes 128.
     */
    public static int darker(int color, float mod) {
        int r = Math.max(0, (int) ((color >> 16 & 0xFF) * mod));
        int g = Math.max(0, (int) ((color >> 8 & 0xFF) * mod));
        int b = Math.max(0, (int) ((color & 0xFF) * mod));
        return (color & 0xFF000000) | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public static int brighter(int color, float mod) {
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;

        /*
         * 1. black.brighter() should return grey
         * 2. applying brighter to blue will always return blue, brighter
         * 3. non pure color (non zero rgb) will eventually return white
         */
        int i = (int) (1.0 / (1.0 - mod));
        // i is the floor that any non-zero channel is raised to before scaling (5 for mod 0.8),
        // and pure black returns (i, i, i) directly, so it becomes a dim grey instead of staying
        // black.
        if (r == 0 && g == 0 && b == 0) {
            return (color & 0xFF000000) | (i & 0xFF) << 16 | (i & 0xFF) << 8 | (i & 0xFF);
        }
        if (r > 0 && r < i)
            r = i;
        if (g > 0 && g < i)
            g = i;
        if (b > 0 && b < i)
            b = i;

        // Each channel is divided by mod and capped at 255 while zero channels stay zero, so with
        // mod 0.8 the colour (100, 0, 250) becomes (125, 0, 255).
        return (color & 0xFF000000) | Math.min(255, (int) (r / mod)) << 16 |
                Math.min(255, (int) (g / mod)) << 8 |
                Math.min(255, (int) (b / mod)) << 0;
    }

    /**
     * Multiplies channels as fractions of 255 and rounds back, e.g. 255 with 128 gives 128; alpha
     * is taken from color1 only.
     */
    public static int mulColors(int color1, int color2) {
        // Apply the blend mode to each of the channels
        float r1 = ((color1 >> 16) & 0xFF) / 255.0f;
        float g1 = ((color1 >> 8) & 0xFF) / 255.0f;
        float b1 = (color1 & 0xFF) / 255.0f;

        float r2 = ((color2 >> 16) & 0xFF) / 255.0f;
        float g2 = ((color2 >> 8) & 0xFF) / 255.0f;
        float b2 = (color2 & 0xFF) / 255.0f;

        float blendedR = r1 * r2;
        float blendedG = g1 * g2;
        float blendedB = b1 * b2;

        return rgb(blendedR, blendedG, blendedB, ((color1 >> 24) & 0xFF) / 255.0f);
    }

    /**
     * Swaps the red and blue bytes and forces alpha to 255, turning 0xAARRGGBB into 0xFFBBGGRR.
     */
    public static int ToOpenGLColor(int color) {
        return FastColor.ARGB32.color(255, (color) & 0xFF, (color >> 8) & 0xFF, (color >> 16) & 0xFF);
    }

    /**
     * Rounds each 0..1 component to the nearest 0..255 value before packing.
     */
    public static int rgb(float r, float g, float b, float a) {
        return rgb((int) (r * 255.0f + 0.5), (int) (g * 255.0f + 0.5), (int) (b * 255.0f + 0.5),
                (int) (a * 255.0f + 0.5));
    }

    public static int rgb(int r, int g, int b, int a) {
        // Each component is masked to its low 8 bits, so out-of-range values wrap instead of
        // clamping (256 packs as 0).
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /**
     * Walks down from height: first past the run of blocks matching the WORLD_SURFACE predicate,
     * then past non-matching blocks to the next matching one, returning the y just above it; empty
     * if the first run goes below minSolid or the second below base. Matching 100..95, not 94..70
     * and matching 69 gives 70.
     */
    public static OptionalInt findLowestBlock(ChunkAccess access, int x, int z, int base, int minSolid, int height) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, height, z);
        while (Heightmap.Types.WORLD_SURFACE.isOpaque().test(access.getBlockState(pos)) && pos.getY() >= minSolid)
            pos.move(Direction.DOWN);
        if (pos.getY() < minSolid) {
            return OptionalInt.empty();
        }
        while (!Heightmap.Types.WORLD_SURFACE.isOpaque().test(access.getBlockState(pos)) && pos.getY() >= base)
            pos.move(Direction.DOWN);
        if (pos.getY() < base) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(pos.getY() + 1);
    }

    /**
     * Same two-phase walk with the OCEAN_FLOOR predicate, but returns the y of the matching block
     * itself rather than the one above.
     */
    public static OptionalInt findLowestFluid(ChunkAccess access, int x, int z, int base, int minSolid, int height) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, height, z);
        while (Heightmap.Types.OCEAN_FLOOR.isOpaque().test(access.getBlockState(pos)) && pos.getY() >= minSolid)
            pos.move(Direction.DOWN);
        if (pos.getY() < minSolid) {
            return OptionalInt.empty();
        }
        while (!Heightmap.Types.OCEAN_FLOOR.isOpaque().test(access.getBlockState(pos)) && pos.getY() >= base)
            pos.move(Direction.DOWN);
        if (pos.getY() < base) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(pos.getY());
    }

    /**
     * Unbounded variant starting at y=64: climbs while the block matches, then descends to the
     * first matching block and returns the y above it. With 64..70 matching and 71 not, it returns
     * 71; a column with nothing matching stops at the minimum build height and returns one above
     * it.
     */
    public static int findLowestBlock(ChunkAccess access, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 64, z);
        while (Heightmap.Types.WORLD_SURFACE.isOpaque().test(access.getBlockState(pos)) && pos.getY() < access.getMaxBuildHeight())
            pos.move(Direction.UP);
        while (!Heightmap.Types.WORLD_SURFACE.isOpaque().test(access.getBlockState(pos)) && pos.getY() > access.getMinBuildHeight())
            pos.move(Direction.DOWN);
        return pos.getY() + 1;
    }

    /**
     * Same search with the OCEAN_FLOOR predicate, returning the matching block's own y.
     */
    public static int findLowestFluid(ChunkAccess access, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 64, z);
        while (Heightmap.Types.OCEAN_FLOOR.isOpaque().test(access.getBlockState(pos)) && pos.getY() < access.getMaxBuildHeight())
            pos.move(Direction.UP);
        while (!Heightmap.Types.OCEAN_FLOOR.isOpaque().test(access.getBlockState(pos)) && pos.getY() > access.getMinBuildHeight())
            pos.move(Direction.DOWN);
        return pos.getY();
    }

    /**
     * Multiplies val by the block's tint for index 0, with the tint's red and blue swapped first
     * (the same swap as ToOpenGLColor) so its channels line up with val in that layout; -1 means
     * no tint or a failed lookup and leaves val unchanged.
     */
    @OnlyIn(Dist.CLIENT)
    public static int applyBlockColor(int val, BlockAndTintGetter level, BlockPos pos, BlockState state) {
        int color = getBlockColorSafe(level, pos, state, 0);
        if (color != -1) {
            int r = color >> 16 & 0xFF;
            int g = color >> 8 & 0xFF;
            int b = color & 0xFF;
            return mulColors(val, FastColor.ARGB32.color(255, b, g, r));
        }
        return val;
    }

    /**
     * Any exception from the client's block colour lookup becomes -1, which applyBlockColor treats
     * as untinted.
     */
    @OnlyIn(Dist.CLIENT)
	public static int getBlockColorSafe(BlockAndTintGetter level, BlockPos pos, BlockState state, int tintIndex) {
        try {
            return Minecraft.getInstance().getBlockColors().getColor(state, level, pos, tintIndex);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Uses the biome's base temperature only: with precipitation, 0.15 or warmer rains and
     * anything colder, e.g. 0.1, snows.
     */
    public static Biome.Precipitation ofBiome(Biome biome) {
        if (!biome.hasPrecipitation()) {
            return Biome.Precipitation.NONE;
        } else {
            return biome.getBaseTemperature() >= 0.15 ? Biome.Precipitation.RAIN : Biome.Precipitation.SNOW;
        }
    }

    /**
     * Source of column heights by block x and z; the implementations here return defValue when the
     * column's chunk can't be read.
     */
    public static interface IHeightAccessor {

        int get(int x, int z, int defValue);

        /**
         * The default ignores the range and returns the same accessor.
         */
        default IHeightAccessor asLimited(int base, int minSolid, int height) {
            return this;
        }

    }

    /**
     * Reads heights through the ChunkCache and never loads chunks.
     */
    public static class WorldHeightAccessor implements IHeightAccessor {

        Level level;
        ChunkCache cache;

        public WorldHeightAccessor(Level level, ChunkCache cache) {
            this.level = level;
            this.cache = cache;
        }

        @Override
        public int get(int x, int z, int defValue) {
            // x >> 4 gives the chunk coordinate, flooring negatives (-1 stays in chunk -1);
            // forceLoad false makes columns outside the cached 2x2 block return defValue.
            ChunkAccess c = this.cache.getOrDefault(x >> 4, z >> 4, false);
            if (c == null)
                return defValue;
            // Dimensions with a ceiling skip the heightmap and scan upward from y=64, returning
            // the matching block's own y; otherwise one is added to the chunk's OCEAN_FLOOR
            // height.
            if(level.dimensionType().hasCeiling()) {
                return findLowestFluid(c, x, z);
            }
            return c.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, x, z) + 1;
        }

        @Override
        public IHeightAccessor asLimited(int base, int minSolid, int height) {
            return new WorldRangedHeightAccessor(this.level, this.cache, base, minSolid, height);
        }

    }

    /**
     * Like WorldHeightAccessor but scans each column between min and max with the ranged fluid
     * search, solidLimit bounding the first downward run; an empty result becomes defValue.
     */
    public static class WorldRangedHeightAccessor implements IHeightAccessor {

        Level level;
        ChunkCache cache;
        int min, solidLimit, max;

        public WorldRangedHeightAccessor(Level level, ChunkCache cache, int min, int solidLimit, int max) {
            this.level = level;
            this.cache = cache;
            this.min = min;
            this.solidLimit = solidLimit;
            this.max = max;
        }

        @Override
        public int get(int x, int z, int defValue) {
            ChunkAccess c = this.cache.getOrDefault(x >> 4, z >> 4, false);
            if (c == null)
                return defValue;
            return findLowestFluid(c, x, z, this.min, this.solidLimit, this.max).orElse(defValue);
        }

        /**
         * Returns a new accessor on the same cache with the new range and leaves this one
         * unchanged.
         */
        @Override
        public IHeightAccessor asLimited(int base, int minSolid, int height) {
            return new WorldRangedHeightAccessor(this.level, this.cache, base, minSolid, height);
        }

    }

    /**
     * Snapshot of a 2x2 block of chunks (origin plus its +x, +z and +x+z neighbours) together with
     * the level's game time at creation.
     */
    public static class ChunkCache {

        Level level;
        long gameTime;
        ChunkAccess[] access;
        int startX, startZ;

        /**
         * access[0] sets the origin, and the array must follow the index layout read by
         * getOrDefault, z offset times 2 plus x offset.
         */
        public ChunkCache(Level level, ChunkAccess[] access) {
            this.level = level;
            this.gameTime = level.getGameTime();
            this.access = access;
            ChunkPos pos = access[0].getPos();
            startX = pos.x;
            startZ = pos.z;
        }

        /**
         * Returns null unless all three neighbours already have chunk holders in the level's chunk
         * source; nothing is loaded.
         */
        public static ChunkCache of(Level level, ChunkAccess access) {
            ChunkAccess[] result = new ChunkAccess[4];
            ChunkPos pos = access.getPos();
            result[0] = access;
            result[1] = getChunk(level, ChunkPos.asLong(pos.x + 1, pos.z));
            if (result[1] == null)
                return null;
            result[2] = getChunk(level, ChunkPos.asLong(pos.x, pos.z + 1));
            if (result[2] == null)
                return null;
            result[3] = getChunk(level, ChunkPos.asLong(pos.x + 1, pos.z + 1));
            if (result[3] == null)
                return null;
            return new ChunkCache(level, result);
        }

        public ResourceKey<Level> dimension() {
            return this.level.dimension();
        }

        public Level level() {
            return this.level;
        }

        /**
         * Casts the origin, so it must be a LevelChunk or this throws ClassCastException.
         */
        public LevelChunk chunk() {
            return (LevelChunk) this.access[0];
        }

        public long gameTime() {
            return this.gameTime;
        }

        private static ChunkAccess getChunk(Level level, long pos) {
            // Requires the level's chunk source to implement ServerChunkProviderMixin; returns the
            // holder's latest chunk, or null when no holder exists.
            ChunkHolder holder = ((ServerChunkProviderMixin) level.getChunkSource()).getChunkIfPresent(pos);
            return holder == null ? null : holder.getLatestChunk();
        }

        /**
         * With origin (10, 10), chunk (11, 10) maps to index 0*2+1=1 and (11, 11) to 3; (12, 10)
         * or (9, 10) fall outside and give null, or with forceLoad a chunk fetched at NOISE
         * status.
         */
        public ChunkAccess getOrDefault(int chunkX, int chunkZ, boolean forceLoad) {
            int xDiff = chunkX - startX;
            int zDiff = chunkZ - startZ;
            if (xDiff < 0 || xDiff > 1 || zDiff < 0 || zDiff > 1)
                return forceLoad ? this.level.getChunk(chunkX, chunkZ, ChunkStatus.NOISE, true) : null;
            return access[zDiff * 2 + xDiff];
        }

    }

}
