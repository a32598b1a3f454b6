/*
 * Builds one dedicated server and overworld level in a shared temporary folder before all tests,
 * then turns generated chunks into MapChunk objects. A chunk saved to a region file and read back
 * through a fresh region and reloaded registry must match field by field. A registry file naming
 * an unknown block must keep its ids, and the storage's list of present regions must follow the
 * newest save time. The watching types must filter which chunks go to a player. server, level and
 * dir are static and shared by every test, so each test works on its own paths inside dir.
 */
package velrifen.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerSettings;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.common.map.data.MapChunk;
import velrifen.common.map.data.MapRegion;
import velrifen.common.map.data.MapRegistry;
import velrifen.common.map.data.WatchingType;
import velrifen.common.utils.misc.MinimapUtils;

class ServerMapTest {
    /**
     * Static so one folder serves the server built once in createLevel and every test's files.
     */
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void createLevel() throws Exception {
        // Registries are bootstrapped before the server and level are built from them.
        BuiltInRegistries.bootStrap();
        LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(dir).createAccess("world");
        server = new DedicatedServer(access, new DedicatedServerSettings(dir.resolve("server.properties")), MinecraftServer.loadWorldData(access, "1"));
        level = new ServerLevel(server, access, Level.OVERWORLD);
    }

    /**
     * Maps a generated chunk the way ServerMapManager.saveChunks does: with its +x, +z and +xz
     * neighbours for the heights and the level's block light.
     */
    private static MapChunk map(int x, int z) {
        // Index 0 is the chunk itself, and i & 1 adds x while i >> 1 adds z: i = 1 is +x, 2 is +z,
        // and 3 gives (x + 1, z + 1).
        ChunkAccess[] square = new ChunkAccess[4];
        for (int i = 0; i < 4; i++) {
            // Asks for FULL status with the flag set, so missing chunks are generated rather than
            // skipped.
            square[i] = level.getChunk(x + (i & 1), z + (i >> 1), ChunkStatus.FULL, true);
        }
        MinimapUtils.ChunkCache cache = new MinimapUtils.ChunkCache(level, square);
        LevelChunk chunk = cache.chunk();
        // The block entities are copied into new entries in a list, so MapChunk gets a fixed
        // snapshot instead of the chunk's live map.
        List<Map.Entry<BlockPos, BlockEntity>> blocks = chunk.getBlockEntities().entrySet().stream().map(AbstractMap.SimpleEntry::new).collect(ObjectArrayList.toList());
        // Heights are read through the cache of all four chunks, and light comes from the level's
        // block light layer.
        return new MapChunk(chunk, MapChunk.MAPPER.apply(chunk), blocks, new MinimapUtils.WorldHeightAccessor(level, cache), level.getLightEngine().getLayerListener(LightLayer.BLOCK));
    }

    @Test
    void mapChunkComesBackFromTheRegionFileUnchanged() throws Exception {
        MapChunk chunk = map(40, -3);
        Path folder = dir.resolve("map");
        Files.createDirectories(folder);
        MapRegistry registry = new MapRegistry(folder.resolve("registry.nbt"));
        // Chunk (40, -3) lies in region (1, -1), since 40 >> 5 = 1 and -3 >> 5 = -1, which matches
        // the file name and coordinates.
        MapRegion region = new MapRegion(folder.resolve("r.1.-1.dat"), 1, -1, registry, false);
        // 100 is the save time, which the reopened region must report as its newest.
        region.saveChunk(chunk.pos(), 100, chunk, true);
        // Region and registry are both written out before reopening, because the reopened region
        // resolves ids through a registry freshly loaded from registry.nbt.
        region.close();
        registry.save();

        MapRegion reopened = new MapRegion(folder.resolve("r.1.-1.dat"), 1, -1, new MapRegistry(folder.resolve("registry.nbt")), false);
        MapChunk loaded = reopened.getChunk(new ChunkPos(40, -3));
        assertNotNull(loaded);
        assertEquals(100, reopened.getNewestChunk());
        reopened.close();
        assertEquals(chunk.chunkPos(), loaded.chunkPos());
        assertEquals(chunk.sections(), loaded.sections());
        // Guards that the mapped chunk has a non-air block at index 0 of its top, so the
        // comparisons below are not only of empty data.
        assertFalse(chunk.top().block(0).isAir());
        for (int s = 0; s < chunk.sections(); s++) {
            MapChunk.SectionAccessor before = chunk.section(s), after = loaded.section(s);
            assertEquals(chunk.isAirSection(s), loaded.isAirSection(s));
            // Each section is compared over 256 positions for block, height, height state and
            // light, and over 16 for biomes.
            for (int i = 0; i < 256; i++) {
                assertEquals(before.block(i), after.block(i), "block " + i + " of section " + s);
                assertEquals(before.height(i), after.height(i));
                assertEquals(before.heightState(i), after.heightState(i));
                assertEquals(before.light(i), after.light(i));
            }
            for (int i = 0; i < 16; i++) {
                assertEquals(before.biome(i), after.biome(i));
            }
        }
        assertEquals(chunk.tags(), loaded.tags());
    }

    /** A registry file whose id 1 names a block that is gone (a removed mod) keeps ids 0 and 2, and a new block takes a free id. */
    @Test
    void aNewIdSkipsTheIdsOfLoadedAndUnknownEntries() throws Exception {
        // Writes a compressed registry by hand: a "blocks" list of key and value entries.
        Path file = dir.resolve("ids.nbt");
        ListTag blocks = new ListTag();
        for (String id : List.of("minecraft:stone", "removed:block", "minecraft:dirt")) {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", id);
            // The list size before each add gives the ids 0, 1 and 2 in order.
            entry.putInt("value", blocks.size());
            blocks.add(entry);
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("blocks", blocks);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(nbt, out);
        }
        MapRegistry registry = new MapRegistry(file);
        // Grass is not in the file, so this call has to assign a new id.
        int grass = registry.getBlockId(Blocks.GRASS_BLOCK);
        assertFalse(List.of(0, 1, 2).contains(grass), "ids 0 to 2 are taken, 1 by the removed block");
        registry.save();
        MapRegistry reloaded = new MapRegistry(file);
        // After saving and reloading, ids 0 and 2 must still name stone and dirt and the new id
        // grass.
        assertEquals(List.of(Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK), List.of(reloaded.getBlock(0), reloaded.getBlock(2), reloaded.getBlock(grass)));
    }

    /**
     * The access cache answers the region list before the region itself, so it must follow every
     * save of the region.
     */
    @Test
    void presentRegionsReportTheNewestSave() throws Exception {
        MapChunk chunk = map(40, -3);
        ServerMapManager.LevelStorage storage = new ServerMapManager.LevelStorage(dir.resolve("storage"), Level.OVERWORLD);
        storage.save(chunk, 100);
        // The key is region (1, -1) of chunk (40, -3), packed as a chunk position, and the value
        // is the newest save time.
        assertEquals(100, fetchPresent(storage).get(ChunkPos.asLong(1, -1)));
        // A later save with time 200 must show at once, so the list cannot keep the first time.
        storage.save(chunk, 200);
        assertEquals(200, fetchPresent(storage).get(ChunkPos.asLong(1, -1)));
        // Flushed before closing so pending writes finish inside the test.
        storage.flush();
        storage.close();
    }

    private static Long2LongMap fetchPresent(ServerMapManager.LevelStorage storage) throws Exception {
        CompletableFuture<Long2LongMap> result = new CompletableFuture<>();
        // The callback completes the future with the map and ignores the success flag. The
        // ten-second bound turns a callback that never comes into a failure instead of a hang.
        storage.fetchPresentRegions((map, success) -> result.complete(map));
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void watchingTypesFilterWhatAPlayerIsSent() {
        // The player's own chunk is taken from wherever it is placed, so mine is built at that
        // position.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "watcher"));
        long own = player.chunkPosition().toLong();
        MapChunk.TimedMapChunk mine = map(ChunkPos.getX(own), ChunkPos.getZ(own)).asTimed(1);
        MapChunk.TimedMapChunk watched = map(5, 5).asTimed(1);
        MapChunk.TimedMapChunk other = map(9, 9).asTimed(1);
        List<MapChunk.TimedMapChunk> chunks = List.of(mine, watched, other);
        // Only watched's position is in the watching set, so other is neither the player's nor
        // watched.
        LongSet watching = new LongOpenHashSet(new long[]{watched.chunkPos()});

        // NOTHING sends none, ONLY_SELF only the player's chunk, ONLY_WATCHED only the watched
        // one, and EVERYTHING all three in input order.
        assertEquals(List.of(), WatchingType.NOTHING.canSend(player, watching, chunks));
        assertEquals(List.of(mine), WatchingType.ONLY_SELF.canSend(player, watching, chunks));
        assertEquals(List.of(watched), WatchingType.ONLY_WATCHED.canSend(player, watching, chunks));
        assertEquals(chunks, WatchingType.EVERYTHING.canSend(player, watching, chunks));
        // Given EVERYTHING and ONLY_WATCHED, validate yields the narrower ONLY_WATCHED.
        assertEquals(WatchingType.ONLY_WATCHED, WatchingType.validate(WatchingType.EVERYTHING, WatchingType.ONLY_WATCHED));
    }
}
