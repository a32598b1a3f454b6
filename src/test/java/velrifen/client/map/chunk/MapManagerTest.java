/*
 * Tests the map pipeline against a real overworld built once in a temporary folder. The tests
 * generate chunks and turn them into map chunks the way the server does. Those map chunks feed
 * either the chunk renderer, whose height images are checked pixel by pixel, or a map manager,
 * whose chunk and biome counts are checked. Both tests share the static level and the global
 * client config.
 */
package velrifen.client.map.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerSettings;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.MapConfigs;
import velrifen.client.map.texture.LocalTextures.StoreResult;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.DrawType;
import velrifen.client.map.utils.MapTinter;
import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.MinimapUtils;

class MapManagerTest {
    @TempDir
    static Path dir;
    /**
     * Set once in createLevel and read by map in both tests.
     */
    static ServerLevel level;

    @BeforeAll
    static void createLevel() throws Exception {
        // Registries are bootstrapped before anything reads blocks or levels. The mod paths point
        // into the temp folder before the client config is initialised, so its files are written
        // there.
        BuiltInRegistries.bootStrap();
        FMLPaths.loadAbsolutePaths(dir);
        MapConfigs.Client.init();
        new Minecraft(dir.toFile(), 854, 480);
        LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(dir).createAccess("world");
        // The server is built over the same storage access the level below uses, with world data
        // loaded from it.
        MinecraftServer server = new DedicatedServer(access, new DedicatedServerSettings(dir.resolve("server.properties")), MinecraftServer.loadWorldData(access, "1"));
        level = new ServerLevel(server, access, Level.OVERWORLD);
    }

    /**
     * Maps a generated chunk as the server does, with its +x, +z and +xz neighbours for the heights.
     */
    private static MapChunk map(int x, int z) {
        ChunkAccess[] square = new ChunkAccess[4];
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x step and bit 1 the z step, so i = 0, 1, 2, 3 give (x, z),
            // (x+1, z), (x, z+1), (x+1, z+1); the true flag lets missing chunks be generated up to
            // FULL.
            square[i] = level.getChunk(x + (i & 1), z + (i >> 1), ChunkStatus.FULL, true);
        }
        MinimapUtils.ChunkCache cache = new MinimapUtils.ChunkCache(level, square);
        LevelChunk chunk = cache.chunk();
        // The cast widens each copied entry to Map.Entry, so toList yields the element type
        // MapChunk takes rather than a list of SimpleEntry.
        List<Map.Entry<BlockPos, BlockEntity>> blocks = chunk.getBlockEntities().entrySet().stream().map(entry -> (Map.Entry<BlockPos, BlockEntity>) new AbstractMap.SimpleEntry<>(entry)).toList();
        // Heights are read through the cache over the whole square, and block light comes from the
        // level's light engine.
        return new MapChunk(chunk, MapChunk.MAPPER.apply(chunk), blocks, new MinimapUtils.WorldHeightAccessor(level, cache), level.getLightEngine().getLayerListener(LightLayer.BLOCK));
    }

    /**
     * Only the marked chunks are drawn, each column at its own x/z pixel; the coarser images keep
     * the colour most of a chunk's columns have.
     */
    @Test
    void regionImageIsDrawnFromTheMarkedChunks() {
        // Only the height mode is configured, and only its images are read below.
        MapConfigs.Client.DRAW_MODES.set(List.of(DrawType.HEIGHT));
        // A 40-block stone column from y 100 to 139 at x 3, z 5 raises a single column of chunk
        // (0, 0); flag 3 is the usual neighbour update plus send to clients.
        for (int y = 100; y < 140; y++) {
            level.setBlock(new BlockPos(3, y, 5), Blocks.STONE.defaultBlockState(), 3);
        }
        List<MapChunk> chunks = List.of(map(0, 0), map(1, 0), map(2, 0));
        BitSet toDraw = new BitSet();
        toDraw.set(chunks.get(0).regionIndex());
        // Chunk (2, 0) is mapped but left unmarked, so its pixels must stay empty.
        toDraw.set(chunks.get(1).regionIndex());

        MapUpload upload = ChunkRenderer.draw(new MapRegion(ChunkPos.asLong(0, 0), 4), chunks, 0, toDraw, Level.OVERWORLD, new MapTinter(chunks, true));
        NativeImage[] images = upload.images().get(DrawMode.HEIGHT);
        // Pixel (10, 10) is a flat column of chunk (0, 0); x 26 lies inside chunk (1, 0) and x 42
        // inside the unmarked chunk (2, 0).
        int flat = images[0].getPixelRGBA(10, 10);
        assertNotEquals(0, flat);
        assertEquals(flat, images[0].getPixelRGBA(26, 10));
        // The column at x 3, z 5 differs while the mirrored (5, 3) stays flat, showing that x is
        // the pixel x and z the pixel y.
        assertNotEquals(flat, images[0].getPixelRGBA(3, 5));
        assertEquals(flat, images[0].getPixelRGBA(5, 3));
        assertEquals(0, images[0].getPixelRGBA(42, 10));
        // In images[4], pixel (0, 0) keeps the flat colour because 255 of chunk (0, 0)'s 256
        // columns are flat, while (2, 0) lies on the unmarked chunk and stays empty.
        assertEquals(flat, images[4].getPixelRGBA(0, 0));
        assertEquals(0, images[4].getPixelRGBA(2, 0));
        // The images live in native memory and are freed here once checked.
        upload.cleanup(NativeAllocator.NativeImageType.RENDER);

        // A load where some levels were found and others were missing still uploads and redraws.
        assertEquals(StoreResult.PARTIAL, StoreResult.LOADED.promote(StoreResult.MISSING).promote(StoreResult.LOADED));
        assertEquals(StoreResult.PARTIAL, StoreResult.MISSING.promote(StoreResult.PARTIAL));
    }

    /** Biome counts are the columns of each biome over the region. */
    @Test
    void biomeCountsAddUpOverTheRegion() {
        MapChunk first = map(4, 4);
        MapChunk second = map(5, 4);
        MapManager manager = new MapManager(Level.OVERWORLD);
        // Both chunks, (4, 4) and (5, 4), are added under the region of the first, and countChunks
        // sees the two.
        manager.addRegionChunks(first.regionPos(), List.of(first.asTimed(5), second.asTimed(7)));
        assertEquals(2, manager.countChunks());

        AtomicReference<Object2LongMap<ResourceLocation>> biomes = new AtomicReference<>();
        // The map is read right after the call, so the callback must have run by the time
        // fetchBiomes returns; the AtomicReference only carries the value out of the lambda.
        manager.fetchBiomes(biomes::set);
        // 32 over the two chunks is 16 per chunk as counted here, all of them plains.
        assertEquals(Map.of(ResourceLocation.withDefaultNamespace("plains"), 32L), biomes.get());
    }
}
