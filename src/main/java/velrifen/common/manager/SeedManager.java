/*
 * Keeps a per-dimension biome seed and structure seed as JSON in the world's serverconfig folder,
 * in pregen_seeds.json. The two getters load the file lazily on first use and fall back to the
 * caller's seed for dimensions without an entry. When the file is missing, every current level is
 * given the world-generation seed and the file is written at once. mergeSeeds writes new seeds to
 * a given path and then drops the cache, so the next lookup rereads from disk. Server stop also
 * drops the cache, so the next server loads its own world's file.
 */
package velrifen.common.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class SeedManager {

    public static final SeedManager INSTANCE = new SeedManager();

    /**
     * Guards loadSeeds: while true, the maps are taken as the full cached contents of the file.
     */
    boolean loaded = false;
    /**
     * Raw per-dimension seeds for biome generation; structureSeeds holds the structure seeds under
     * the same keys.
     */
    Object2LongMap<ResourceKey<Level>> seeds = new Object2LongOpenHashMap<>();
    Object2LongMap<ResourceKey<Level>> structureSeeds = new Object2LongOpenHashMap<>();

    /**
     * Clearing here keeps one world's seeds from leaking into the next server started in the same
     * process.
     */
    public void onServerStopping(ServerStoppingEvent event) {
        this.loaded = false;
        this.seeds.clear();
        this.structureSeeds.clear();
    }

    public long getSeed(ResourceKey<Level> level, long originalSeed) {
        loadSeeds();
        if (seeds.containsKey(level)) {
            // Biome seeds are stored raw and obfuscated on lookup
            return BiomeManager.obfuscateSeed(seeds.getLong(level));
        }
        return originalSeed;
    }

    public long getStructureSeed(ResourceKey<Level> level, long originalSeed) {
        loadSeeds();
        // Unlike getSeed, the stored structure seed is returned unchanged.
        return structureSeeds.getOrDefault(level, originalSeed);
    }

    public void mergeSeeds(Map<ResourceKey<Level>, String> seeds, Path path) {
        // Loads first, so existing entries from getPath() are kept and written out alongside the
        // merged ones.
        loadSeeds();
        for (var entry : seeds.entrySet()) {
            // The same value goes into both maps, so a merged dimension gets matching biome and
            // structure seeds.
            long seed = SeedManager.makeSeed(entry.getValue());
            this.seeds.put(entry.getKey(), seed);
            this.structureSeeds.put(entry.getKey(), seed);
        }
        // The file is written to the caller's path, which need not be getPath(). The cache is then
        // reset, so later lookups reread getPath() instead of using these merged values.
        saveSeeds(path);
        this.seeds.clear();
        this.structureSeeds.clear();
        this.loaded = false;
    }

    private void loadSeeds() {
        if (this.loaded) return;
        // Set before reading, so a bad file is not parsed again on every lookup. Entries read
        // before an exception stay in the maps.
        this.loaded = true;
        var path = getPath();
        if (Files.exists(path)) {
            try (var reader = Files.newBufferedReader(path)) {
                var obj = JsonParser.parseReader(reader).getAsJsonObject();
                // A missing "level_seeds" array makes getAsJsonArray return null. The loop then
                // throws, and the catch below reports it.
                for (var el : obj.getAsJsonArray("level_seeds")) {
                    var data = el.getAsJsonObject();
                    this.seeds.put(
                            ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(data.get("dim").getAsString())),
                            data.get("seed").getAsLong()
                    );
                }
                for (var el : obj.getAsJsonArray("structure_seeds")) {
                    var data = el.getAsJsonObject();
                    this.structureSeeds.put(
                            ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(data.get("dim").getAsString())),
                            data.get("seed").getAsLong()
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No file yet: putIfAbsent fills only keys not already present, giving each loaded
            // level the world-generation seed.
            var server = ServerLifecycleHooks.getCurrentServer();
            var settings = server.getWorldData().worldGenOptions();
            long seed = settings.seed();
            for (var key : server.levelKeys()) {
                this.seeds.putIfAbsent(key, seed);
                this.structureSeeds.putIfAbsent(key, seed);
            }
            saveSeeds(getPath());
        }
    }

    private void saveSeeds(Path path) {
        // If the directory cannot be made, the error is printed and opening the writer below fails
        // and is printed too.
        if (Files.notExists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (var writer = new JsonWriter(Files.newBufferedWriter(path))) {
            var seedObj = new JsonArray();
            var structureSeedObj = new JsonArray();
            for (var entry : this.seeds.object2LongEntrySet()) {
                var obj = new JsonObject();
                obj.addProperty("dim", entry.getKey().location().toString());
                obj.addProperty("seed", entry.getLongValue());
                seedObj.add(obj);
            }
            for (var entry : this.structureSeeds.object2LongEntrySet()) {
                var obj = new JsonObject();
                obj.addProperty("dim", entry.getKey().location().toString());
                obj.addProperty("seed", entry.getLongValue());
                structureSeedObj.add(obj);
            }
            var obj = new JsonObject();
            obj.add("level_seeds", seedObj);
            obj.add("structure_seeds", structureSeedObj);
            // Tab indentation keeps the file readable for hand edits.
            writer.setIndent("\t");
            Streams.write(obj, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Path getPath() {
        return ServerLifecycleHooks.getCurrentServer().getWorldPath(new LevelResource("serverconfig")).resolve("pregen_seeds.json");
    }

    /**
     * Parses decimal text as the seed. Null or empty gives 0, and other text falls back to its
     * String hash. For example, "12345" gives 12345 and "abc" gives 96354.
     */
    public static long makeSeed(String input) {
        try {
            return !StringUtil.isNullOrEmpty(input) ? Long.parseLong(input) : 0;
        } catch (NumberFormatException e) {
            return input.hashCode();
        }
    }
}
